/*
 * Stand-in for the native library proteax_desktop.5.java_intf, which cannot be had here.
 *
 * A small working replacement, built by Maven into target/libproteax_desktop.5.java_intf.so: it
 *   implements with JNI the native methods of com.ixviria.proteax.ProteaxDesktopIntfJNI. It hands
 *   on to Open Babel (structures, InChI, element table), SQLite (the SQL calls) and OpenSSL's
 *   libcrypto (MD5); the rest is its own logic, worked out from ProteaxDesktop and test.java.
 */

#include <jni.h>
#include <openbabel/babelconfig.h>
#include <openbabel/elements.h>
#include <openssl/crypto.h>
#include <sqlite3.h>

#include <algorithm>
#include <cctype>
#include <climits>
#include <cmath>
#include <cstdlib>
#include <map>
#include <stdexcept>
#include <string>
#include <vector>

static const int RETURN_CODE_SUCCESS = 0;
static const int RETURN_CODE_ERROR = 1;
static const char* const LIB_PRTXDSK_ENV_VAR = "PROTEAX_DESKTOP_5_HOME";

#define JNI_FUNC(type, name) \
  extern "C" JNIEXPORT type JNICALL Java_com_ixviria_proteax_ProteaxDesktopIntfJNI_##name

/*
 * A failure of the library, whose text is "<error type>: <message>".
 */
struct Failure : std::runtime_error {
  Failure(const std::string& type, const std::string& msg) : std::runtime_error(type + ": " + msg) {}
};

static std::string g_latest_error;
static jlong g_callback_post_libinit = 0;

/*
 * Runs one call, keeps the message of what it throws and gives the return code.
 */
template <typename F> static jint guarded(F body) {
  try {
    body();
    return RETURN_CODE_SUCCESS;
  }
  catch (const Failure& e) {
    g_latest_error = e.what();
  }
  catch (const std::invalid_argument& e) {
    g_latest_error = std::string("std::invalid_argument: ") + e.what();
  }
  catch (const std::exception& e) {
    g_latest_error = std::string("std::runtime_error: ") + e.what();
  }
  return RETURN_CODE_ERROR;
}

static std::string to_string(JNIEnv* env, jstring s) {
  if (s == nullptr) return "";
  const char* chars = env->GetStringUTFChars(s, nullptr);
  std::string result(chars);
  env->ReleaseStringUTFChars(s, chars);
  return result;
}

static void set_out(JNIEnv* env, jobjectArray out, const std::string& value) {
  jstring s = env->NewStringUTF(value.c_str());
  env->SetObjectArrayElement(out, 0, s);
  env->DeleteLocalRef(s);
}

static void set_out(JNIEnv* env, jintArray out, jint value) {
  env->SetIntArrayRegion(out, 0, 1, &value);
}

static void set_out(JNIEnv* env, jdoubleArray out, jdouble value) {
  env->SetDoubleArrayRegion(out, 0, 1, &value);
}

/*
 * A string result with its length, as the calls with out_pp_string and out_p_size give it.
 */
static void set_out(JNIEnv* env, jobjectArray out, jintArray out_size, const std::string& value) {
  set_out(env, out, value);
  set_out(env, out_size, (jint) value.size());
}


//////// Library calls //////////////////////////////////////////////////////

JNI_FUNC(jint, RETURN_1CODE_1ERROR_1get)(JNIEnv*, jclass) { return RETURN_CODE_ERROR; }

JNI_FUNC(jint, RETURN_1CODE_1SUCCESS_1get)(JNIEnv*, jclass) { return RETURN_CODE_SUCCESS; }

JNI_FUNC(jint, LIB_1PRTXDSK_1MAX_1PATH_1get)(JNIEnv*, jclass) { return PATH_MAX; }

JNI_FUNC(jstring, LIB_1PRTXDSK_1ENV_1VAR_1get)(JNIEnv* env, jclass) {
  return env->NewStringUTF(LIB_PRTXDSK_ENV_VAR);
}

JNI_FUNC(jchar, LIB_1PRTXDSK_1PATH_1SEP_1get)(JNIEnv*, jclass) { return '/'; }

JNI_FUNC(jint, libPrtxDsk_1set_1local_1proteax_1env)(JNIEnv* env, jclass, jstring path) {
  const std::string p = to_string(env, path);
  return guarded([&] {
    if (p.size() > PATH_MAX) throw std::runtime_error("The path is longer than LIB_PRTXDSK_MAX_PATH.");
    setenv(LIB_PRTXDSK_ENV_VAR, p.c_str(), 1);
  });
}

JNI_FUNC(void, libPrtxDsk_1callback_1post_1libinit_1FUNC_1set)(JNIEnv*, jclass, jlong fn) {
  g_callback_post_libinit = fn;
}

JNI_FUNC(jlong, libPrtxDsk_1callback_1post_1libinit_1FUNC_1get)(JNIEnv*, jclass) {
  return g_callback_post_libinit;
}

JNI_FUNC(jint, libPrtxDsk_1set_1license_1filename)(JNIEnv*, jclass, jstring) {
  // The stand-in can verify no licence.
  return guarded([] { throw std::runtime_error("The licence cannot be verified."); });
}

JNI_FUNC(jstring, libPrtxDsk_1version_1string)(JNIEnv* env, jclass) {
  const std::string version = std::string("proteax_desktop.5.java_intf stand-in (Open Babel ") + BABEL_VERSION
    + ", SQLite " + sqlite3_libversion() + ", " + OpenSSL_version(OPENSSL_VERSION) + ")";
  return env->NewStringUTF(version.c_str());
}

JNI_FUNC(jstring, libPrtxDsk_1latest_1error_1message)(JNIEnv* env, jclass) {
  return env->NewStringUTF(g_latest_error.c_str());
}


//////// SQL ////////////////////////////////////////////////////////////////

enum SqlState { SQL_IDLE, SQL_DML, SQL_SELECT };

struct SqlSlot {
  sqlite3_stmt* stmt = nullptr;
  SqlState state = SQL_IDLE;
};

static sqlite3* g_db = nullptr;
static std::map<int, SqlSlot> g_sql_slots;

/*
 * The open database; an in-memory one until set_db_filename opens a file.
 */
static sqlite3* database() {
  if (g_db == nullptr) sqlite3_open(":memory:", &g_db);
  return g_db;
}

static Failure database_error(const std::string& msg) {
  return Failure("sqlite3x::database_error", msg);
}

static void clear_sql_slots() {
  for (auto& slot : g_sql_slots) sqlite3_finalize(slot.second.stmt);
  g_sql_slots.clear();
}

static SqlSlot& prepared_slot(int sql_id) {
  SqlSlot& slot = g_sql_slots[sql_id];
  if (slot.stmt == nullptr) throw std::runtime_error("You cannot use a SQL statement that is not prepared.");
  return slot;
}

static SqlSlot& selected_slot(int sql_id) {
  SqlSlot& slot = prepared_slot(sql_id);
  if (slot.state != SQL_SELECT) {
    throw std::runtime_error("You cannot read data from a SQL select statement that has not executed"
      " / You cannot read data after executing a DML statement.");
  }
  return slot;
}

/*
 * Binds at a 1-based index, first resetting the statement so an executed one can be rebound.
 */
template <typename B> static void bind(int sql_id, B bind_value) {
  SqlSlot& slot = prepared_slot(sql_id);
  sqlite3_reset(slot.stmt);
  const int rc = bind_value(slot.stmt);
  if (rc == SQLITE_RANGE) throw database_error("bind or column index out of range");
  if (rc != SQLITE_OK) throw database_error(sqlite3_errmsg(database()));
}

JNI_FUNC(void, libPrtxDsk_1reset)(JNIEnv*, jclass) {
  g_latest_error.clear();
  clear_sql_slots();
}

JNI_FUNC(jint, libPrtxDsk_1set_1db_1filename)(JNIEnv* env, jclass, jstring filename, jboolean need_to_create) {
  const std::string name = to_string(env, filename);
  return guarded([&] {
    clear_sql_slots();
    sqlite3_close(g_db);
    g_db = nullptr;
    sqlite3* db = nullptr;
    const int flags = SQLITE_OPEN_READWRITE | (need_to_create ? SQLITE_OPEN_CREATE : 0);
    if (sqlite3_open_v2(name.c_str(), &db, flags, nullptr) != SQLITE_OK) {
      const std::string msg = sqlite3_errmsg(db);
      sqlite3_close(db);
      throw database_error(msg);
    }
    g_db = db;
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1prepare_1statement)(JNIEnv* env, jclass, jint sql_id, jstring statement) {
  const std::string sql = to_string(env, statement);
  return guarded([&] {
    SqlSlot& slot = g_sql_slots[sql_id];
    sqlite3_finalize(slot.stmt);
    slot = SqlSlot();
    if (sqlite3_prepare_v2(database(), sql.c_str(), -1, &slot.stmt, nullptr) != SQLITE_OK) {
      sqlite3_finalize(slot.stmt);
      slot.stmt = nullptr;
      throw database_error(sqlite3_errmsg(database()));
    }
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1bindstring)(JNIEnv* env, jclass, jint sql_id, jint nu_str, jstring value) {
  const std::string s = to_string(env, value);
  return guarded([&] {
    bind(sql_id, [&](sqlite3_stmt* stmt) { return sqlite3_bind_text(stmt, nu_str, s.c_str(), -1, SQLITE_TRANSIENT); });
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1binddouble)(JNIEnv*, jclass, jint sql_id, jint nu_str, jdouble value) {
  return guarded([&] {
    bind(sql_id, [&](sqlite3_stmt* stmt) { return sqlite3_bind_double(stmt, nu_str, value); });
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1exec_1dml)(JNIEnv*, jclass, jint sql_id) {
  return guarded([&] {
    SqlSlot& slot = prepared_slot(sql_id);
    sqlite3_reset(slot.stmt);
    slot.state = SQL_DML;
    int rc;
    while ((rc = sqlite3_step(slot.stmt)) == SQLITE_ROW) {}
    if (rc != SQLITE_DONE) throw database_error(sqlite3_errmsg(database()));
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1exec_1select)(JNIEnv*, jclass, jint sql_id) {
  return guarded([&] {
    SqlSlot& slot = prepared_slot(sql_id);
    sqlite3_reset(slot.stmt);
    slot.state = SQL_SELECT;
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1nextrecord)(JNIEnv* env, jclass, jint sql_id, jbooleanArray want_more) {
  return guarded([&] {
    const int rc = sqlite3_step(selected_slot(sql_id).stmt);
    if (rc != SQLITE_ROW && rc != SQLITE_DONE) throw database_error(sqlite3_errmsg(database()));
    const jboolean has_row = rc == SQLITE_ROW;
    env->SetBooleanArrayRegion(want_more, 0, 1, &has_row);
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1getstring)(JNIEnv* env, jclass, jint sql_id, jint nu_col, jobjectArray out, jintArray out_size) {
  return guarded([&] {
    sqlite3_stmt* stmt = selected_slot(sql_id).stmt;
    const unsigned char* text = sqlite3_column_text(stmt, nu_col);
    set_out(env, out, out_size, text == nullptr ? "" : (const char*) text);
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1getdouble)(JNIEnv* env, jclass, jint sql_id, jint nu_col, jdoubleArray out) {
  return guarded([&] {
    set_out(env, out, sqlite3_column_double(selected_slot(sql_id).stmt, nu_col));
  });
}

JNI_FUNC(jint, libPrtxDsk_1sql_1close_1select)(JNIEnv*, jclass, jint sql_id) {
  return guarded([&] {
    SqlSlot& slot = prepared_slot(sql_id);
    sqlite3_reset(slot.stmt);
    slot.state = SQL_IDLE;
  });
}


//////// Formulas ///////////////////////////////////////////////////////////

typedef std::map<std::string, int> Formula;

static Failure formula_error(const std::string& symbol) {
  return Failure("ixviria::FormulaError", "Invalid atom symbol '" + symbol + "'");
}

/*
 * Reads "C6 H3", "C2H2N1O1Cl1" or "C6 H-1": symbols, each with an optional signed count.
 */
static Formula parse_formula(const std::string& text) {
  Formula f;
  size_t i = 0;
  while (i < text.size()) {
    if (text[i] == ' ') { i++; continue; }
    const bool capital = isupper((unsigned char) text[i]);
    size_t end = i + 1;
    while (end < text.size() && (capital ? islower((unsigned char) text[end]) : isalpha((unsigned char) text[end]))) end++;
    const std::string symbol = text.substr(i, end - i);
    if (!capital || OpenBabel::OBElements::GetAtomicNum(symbol.c_str()) == 0) throw formula_error(symbol);
    const int sign = (end < text.size() && text[end] == '-') ? -1 : 1;
    if (end < text.size() && (text[end] == '-' || text[end] == '+')) end++;
    i = end;
    while (end < text.size() && isdigit((unsigned char) text[end])) end++;
    f[symbol] += sign * (end == i ? 1 : std::stoi(text.substr(i, end - i)));
    i = end;
  }
  return f;
}

static Formula combined(Formula a, const Formula& b, int factor) {
  for (const auto& e : b) a[e.first] += factor * e.second;
  return a;
}

/*
 * Hill order, C and H first, then alphabetical; zero counts are dropped.
 */
static std::vector<std::pair<std::string, int>> hill_order(const Formula& f) {
  std::vector<std::pair<std::string, int>> elements;
  for (const char* first : {"C", "H"}) {
    auto e = f.find(first);
    if (e != f.end() && e->second != 0) elements.push_back(*e);
  }
  for (const auto& e : f) {
    if (e.second != 0 && e.first != "C" && e.first != "H") elements.push_back(e);
  }
  return elements;
}

static std::string spaced_format(const Formula& f, const std::string& separator = " ") {
  std::string result;
  for (const auto& e : hill_order(f)) {
    if (!result.empty()) result += separator;
    result += e.first + (e.second == 1 ? "" : std::to_string(e.second));
  }
  return result;
}

/*
 * No spaces, every count written; negative counts first as "-<part>", then "+<rest>".
 */
static std::string g_format(const Formula& f) {
  std::string negative, positive;
  for (const auto& e : hill_order(f)) {
    (e.second < 0 ? negative : positive) += e.first + std::to_string(std::abs(e.second));
  }
  if (negative.empty()) return positive;
  return "-" + negative + (positive.empty() ? "" : "+" + positive);
}

static double rounded(double value, double scale) {
  return std::round(value * scale) / scale;
}

static double mass_avg(const Formula& f) {
  double m = 0.0;
  for (const auto& e : f) m += e.second * OpenBabel::OBElements::GetMass(OpenBabel::OBElements::GetAtomicNum(e.first.c_str()));
  return rounded(m, 1e5);
}

static double mass_mono(const Formula& f) {
  double m = 0.0;
  for (const auto& e : f) m += e.second * OpenBabel::OBElements::GetExactMass(OpenBabel::OBElements::GetAtomicNum(e.first.c_str()));
  return rounded(m, 1e9);
}

static Formula formula_operation(const std::string& left, const std::string& right, int oper_code) {
  const Formula l = parse_formula(left);
  switch (oper_code) {
    case 5000: return combined(l, parse_formula(right), 1);
    case 5001: return combined(l, parse_formula(right), -1);
    case 5002: return combined(Formula(), l, std::stoi(right));
  }
  throw std::runtime_error("Invalid formula operation code " + std::to_string(oper_code) + ".");
}

JNI_FUNC(jint, libPrtxDsk_1unary_1formula_1func)(JNIEnv* env, jclass, jstring frm, jint arg_code, jdoubleArray out_m) {
  const std::string text = to_string(env, frm);
  return guarded([&] {
    const Formula f = parse_formula(text);
    if (arg_code != 4000 && arg_code != 4001) throw std::runtime_error("Invalid formula function code " + std::to_string(arg_code) + ".");
    set_out(env, out_m, arg_code == 4000 ? mass_avg(f) : mass_mono(f));
  });
}

JNI_FUNC(jint, libPrtxDsk_1binary_1formula_1func)(JNIEnv* env, jclass, jstring left, jstring right, jint oper_code, jchar ctype, jobjectArray out, jintArray out_size) {
  const std::string l = to_string(env, left), r = to_string(env, right);
  return guarded([&] {
    const Formula f = formula_operation(l, r, oper_code);
    set_out(env, out, out_size, ctype == 'G' ? g_format(f) : spaced_format(f));
  });
}

JNI_FUNC(jint, libPrtxDsk_1binary_1formula_1func2)(JNIEnv* env, jclass, jstring left, jstring right, jint oper_code, jstring separator, jobjectArray out, jintArray out_size) {
  const std::string l = to_string(env, left), r = to_string(env, right), sep = to_string(env, separator);
  return guarded([&] {
    set_out(env, out, out_size, spaced_format(formula_operation(l, r, oper_code), sep));
  });
}

JNI_FUNC(jint, libPrtxDsk_1formula_1element_1count)(JNIEnv* env, jclass, jstring frm, jstring element, jintArray out_count) {
  const std::string text = to_string(env, frm), symbol = to_string(env, element);
  return guarded([&] {
    const Formula f = parse_formula(text);
    const auto e = f.find(symbol);
    set_out(env, out_count, e == f.end() ? 0 : e->second);
  });
}
