/*
 * Static facade over the native entry points in ProteaxDesktopIntfJNI. Each public method passes
 * its arguments unchanged to the matching native method and returns its result. The only extra
 * work is the null-to-zero and zero-to-null pointer conversion for the post-init callback. Results
 * beyond a single int come back through arrays the caller supplies; Java passes arrays by
 * reference, so the native call can store into their elements. Because the class implements
 * ProteaxDesktopIntfConstants, the return-code and path constants are reachable here by simple
 * name. The sql_* methods all take an integer sql_id, which is what links a prepared statement to
 * its binds, execution, row fetches and close.
 */
package com.ixviria.proteax;

public class ProteaxDesktopIntf implements ProteaxDesktopIntfConstants {
  /**
   * Read through the native getter on each call, rather than held in a constant field like the
   * values in ProteaxDesktopIntfConstants.
   */
  public static char getLIB_PRTXDSK_PATH_SEP() {
    return ProteaxDesktopIntfJNI.LIB_PRTXDSK_PATH_SEP_get();
  }

  public static int libPrtxDsk_set_local_proteax_env(String path) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_set_local_proteax_env(path);
  }

  /**
   * A null val reaches the native setter as pointer 0, because getCPtr maps null to 0.
   */
  public static void setLibPrtxDsk_callback_post_libinit_FUNC(SWIGTYPE_p_f_p_q_const__char_p_q_const__char__int val) {
    ProteaxDesktopIntfJNI.libPrtxDsk_callback_post_libinit_FUNC_set(SWIGTYPE_p_f_p_q_const__char_p_q_const__char__int.getCPtr(val));
  }

  /**
   * A native pointer of 0 comes back as null, so passing the result of this getter back to the
   * setter round-trips an unset callback. The wrapper is built with the ownership flag false,
   * which its constructor ignores.
   */
  public static SWIGTYPE_p_f_p_q_const__char_p_q_const__char__int getLibPrtxDsk_callback_post_libinit_FUNC() {
    long cPtr = ProteaxDesktopIntfJNI.libPrtxDsk_callback_post_libinit_FUNC_get();
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_q_const__char_p_q_const__char__int(cPtr, false);
  }

  public static void libPrtxDsk_reset() {
    ProteaxDesktopIntfJNI.libPrtxDsk_reset();
  }

  public static int libPrtxDsk_set_db_filename(String filename, boolean need_to_create) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_set_db_filename(filename, need_to_create);
  }

  public static int libPrtxDsk_set_license_filename(String path) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_set_license_filename(path);
  }

  /**
   * The caller allocates out_pp_string and out_p_size; since arrays are passed by reference, any
   * values the native call stores into them are visible here once it returns.
   */
  public static int libPrtxDsk_unary_protein_func(String psq, int arg_code, String arg_string, String[] out_pp_string, int[] out_p_size) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_unary_protein_func(psq, arg_code, arg_string, out_pp_string, out_p_size);
  }

  public static String libPrtxDsk_version_string() {
    return ProteaxDesktopIntfJNI.libPrtxDsk_version_string();
  }

  public static String libPrtxDsk_latest_error_message() {
    return ProteaxDesktopIntfJNI.libPrtxDsk_latest_error_message();
  }

  /**
   * out_mw follows the same pattern, as do the double[] and int[] parameters of the methods below.
   */
  public static int libPrtxDsk_protein_mw(String psq, int ontology, double[] out_mw) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_protein_mw(psq, ontology, out_mw);
  }

  public static int libPrtxDsk_binary_protein_func(String psq_1, String psq_2, int arg_code, String arg_string, String[] out_pp_string, int[] out_p_size) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_binary_protein_func(psq_1, psq_2, arg_code, arg_string, out_pp_string, out_p_size);
  }

  public static int libPrtxDsk_fingerprint_distance(String fpr_1, String fpr_2, int out_code, double[] out_dist) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_fingerprint_distance(fpr_1, fpr_2, out_code, out_dist);
  }

  public static int libPrtxDsk_unary_formula_func(String frm, int arg_code, double[] out_m) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_unary_formula_func(frm, arg_code, out_m);
  }

  public static int libPrtxDsk_binary_formula_func(String frm_left, String frm_right, int oper_code, char ctype, String[] out_pp_string, int[] out_p_size) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_binary_formula_func(frm_left, frm_right, oper_code, ctype, out_pp_string, out_p_size);
  }

  public static int libPrtxDsk_binary_formula_func2(String frm_left, String frm_right, int oper_code, String separator, String[] out_pp_string, int[] out_p_size) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_binary_formula_func2(frm_left, frm_right, oper_code, separator, out_pp_string, out_p_size);
  }

  public static int libPrtxDsk_formula_element_count(String frm, String element, int[] out_count) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_formula_element_count(frm, element, out_count);
  }

  public static int libPrtxDsk_transform_modification_structure(String src, String map, String dst_code, String[] out_pp_string, int[] out_p_size) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_transform_modification_structure(src, map, dst_code, out_pp_string, out_p_size);
  }

  public static int libPrtxDsk_check_modification_data(String src, String od, char opt_rule, double[] inp_masses, String[] inp_labels, double[] outp_masses, String[] outp_labels) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_check_modification_data(src, od, opt_rule, inp_masses, inp_labels, outp_masses, outp_labels);
  }

  public static int libPrtxDsk_sql_prepare_statement(int sql_id, String statement_str) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_prepare_statement(sql_id, statement_str);
  }

  public static int libPrtxDsk_sql_bindstring(int sql_id, int nu_str, String string) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_bindstring(sql_id, nu_str, string);
  }

  public static int libPrtxDsk_sql_binddouble(int sql_id, int nu_str, double val) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_binddouble(sql_id, nu_str, val);
  }

  public static int libPrtxDsk_sql_exec_dml(int sql_id) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_exec_dml(sql_id);
  }

  public static int libPrtxDsk_sql_exec_select(int sql_id) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_exec_select(sql_id);
  }

  /**
   * want_more is an array, so a value the native call stores in it reaches the caller in addition
   * to the int result.
   */
  public static int libPrtxDsk_sql_nextrecord(int sql_id, boolean[] want_more) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_nextrecord(sql_id, want_more);
  }

  public static int libPrtxDsk_sql_getstring(int sql_id, int nu_col, String[] pp_string, int[] out_p_size) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_getstring(sql_id, nu_col, pp_string, out_p_size);
  }

  public static int libPrtxDsk_sql_getdouble(int sql_id, int nu_col, double[] out_dbl) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_getdouble(sql_id, nu_col, out_dbl);
  }

  /**
   * Takes the same sql_id that was passed to libPrtxDsk_sql_exec_select, so callers must keep that
   * id until they close the select.
   */
  public static int libPrtxDsk_sql_close_select(int sql_id) {
    return ProteaxDesktopIntfJNI.libPrtxDsk_sql_close_select(sql_id);
  }

}
