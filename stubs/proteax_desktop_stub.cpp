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
#include <openbabel/atom.h>
#include <openbabel/elements.h>
#include <openbabel/mol.h>
#include <openbabel/obconversion.h>
#include <openbabel/op.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <sqlite3.h>

#include <algorithm>
#include <array>
#include <bitset>
#include <cctype>
#include <climits>
#include <cmath>
#include <cstdio>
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

/*
 * The parts of text between separators, empty ones included.
 */
static std::vector<std::string> split(const std::string& text, char separator) {
  std::vector<std::string> parts;
  size_t start = 0;
  do {
    const size_t end = std::min(text.find(separator, start), text.size());
    parts.push_back(text.substr(start, end - start));
    start = end + 1;
  } while (start <= text.size());
  return parts;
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

static bool is_element(const std::string& symbol) {
  return !symbol.empty() && isupper((unsigned char) symbol[0]) && OpenBabel::OBElements::GetAtomicNum(symbol.c_str()) != 0;
}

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
    if (!is_element(symbol)) throw formula_error(symbol);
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


//////// Protein notation (PLN) /////////////////////////////////////////////

/*
 * A residue: a standard amino acid, or a modification written [symbol] with its parent's letter.
 */
struct Residue {
  char letter;            // one-letter code; a modification's parent, X when unknown
  std::string code3;      // three-letter code
  std::string formula;    // residue formula
  std::string smiles;     // SMILES fragment, from the N to the carbonyl C
  std::string symbol;     // a modification's symbol; empty for a standard residue
  std::string name;       // a modification's name
  std::string structure;  // an inline modification's structure, kept as it is
};

static const std::vector<Residue> STANDARD_RESIDUES = {
  {'A', "Ala", "C3H5NO", "N[C@@H](C)C(=O)"},
  {'R', "Arg", "C6H12N4O", "N[C@@H](CCCNC(=N)N)C(=O)"},
  {'N', "Asn", "C4H6N2O2", "N[C@@H](CC(N)=O)C(=O)"},
  {'D', "Asp", "C4H5NO3", "N[C@@H](CC(=O)O)C(=O)"},
  {'C', "Cys", "C3H5NOS", "N[C@@H](CS)C(=O)"},
  {'E', "Glu", "C5H7NO3", "N[C@@H](CCC(=O)O)C(=O)"},
  {'Q', "Gln", "C5H8N2O2", "N[C@@H](CCC(N)=O)C(=O)"},
  {'G', "Gly", "C2H3NO", "NCC(=O)"},
  {'H', "His", "C6H7N3O", "N[C@@H](Cc1c[nH]cn1)C(=O)"},
  {'I', "Ile", "C6H11NO", "N[C@@H]([C@@H](C)CC)C(=O)"},
  {'L', "Leu", "C6H11NO", "N[C@@H](CC(C)C)C(=O)"},
  {'K', "Lys", "C6H12N2O", "N[C@@H](CCCCN)C(=O)"},
  {'M', "Met", "C5H9NOS", "N[C@@H](CCSC)C(=O)"},
  {'F', "Phe", "C9H9NO", "N[C@@H](Cc1ccccc1)C(=O)"},
  {'P', "Pro", "C5H7NO", "N1CCC[C@H]1C(=O)"},
  {'S', "Ser", "C3H5NO2", "N[C@@H](CO)C(=O)"},
  {'T', "Thr", "C4H7NO2", "N[C@@H]([C@H](O)C)C(=O)"},
  {'W', "Trp", "C11H10N2O", "N[C@@H](Cc1c[nH]c2ccccc12)C(=O)"},
  {'Y', "Tyr", "C9H9NO2", "N[C@@H](Cc1ccc(O)cc1)C(=O)"},
  {'V', "Val", "C5H9NO", "N[C@@H](C(C)C)C(=O)"},
};

// Gamma-carboxyglutamic acid, the built-in modification.
static const Residue GLA = {'E', "Gla", "C6H7NO5", "N[C@@H](CC(C(=O)O)C(=O)O)C(=O)", "Gla", "Gla"};

struct Chain {
  bool cyclic;
  std::vector<Residue> residues;
};

struct Protein {
  std::vector<Chain> chains;
  std::string id, name;
  std::vector<Residue> inline_mods;
  std::vector<std::string> inline_mod_values;  // the inline-mod attributes as written
};

static Failure pln_error() {
  return Failure("ixviria::ProteinParseError", "Input must be in PLN format.");
}

static const Residue* standard_residue(char letter) {
  for (const Residue& r : STANDARD_RESIDUES) {
    if (r.letter == letter) return &r;
  }
  return nullptr;
}

/*
 * The three-letter code of the residue, or of a modification's parent.
 */
static std::string parent_code3(const Residue& r) {
  const Residue* parent = standard_residue(r.letter);
  return parent ? parent->code3 : r.code3;
}

/*
 * <name>,[<Symbol>],<structure>,<formula>; the structure is opaque data.
 */
static Residue parse_inline_mod(const std::string& value) {
  const size_t a = value.find(','), b = value.find(',', a + 1), c = value.rfind(',');
  if (a == std::string::npos || b == std::string::npos || c <= b) throw pln_error();
  const std::string bracketed = value.substr(a + 1, b - a - 1);
  if (bracketed.size() < 3 || bracketed.front() != '[' || bracketed.back() != ']') throw pln_error();
  const std::string symbol = bracketed.substr(1, bracketed.size() - 2);
  return {'X', symbol, g_format(parse_formula(value.substr(c + 1))), "", symbol, value.substr(0, a), value.substr(b + 1, c - b - 1)};
}

static Chain parse_chain(const std::string& text, const Protein& p) {
  Chain chain;
  std::string body;
  if (text.size() > 5 && text.compare(0, 2, "H-") == 0 && text.compare(text.size() - 3, 3, "-OH") == 0) {
    chain.cyclic = false;
    body = text.substr(2, text.size() - 5);
  }
  else if (text.size() > 16 && text.compare(0, 8, "(cyclo)-") == 0 && text.compare(text.size() - 8, 8, "-(cyclo)") == 0) {
    chain.cyclic = true;
    body = text.substr(8, text.size() - 16);
  }
  else throw pln_error();
  for (size_t i = 0; i < body.size(); i++) {
    const Residue* r = standard_residue(body[i]);
    if (body[i] == '[') {
      const size_t close = body.find(']', i);
      if (close == std::string::npos) throw pln_error();
      const std::string symbol = body.substr(i + 1, close - i - 1);
      r = symbol == GLA.symbol ? &GLA : nullptr;
      for (const Residue& m : p.inline_mods) {
        if (m.symbol == symbol) r = &m;
      }
      i = close;
    }
    if (r == nullptr) throw pln_error();
    chain.residues.push_back(*r);
  }
  return chain;
}

/*
 * Chains joined by '.', then attributes key=value after a space: id, name and inline-mod.
 */
static Protein parse_pln(const std::string& text) {
  Protein p;
  const size_t space = std::min(text.find(' '), text.size());
  size_t i = space;
  while (i < text.size()) {
    if (text[i] == ' ') { i++; continue; }
    const size_t eq = text.find('=', i);
    if (eq == std::string::npos) throw pln_error();
    const std::string key = text.substr(i, eq - i);
    size_t end;
    std::string value;
    if (eq + 1 < text.size() && text[eq + 1] == '"') {
      end = text.find('"', eq + 2);
      if (end == std::string::npos) throw pln_error();
      value = text.substr(eq + 2, end - eq - 2);
      end++;
    }
    else {
      end = std::min(text.find(' ', eq), text.size());
      value = text.substr(eq + 1, end - eq - 1);
    }
    if (key == "id") p.id = value;
    else if (key == "name") p.name = value;
    else if (key == "inline-mod") {
      p.inline_mods.push_back(parse_inline_mod(value));
      p.inline_mod_values.push_back(value);
    }
    else throw pln_error();
    i = end;
  }
  for (const std::string& chain : split(text.substr(0, space), '.')) p.chains.push_back(parse_chain(chain, p));
  return p;
}

static std::string residue_code(const Residue& r) {
  return r.symbol.empty() ? std::string(1, r.letter) : "[" + r.symbol + "]";
}

static std::string chain_pln(const Chain& c, bool three_letter) {
  std::string body;
  for (const Residue& r : c.residues) {
    body += three_letter ? (body.empty() ? "" : "-") + r.code3 : residue_code(r);
  }
  return (c.cyclic ? "(cyclo)-" : "H-") + body + (c.cyclic ? "-(cyclo)" : "-OH");
}

static std::string chain_sequence(const Chain& c) {
  std::string sequence;
  for (const Residue& r : c.residues) sequence += r.letter;
  return sequence;
}

static std::string joined(const std::vector<std::string>& parts, const std::string& separator) {
  std::string result;
  for (size_t i = 0; i < parts.size(); i++) result += (i ? separator : "") + parts[i];
  return result;
}

static std::string attribute(const std::string& key, const std::string& value) {
  return " " + key + "=" + (value.find(' ') == std::string::npos ? value : "\"" + value + "\"");
}

static std::string as_pln(const Protein& p, bool three_letter) {
  std::vector<std::string> chains;
  for (const Chain& c : p.chains) chains.push_back(chain_pln(c, three_letter));
  std::string pln = joined(chains, ".");
  if (!p.id.empty()) pln += attribute("id", p.id);
  if (!p.name.empty()) pln += attribute("name", p.name);
  for (const std::string& value : p.inline_mod_values) pln += attribute("inline-mod", value);
  return pln;
}

static std::string full_sequence(const Protein& p) {
  std::string sequence;
  for (const Chain& c : p.chains) sequence += chain_sequence(c);
  return sequence;
}

/*
 * The residues' formulas, plus H2O for each linear chain.
 */
static Formula protein_formula(const Protein& p) {
  Formula f;
  for (const Chain& c : p.chains) {
    for (const Residue& r : c.residues) f = combined(f, parse_formula(r.formula), 1);
    if (!c.cyclic) f = combined(f, {{"H", 2}, {"O", 1}}, 1);
  }
  return f;
}

/*
 * A modification's formula less its parent's.
 */
static Formula modification_delta(const Residue& r) {
  const Residue* parent = standard_residue(r.letter);
  return combined(parse_formula(r.formula), parent ? parse_formula(parent->formula) : Formula(), -1);
}

static std::string md5_hex(const std::string& text) {
  unsigned char digest[EVP_MAX_MD_SIZE];
  unsigned int size = 0;
  EVP_Digest(text.data(), text.size(), digest, &size, EVP_md5(), nullptr);
  std::string hex;
  char byte[3];
  for (unsigned int i = 0; i < size; i++) {
    snprintf(byte, sizeof byte, "%02x", digest[i]);
    hex += byte;
  }
  return hex;
}

static std::vector<std::string> sorted_chains(const Protein& p, bool as_sequence) {
  std::vector<std::string> chains;
  for (const Chain& c : p.chains) chains.push_back(as_sequence ? chain_sequence(c) : chain_pln(c, false));
  std::sort(chains.begin(), chains.end());
  return chains;
}

static std::string protein_key(const Protein& p) {
  std::string key = joined(sorted_chains(p, false), ".");
  for (size_t i = 0; i < p.inline_mods.size(); i++) {
    bool used = false;
    for (const Chain& c : p.chains) {
      for (const Residue& r : c.residues) used = used || r.symbol == p.inline_mods[i].symbol;
    }
    if (used) key += attribute("inline-mod", p.inline_mod_values[i]);
  }
  return key;
}

static const std::string FINGERPRINT_LETTERS = "ACDEFGHIKLMNPQRSTVWYBZX";

/*
 * Bit i*23+j is set when letter i is followed by letter j in a chain.
 */
static std::string sequence_fingerprint(const Protein& p) {
  const size_t n = FINGERPRINT_LETTERS.size();
  std::string bits(n * n, '0');
  for (const Chain& c : p.chains) {
    const std::string sequence = chain_sequence(c);
    for (size_t k = 0; k + 1 < sequence.size(); k++) {
      bits[FINGERPRINT_LETTERS.find(sequence[k]) * n + FINGERPRINT_LETTERS.find(sequence[k + 1])] = '1';
    }
  }
  return bits;
}

static std::string as_uniprot(const Protein& p) {
  std::string name = p.name.empty() ? "Untitled" : p.name;
  std::transform(name.begin(), name.end(), name.begin(), ::toupper);
  const std::string sequence = full_sequence(p), length = std::to_string(sequence.size());
  std::string text = "ID   " + name + "  Unreviewed;  " + length + " AA.\nSQ   SEQUENCE   " + length + " AA;\n    ";
  for (size_t i = 0; i < sequence.size(); i += 10) text += " " + sequence.substr(i, 10);
  return text + "\n//\n";
}

static std::string as_gpmaw(const Protein& p) {
  std::string text = "$\n";
  std::vector<std::string> chains;
  size_t offset = 0;
  for (const Chain& c : p.chains) {
    for (size_t i = 0; i < c.residues.size(); i++) {
      const Residue& r = c.residues[i];
      if (!r.symbol.empty()) {
        text += "\\MR " + std::to_string(offset + i + 1) + " " + g_format(modification_delta(r)) + " " + r.name + "\n";
      }
    }
    chains.push_back(chain_sequence(c));
    offset += c.residues.size() + 1;
  }
  return text + joined(chains, "-") + "*\n";
}

static std::string as_helm(const Protein& p) {
  std::vector<std::string> polymers, connections;
  for (size_t k = 0; k < p.chains.size(); k++) {
    const Chain& c = p.chains[k];
    const std::string polymer = "PEPTIDE" + std::to_string(k + 1);
    std::vector<std::string> codes;
    for (const Residue& r : c.residues) codes.push_back(residue_code(r));
    polymers.push_back(polymer + "{" + joined(codes, ".") + "}");
    if (c.cyclic) {
      connections.push_back(polymer + "," + polymer + "," + std::to_string(c.residues.size()) + ":R2-1:R1");
    }
  }
  return joined(polymers, "|") + "\n$" + joined(connections, "|") + "$$$\n";
}

static std::string protein_list(const Protein& p) {
  std::string text = "ChainLocant\tPosition\tTransform\tResidueCode\tModificationName\tCrosslink\n";
  for (size_t k = 0; k < p.chains.size(); k++) {
    const std::string locant(1, (char) ('A' + k));
    text += locant + "\tN\t\t\t\t\n";
    const std::vector<Residue>& residues = p.chains[k].residues;
    for (size_t i = 0; i < residues.size(); i++) {
      text += locant + "\t" + std::to_string(i + 1) + "\t\t" + parent_code3(residues[i]) + "\t" + residues[i].name + "\t\n";
    }
    text += locant + "\tC\t\t\t\t\n";
  }
  return text;
}

static std::string seq_render_info(const Protein& p, int line_width) {
  std::map<std::string, int> modification_numbers;
  std::string chains;
  size_t residues = 0, longest = 0;
  for (size_t k = 0; k < p.chains.size(); k++) {
    const Chain& c = p.chains[k];
    const char flag = c.cyclic ? '1' : '0';
    chains += ":CH" + std::to_string(k + 1) + "," + flag + flag + ",";
    for (const Residue& r : c.residues) {
      if (!r.symbol.empty()) {
        modification_numbers.insert({r.symbol, (int) modification_numbers.size() + 1});
        chains += std::to_string(modification_numbers[r.symbol]);
      }
      chains += r.letter;
    }
    residues += c.residues.size();
    longest = std::max(longest, c.residues.size());
  }
  return ":BCF_SEQ_RNDR_INFO_V1:BB10," + std::to_string(residues) + "," + std::to_string(line_width) + ","
    + std::to_string(p.chains.size()) + "," + std::to_string(longest) + chains + ":ED";
}


//////// Structures /////////////////////////////////////////////////////////

/*
 * The residues' SMILES fragments joined: [H] before a linear chain and O after it, a ring bond
 *   closing a cyclic one.
 */
static std::string protein_smiles(const Protein& p) {
  std::vector<std::string> chains;
  for (const Chain& c : p.chains) {
    std::string smiles;
    for (const Residue& r : c.residues) {
      if (r.smiles.empty()) throw std::runtime_error("The structure of " + r.name + " cannot be expanded.");
      smiles += r.smiles;
    }
    chains.push_back(c.cyclic ? smiles.substr(0, 1) + "%99" + smiles.substr(1) + "%99" : "[H]" + smiles + "O");
  }
  return joined(chains, ".");
}

static OpenBabel::OBMol mol_from_smiles(const std::string& smiles) {
  OpenBabel::OBConversion conversion;
  OpenBabel::OBMol mol;
  conversion.SetInFormat("smi");
  if (!conversion.ReadString(&mol, smiles)) throw std::runtime_error("Invalid SMILES '" + smiles + "'.");
  return mol;
}

static std::string inchi(OpenBabel::OBMol mol, bool key) {
  OpenBabel::OBConversion conversion;
  conversion.SetOutFormat("inchi");
  if (key) conversion.AddOption("K", OpenBabel::OBConversion::OUTOPTIONS);
  std::string text = conversion.WriteString(&mol);
  text.erase(text.find_last_not_of(" \r\n") + 1);
  return text;
}

/*
 * Open Babel's V2000 molfile, laid out by gen2D, with an empty title.
 */
static std::string laid_out_molfile(OpenBabel::OBMol mol) {
  OpenBabel::OBConversion conversion;
  conversion.SetOutFormat("mol");
  OpenBabel::OBOp::FindType("gen2D")->Do(&mol);
  mol.SetTitle("");
  return conversion.WriteString(&mol);
}

static std::string protein_molfile(const Protein& p) {
  return laid_out_molfile(mol_from_smiles(protein_smiles(p)));
}

/*
 * Atoms with their coordinates and labels, and bonds between atoms numbered from 0.
 */
struct Drawing {
  std::vector<double> x, y;
  std::vector<std::string> labels;
  std::vector<std::array<int, 3>> bonds;  // first atom, second atom, order

  int add_atom(double ax, double ay, const std::string& label) {
    x.push_back(ax);
    y.push_back(ay);
    labels.push_back(label);
    return (int) labels.size() - 1;
  }
};

/*
 * One atom per residue, labelled with its three-letter code (and its position when asked), then
 *   the N-terminal H and C-terminal O: a line of unit bonds, a cyclic chain a regular polygon.
 */
static Drawing minimal_drawing(const Protein& p, bool positions) {
  Drawing d;
  double top = 0.0;
  for (const Chain& c : p.chains) {
    const int first = (int) d.labels.size(), n = (int) c.residues.size();
    const double radius = 0.5 / std::sin(M_PI / n);
    for (int i = 0; i < n; i++) {
      const std::string label = c.residues[i].code3 + (positions ? "," + std::to_string(i + 1) : "");
      if (c.cyclic) d.add_atom(radius * std::cos(2 * M_PI * i / n), top - radius + radius * std::sin(2 * M_PI * i / n), label);
      else d.add_atom(i + 1, top, label);
      if (i > 0) d.bonds.push_back({first + i - 1, first + i, 1});
    }
    if (c.cyclic) d.bonds.push_back({first, first + n - 1, 1});
    else {
      d.bonds.push_back({first, d.add_atom(0, top, "H"), 1});
      d.bonds.push_back({first + n - 1, d.add_atom(n + 1, top, "O"), 1});
    }
    top -= (c.cyclic ? 2 * radius : 0.0) + 2.0;
  }
  return d;
}

static std::string molfile(const Drawing& d) {
  char line[128];
  snprintf(line, sizeof line, "\n\n\n%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", (int) d.labels.size(), (int) d.bonds.size());
  std::string text = line;
  for (size_t i = 0; i < d.labels.size(); i++) {
    snprintf(line, sizeof line, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n", d.x[i], d.y[i], 0.0, d.labels[i].c_str());
    text += line;
  }
  for (const auto& b : d.bonds) {
    snprintf(line, sizeof line, "%3d%3d%3d  0  0  0  0\n", b[0] + 1, b[1] + 1, b[2]);
    text += line;
  }
  return text + "M  END\n";
}

static Drawing parse_molfile(const std::string& text) {
  const std::vector<std::string> lines = split(text, '\n');
  Drawing d;
  const int atoms = std::stoi(lines.at(3).substr(0, 3)), bonds = std::stoi(lines.at(3).substr(3, 3));
  for (int i = 0; i < atoms; i++) {
    const std::string& line = lines.at(4 + i);
    std::string label = line.substr(31, 3);
    label.erase(label.find_last_not_of(' ') + 1);
    d.add_atom(std::stod(line.substr(0, 10)), std::stod(line.substr(10, 10)), label);
  }
  for (int i = 0; i < bonds; i++) {
    const std::string& line = lines.at(4 + atoms + i);
    d.bonds.push_back({std::stoi(line.substr(0, 3)) - 1, std::stoi(line.substr(3, 3)) - 1, std::stoi(line.substr(6, 3))});
  }
  return d;
}

/*
 * 100 pixels to the mean bond length, y downwards, the least x and y at 70; width and height are
 *   the greatest x and y plus 70, at least 240, a smaller drawing centred.
 */
static std::string render(const Drawing& d) {
  if (d.labels.empty()) throw std::runtime_error("There are no atoms to draw.");
  double length = 0.0;
  for (const auto& b : d.bonds) length += std::hypot(d.x[b[0]] - d.x[b[1]], d.y[b[0]] - d.y[b[1]]) / d.bonds.size();
  const double scale = length > 0.0 ? 100.0 / length : 100.0;
  const double min_x = *std::min_element(d.x.begin(), d.x.end()), max_y = *std::max_element(d.y.begin(), d.y.end());
  std::vector<long> px, py;
  for (size_t i = 0; i < d.labels.size(); i++) {
    px.push_back(std::lround((d.x[i] - min_x) * scale) + 70);
    py.push_back(std::lround((max_y - d.y[i]) * scale) + 70);
  }
  long width = *std::max_element(px.begin(), px.end()) + 70, height = *std::max_element(py.begin(), py.end()) + 70;
  const long shift_x = std::max(0L, (240 - width) / 2), shift_y = std::max(0L, (240 - height) / 2);
  width = std::max(width, 240L);
  height = std::max(height, 240L);
  std::string text = ":BCF_MOL_RNDR_INFO_V2:BB100," + std::to_string(width) + "," + std::to_string(height);
  auto point = [&](int i) { return std::to_string(px[i] + shift_x) + "," + std::to_string(py[i] + shift_y); };
  for (const auto& b : d.bonds) text += ":BD" + point(b[0]) + "," + point(b[1]) + "," + std::to_string(b[2]) + ".";
  for (size_t i = 0; i < d.labels.size(); i++) {
    if (d.labels[i] != "C") text += ":AT" + point((int) i) + "," + d.labels[i];
  }
  return text + ":ED";
}

/*
 * Key M: a modification structure; a molfile as it stands; key F: a protein atom by atom;
 *   otherwise a protein residue by residue.
 */
static std::string mol_render_info(const std::string& input, const std::string& key) {
  if (key == "M") return render(parse_molfile(laid_out_molfile(mol_from_smiles(input))));
  if (input.find("V2000") != std::string::npos) return render(parse_molfile(input));
  const Protein p = parse_pln(input);
  return render(key == "F" ? parse_molfile(protein_molfile(p)) : minimal_drawing(p, true));
}

static std::string unary_protein(const Protein& p, int arg_code, const std::string& arg) {
  switch (arg_code) {
    case 1000: return "PLN";
    case 1001: return p.id;
    case 1002: return p.name;
    case 1003: return full_sequence(p);
    case 1004: {
      std::string text;
      for (size_t k = 0; k < p.chains.size(); k++) {
        for (size_t i = 0; i < p.chains[k].residues.size(); i++) {
          const Residue& r = p.chains[k].residues[i];
          if (!r.symbol.empty()) text += std::string(1, (char) ('A' + k)) + std::to_string(i + 1) + "\t" + r.name + "\n";
        }
      }
      return text;
    }
    case 1005: {
      std::vector<std::string> mods;
      for (const Residue& m : p.inline_mods) {
        if (arg.empty() || arg == m.symbol) {
          mods.push_back("inline-mod=" + m.name + ",[" + m.symbol + "]," + m.formula + "," + m.structure);
        }
      }
      return joined(mods, "\n");
    }
    case 1006: {
      std::vector<std::string> sequences;
      for (const Chain& c : p.chains) sequences.push_back(chain_sequence(c));
      return joined(sequences, ".");
    }
    case 1007: return spaced_format(protein_formula(p));
    case 1008: return as_pln(p, arg == "residue-format=3-letter");
    case 1009: return ">" + (p.name.empty() ? "Untitled" : p.name) + "\n" + full_sequence(p) + "\n";
    case 1010: return as_uniprot(p);
    case 1011: return as_gpmaw(p);
    case 1012: return as_helm(p);
    case 1013: return arg == "expansion-mode=minimal" ? molfile(minimal_drawing(p, false)) : protein_molfile(p);
    case 1014: return seq_render_info(p, std::stoi(arg));
    case 1016: return joined(sorted_chains(p, true), ".");
    case 1017: return md5_hex(unary_protein(p, 1016, arg));
    case 1018: return joined(sorted_chains(p, false), ".");
    case 1019: return md5_hex(unary_protein(p, 1018, arg));
    case 1020: return sequence_fingerprint(p);
    case 1021: return inchi(mol_from_smiles(protein_smiles(p)), false);
    case 1022: return inchi(mol_from_smiles(protein_smiles(p)), true);
    case 1023: return protein_key(p);
    case 1024: return md5_hex(unary_protein(p, 1023, arg));
    case 1025: return protein_list(p);
  }
  throw std::runtime_error("Invalid protein function code " + std::to_string(arg_code) + ".");
}

JNI_FUNC(jint, libPrtxDsk_1unary_1protein_1func)(JNIEnv* env, jclass, jstring psq, jint arg_code, jstring arg_string, jobjectArray out, jintArray out_size) {
  const std::string pln = to_string(env, psq), arg = to_string(env, arg_string);
  return guarded([&] {
    set_out(env, out, out_size, arg_code == 1015 ? mol_render_info(pln, arg) : unary_protein(parse_pln(pln), arg_code, arg));
  });
}

JNI_FUNC(jint, libPrtxDsk_1protein_1mw)(JNIEnv* env, jclass, jstring psq, jint ontology, jdoubleArray out_mw) {
  const std::string pln = to_string(env, psq);
  return guarded([&] {
    const Protein p = parse_pln(pln);
    if (ontology == 2000) {
      // The full sequence as one unmodified linear chain.
      Formula f = {{"H", 2}, {"O", 1}};
      for (const Chain& c : p.chains) {
        for (const Residue& r : c.residues) {
          const Residue* parent = standard_residue(r.letter);
          f = combined(f, parse_formula(parent ? parent->formula : r.formula), 1);
        }
      }
      set_out(env, out_mw, mass_avg(f));
    }
    else if (ontology == 2001) set_out(env, out_mw, mass_avg(protein_formula(p)));
    else if (ontology == 2002) set_out(env, out_mw, mass_mono(protein_formula(p)));
    else throw std::runtime_error("Invalid mass code " + std::to_string(ontology) + ".");
  });
}

JNI_FUNC(jint, libPrtxDsk_1fingerprint_1distance)(JNIEnv* env, jclass, jstring fpr_1, jstring fpr_2, jint out_code, jdoubleArray out_dist) {
  const std::string a = to_string(env, fpr_1), b = to_string(env, fpr_2);
  return guarded([&] {
    // Read as std::bitset does, so a character other than 0 or 1 throws std::invalid_argument.
    const std::bitset<529> bits_a(a), bits_b(b);
    if (out_code != 0) throw std::runtime_error("Invalid fingerprint distance code " + std::to_string(out_code) + ".");
    const size_t either = (bits_a | bits_b).count();
    set_out(env, out_dist, either == 0 ? 0.0 : (double) (bits_a & bits_b).count() / either);
  });
}


//////// Modification structures ////////////////////////////////////////////

static Failure transform_error(const std::string& msg) {
  return Failure("ixviria::StructureTransformError", msg);
}

static void replace_all(std::string& text, const std::string& from, const std::string& to) {
  for (size_t i = text.find(from); i != std::string::npos; i = text.find(from, i + to.size())) text.replace(i, from.size(), to);
}

/*
 * GET: a residue's SMILES with attachment points [*:1] at N and [*:2] at the carbonyl C. FOR:
 *   attachment point n becomes the n-th atom of the list; INV the reverse.
 */
static std::string transform_modification_structure(const std::string& src, const std::string& map, const std::string& code) {
  if (code == "GET") {
    const Residue* r = src.size() == 1 ? standard_residue(src[0]) : nullptr;
    if (r == nullptr) throw transform_error("Invalid residue '" + src + "'");
    return "[*:1]" + r->smiles + "[*:2]";
  }
  if (code != "FOR" && code != "INV") throw transform_error("Invalid transformation code '" + code + "'");
  const std::vector<std::string> symbols = split(map, ' ');
  std::string result = src;
  for (size_t n = 0; n < symbols.size(); n++) {
    if (!is_element(symbols[n])) throw transform_error("Invalid atom symbol '" + symbols[n] + "' in atom list");
    const std::string point = "[*:" + std::to_string(n + 1) + "]", atom = "[" + symbols[n] + "]";
    if (code == "FOR") replace_all(result, point, atom);
    else replace_all(result, atom, point);
  }
  return result;
}

JNI_FUNC(jint, libPrtxDsk_1transform_1modification_1structure)(JNIEnv* env, jclass, jstring src, jstring map, jstring dst_code, jobjectArray out, jintArray out_size) {
  const std::string s = to_string(env, src), m = to_string(env, map), code = to_string(env, dst_code);
  return guarded([&] {
    set_out(env, out, out_size, transform_modification_structure(s, m, code));
  });
}

/*
 * MOD: the structure without attachment points, its average mass and formula, and its difference
 *   from the residue of the given one-letter code.
 */
JNI_FUNC(jint, libPrtxDsk_1check_1modification_1data)(JNIEnv* env, jclass, jstring src, jstring od, jchar opt_rule, jdoubleArray inp_masses, jobjectArray inp_labels, jdoubleArray outp_masses, jobjectArray outp_labels) {
  const std::string smiles = to_string(env, src), command = to_string(env, od);
  return guarded([&] {
    if (command != "MOD") throw Failure("ixviria::StructureCheckError", "Invalid structure check command '" + command + "' requested");
    const Residue* r = standard_residue((char) opt_rule);
    if (r == nullptr) throw Failure("ixviria::StructureCheckError", "Invalid residue '" + std::string(1, (char) opt_rule) + "'");
    OpenBabel::OBMol mol = mol_from_smiles(smiles);
    Formula f;
    for (OpenBabel::OBAtomIterator a = mol.BeginAtoms(); a != mol.EndAtoms(); ++a) {
      if ((*a)->GetAtomicNum() == 0) continue;
      f[OpenBabel::OBElements::GetSymbol((*a)->GetAtomicNum())]++;
      f["H"] += (*a)->GetImplicitHCount();
    }
    const Formula delta = combined(f, parse_formula(r->formula), -1);
    set_out(env, inp_masses, mass_avg(f));
    set_out(env, inp_labels, spaced_format(f));
    set_out(env, outp_masses, mass_avg(delta));
    set_out(env, outp_labels, g_format(delta));
  });
}


//////// Derivative notation ////////////////////////////////////////////////

struct Derivative {
  std::vector<std::string> terms;
  size_t distance = 0;
};

/*
 * A's full sequence against ref's, aligned by their longest common subsequence: inserted runs
 *   endo-<codes>(<ref position they follow>), removed runs des-<codes>(<ref position of the first>).
 */
static Derivative derivative(const std::string& a, const std::string& ref) {
  const size_t n = a.size(), m = ref.size();
  std::vector<std::vector<size_t>> common(n + 1, std::vector<size_t>(m + 1, 0));
  for (size_t i = n; i-- > 0;) {
    for (size_t j = m; j-- > 0;) {
      common[i][j] = a[i] == ref[j] ? common[i + 1][j + 1] + 1 : std::max(common[i + 1][j], common[i][j + 1]);
    }
  }
  Derivative d;
  std::string run;
  char kind = 0;
  size_t position = 0, i = 0, j = 0;
  auto end_run = [&] {
    if (kind) d.terms.push_back((kind == 'e' ? "endo-" : "des-") + run + "(" + std::to_string(position) + ")");
    d.distance += run.size();
    run.clear();
    kind = 0;
  };
  while (i < n || j < m) {
    char step = 'd';
    if (i < n && j < m && a[i] == ref[j]) step = 'm';
    else if (j == m || (i < n && common[i + 1][j] >= common[i][j + 1])) step = 'e';
    if (step != kind) end_run();
    if (step == 'm') {
      i++;
      j++;
      continue;
    }
    if (!kind) position = step == 'e' ? j : j + 1;
    kind = step;
    run += step == 'e' ? a[i++] : ref[j++];
  }
  end_run();
  return d;
}

/*
 * The endo- and des- terms of the notation applied to ref's residues, as one linear chain.
 */
static Protein derivative_applied(const std::string& notation, Protein ref) {
  std::vector<Residue> residues;
  for (const Chain& c : ref.chains) residues.insert(residues.end(), c.residues.begin(), c.residues.end());
  std::map<size_t, std::string> inserted;
  std::vector<bool> removed(residues.size(), false);
  for (const std::string& term : split(notation, ' ')) {
    const size_t open = term.find('(');
    const bool endo = term.compare(0, 5, "endo-") == 0, des = term.compare(0, 4, "des-") == 0;
    if ((!endo && !des) || open == std::string::npos || term.back() != ')') continue;
    const size_t from = endo ? 5 : 4;
    const std::string codes = term.substr(from, open - from);
    const size_t position = std::stoul(term.substr(open + 1));
    if (endo) inserted[position] += codes;
    for (size_t k = 0; des && k < codes.size(); k++) removed.at(position - 1 + k) = true;
  }
  Chain chain = {false, {}};
  for (size_t p = 0; p <= residues.size(); p++) {
    for (char letter : inserted[p]) {
      const Residue* r = standard_residue(letter);
      if (r == nullptr) throw pln_error();
      chain.residues.push_back(*r);
    }
    if (p < residues.size() && !removed[p]) chain.residues.push_back(residues[p]);
  }
  ref.chains = {chain};
  ref.name = notation;
  return ref;
}

JNI_FUNC(jint, libPrtxDsk_1binary_1protein_1func)(JNIEnv* env, jclass, jstring psq_1, jstring psq_2, jint arg_code, jstring arg_string, jobjectArray out, jintArray out_size) {
  const std::string first = to_string(env, psq_1), second = to_string(env, psq_2), arg = to_string(env, arg_string);
  return guarded([&] {
    const Protein ref = parse_pln(second);
    if (arg_code == 3001) {
      set_out(env, out, out_size, as_pln(derivative_applied(first, ref), false));
      return;
    }
    const Derivative d = derivative(full_sequence(parse_pln(first)), full_sequence(ref));
    if (arg_code == 3000) {
      std::vector<std::string> terms = d.terms;
      const std::string symbol = arg.empty() ? ref.name : arg;
      if (!symbol.empty()) terms.push_back(symbol);
      set_out(env, out, out_size, joined(terms, " "));
    }
    else if (arg_code == 3002) set_out(env, out, out_size, std::to_string(d.distance));
    else throw std::runtime_error("Invalid protein function code " + std::to_string(arg_code) + ".");
  });
}
