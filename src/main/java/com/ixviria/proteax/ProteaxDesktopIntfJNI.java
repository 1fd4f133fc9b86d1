/*
 * Declares the native methods that ProteaxDesktopIntf and ProteaxDesktopIntfConstants call; their
 * bodies live in a native library that must be loaded before any of them runs, or the call throws
 * UnsatisfiedLinkError. Every method except the two return-code getters is static synchronized.
 * Those calls therefore lock ProteaxDesktopIntfJNI.class and never run concurrently from different
 * Java threads.
 */
package com.ixviria.proteax;

/**
 * Package-private, so code outside com.ixviria.proteax reaches these methods only through
 * ProteaxDesktopIntf and the constants interface.
 */
class ProteaxDesktopIntfJNI {
  /**
   * RETURN_CODE_ERROR_get and RETURN_CODE_SUCCESS_get take no lock, so they can run while another
   * thread holds the class lock inside a synchronized native call.
   */
  public final static native int RETURN_CODE_ERROR_get();
  public final static native int RETURN_CODE_SUCCESS_get();
  public final static synchronized native int LIB_PRTXDSK_MAX_PATH_get();
  public final static synchronized native String LIB_PRTXDSK_ENV_VAR_get();
  public final static synchronized native char LIB_PRTXDSK_PATH_SEP_get();
  public final static synchronized native int libPrtxDsk_set_local_proteax_env(String jarg1);
  /**
   * Takes the raw pointer as a long; 0 means no callback, which is the value getCPtr passes for
   * null.
   */
  public final static synchronized native void libPrtxDsk_callback_post_libinit_FUNC_set(long jarg1);
  public final static synchronized native long libPrtxDsk_callback_post_libinit_FUNC_get();
  public final static synchronized native void libPrtxDsk_reset();
  public final static synchronized native int libPrtxDsk_set_db_filename(String jarg1, boolean jarg2);
  public final static synchronized native int libPrtxDsk_set_license_filename(String jarg1);
  public final static synchronized native int libPrtxDsk_unary_protein_func(String jarg1, int jarg2, String jarg3, String[] jarg4, int[] jarg5);
  public final static synchronized native String libPrtxDsk_version_string();
  public final static synchronized native String libPrtxDsk_latest_error_message();
  public final static synchronized native int libPrtxDsk_protein_mw(String jarg1, int jarg2, double[] jarg3);
  public final static synchronized native int libPrtxDsk_binary_protein_func(String jarg1, String jarg2, int jarg3, String jarg4, String[] jarg5, int[] jarg6);
  public final static synchronized native int libPrtxDsk_fingerprint_distance(String jarg1, String jarg2, int jarg3, double[] jarg4);
  public final static synchronized native int libPrtxDsk_unary_formula_func(String jarg1, int jarg2, double[] jarg3);
  public final static synchronized native int libPrtxDsk_binary_formula_func(String jarg1, String jarg2, int jarg3, char jarg4, String[] jarg5, int[] jarg6);
  public final static synchronized native int libPrtxDsk_binary_formula_func2(String jarg1, String jarg2, int jarg3, String jarg4, String[] jarg5, int[] jarg6);
  public final static synchronized native int libPrtxDsk_formula_element_count(String jarg1, String jarg2, int[] jarg3);
  public final static synchronized native int libPrtxDsk_transform_modification_structure(String jarg1, String jarg2, String jarg3, String[] jarg4, int[] jarg5);
  /**
   * All arrays here are passed by reference, so the native code can read elements the caller
   * filled in and store elements the caller reads after return.
   */
  public final static synchronized native int libPrtxDsk_check_modification_data(String jarg1, String jarg2, char jarg3, double[] jarg4, String[] jarg5, double[] jarg6, String[] jarg7);
  public final static synchronized native int libPrtxDsk_sql_prepare_statement(int jarg1, String jarg2);
  public final static synchronized native int libPrtxDsk_sql_bindstring(int jarg1, int jarg2, String jarg3);
  public final static synchronized native int libPrtxDsk_sql_binddouble(int jarg1, int jarg2, double jarg3);
  public final static synchronized native int libPrtxDsk_sql_exec_dml(int jarg1);
  public final static synchronized native int libPrtxDsk_sql_exec_select(int jarg1);
  /**
   * As with the other sql_* methods, jarg1 is the sql_id the caller passed to ProteaxDesktopIntf.
   */
  public final static synchronized native int libPrtxDsk_sql_nextrecord(int jarg1, boolean[] jarg2);
  public final static synchronized native int libPrtxDsk_sql_getstring(int jarg1, int jarg2, String[] jarg3, int[] jarg4);
  public final static synchronized native int libPrtxDsk_sql_getdouble(int jarg1, int jarg2, double[] jarg3);
  public final static synchronized native int libPrtxDsk_sql_close_select(int jarg1);
}
