/*
 * Loads the Proteax Desktop native library once, when the class is initialized, and exposes its
 * functions as instance methods. Each wrapper allocates one-element arrays as out-parameters and
 * calls a static native method on ProteaxDesktopIntf. It passes the return code to
 * proteax_errorcheck, which turns a nonzero code into an Exception carrying the library's latest
 * error message, and then returns the first array element. Many protein, mass and formula methods
 * share one native entry point and differ only in the integer selector they pass. The SQL methods
 * carry a caller-chosen sqlId through successive native calls; this class keeps no state of its
 * own.
 */
package com.ixviria.proteax;

import java.io.File;

/*
 * Wraps the Proteax Desktop native library interface.
 */
public class ProteaxDesktop
{
  /**
   * Environment variable naming the install home. It is read only when the system property below
   * is unset, and only if both earlier load attempts in the static block fail.
   */
  public static final String PROTEAX_DESKTOP_ENV_VAR
    = "PROTEAX_DESKTOP_5_HOME";
  /**
   * System property naming the install home. It takes precedence over the environment variable
   * when locating the library. It is also the only source used to set the process-local
   * environment at the end of the static block.
   */
  public static final String PROTEAX_DESKTOP_SYS_PROP
    = "proteax.desktop.5.home";

  /**
   * Base library name without platform prefix or suffix. System.loadLibrary and
   * System.mapLibraryName add those; on Linux, for example, the mapped file name is "lib" + this +
   * ".so".
   */
  private static final String NATIVE_LIB_NAME
    = "proteax_desktop.5.java_intf";

  /*
   * Loads the native library from the library path, then from the working
   *   directory, then from the platform folder below the Proteax Desktop home.
   */
  static {
    // First attempt: search java.library.path. The caught error is kept as exc so it can be
    // rethrown if no home directory is configured.
    try {
      System.loadLibrary(NATIVE_LIB_NAME);
    }
    catch(UnsatisfiedLinkError exc) {
      // System.load needs a full file name, so the remaining attempts use the platform-mapped file
      // name instead of the base name.
      final String platformLibname
        = System.mapLibraryName(NATIVE_LIB_NAME);

      String curWorkdir;
      try {
        // A canonical path gives an absolute directory; if resolving it fails, "." is used and the
        // load path becomes relative.
        curWorkdir = new File(".").getCanonicalPath();
      }
      catch (Exception e) {
        curWorkdir = ".";
      }
      // Ensures a trailing separator so plain concatenation forms a valid path; for example
      // "/opt/app" becomes "/opt/app/".
      if (curWorkdir.charAt(curWorkdir.length()-1) != File.separatorChar) {
        curWorkdir += File.separatorChar;
      }

      try {
        System.load(curWorkdir + platformLibname);
      }
      catch(UnsatisfiedLinkError exc1) {
        // Third attempt: the system property is checked before the environment variable, so a
        // property set on the command line overrides the environment.
        String protxDskHome
          = System.getProperty(PROTEAX_DESKTOP_SYS_PROP);
        if (protxDskHome == null) {
          protxDskHome
            = System.getenv(PROTEAX_DESKTOP_ENV_VAR);
        }
        if (protxDskHome == null) {
          // Rethrows the error from the first loadLibrary call rather than the working-directory
          // failure, so initialization fails with a class-loading error.
          throw exc;
        }

        // Same trailing-separator rule as for the working directory, applied before the subpath is
        // appended.
        if (protxDskHome.charAt(protxDskHome.length()-1) != File.separatorChar) {
          protxDskHome += File.separatorChar;
        }

        // The OS folder is chosen from the path separator alone: '/' selects "linux", anything
        // else selects "windows".
        String os = "windows";
        if (File.separatorChar == '/') {
          os = "linux";
        }

        String arch = "x86";
        final String osArch = System.getProperty("os.arch");
        // An os.arch ending in "64" selects the 64-bit folder; for example "amd64" gives "x86_64",
        // while "x86" stays "x86". The exact value "arm" then overrides either choice with
        // "armv6l".
        if ((osArch.length() >= 2)
          && (osArch.substring(osArch.length()-2).equals("64"))
          )
        {
          arch += "_64";
        }
        if (osArch.equals("arm")) {
          arch = "armv6l";
        }

        String bin = "bin" + File.separatorChar;

        // Builds home/bin/os/arch/file; for example, home "/opt/px" on amd64 Linux gives
        // "/opt/px/bin/linux/x86_64/libproteax_desktop.5.java_intf.so". If this load fails, the
        // error escapes the static block and class initialization fails.
        System.load(protxDskHome
          + bin
          + os
          + File.separatorChar
          + arch
          + File.separatorChar
          + platformLibname
          );
      }
    }

    /*
     *  Set the process-local Proteax Desktop environment from the system property.
     */

    String protxDskHome
      = System.getProperty(PROTEAX_DESKTOP_SYS_PROP);
    // Runs whichever attempt succeeded, but only when the system property is set; the environment
    // variable alone does not trigger this call. A non-success code is raised as
    // UnsatisfiedLinkError, so the class cannot be used.
    if (protxDskHome != null) {
      if ( ProteaxDesktopIntf.libPrtxDsk_set_local_proteax_env(protxDskHome)
          != ProteaxDesktopIntfConstants.RETURN_CODE_SUCCESS ) {
        throw new UnsatisfiedLinkError("Could not set process-local Proteax Desktop environment.");
      }
    }
  }


  /////////////////////////////////////////////////////////////////////////////



  public ProteaxDesktop() {
      // Every instance forwards to the same static native methods, so constructing an instance
      // calls the library's reset routine.
      reset();
  }

  /**
   * Reads the library's latest error message, so it must run directly after the native call whose
   * code it checks; any native call made in between could change that message.
   */
  private void proteax_errorcheck(int errCode)
    throws Exception
  {
    if (errCode != 0)
    {
      final String errMsg
        = ProteaxDesktopIntf.libPrtxDsk_latest_error_message();
      throw new Exception(errMsg);
    }
  }


  //////// Utility functions: //////////////////////////////////////////

  public void reset() {
    // Forwards to the native reset with no return code, so nothing is checked or raised here.
    ProteaxDesktopIntf.libPrtxDsk_reset();
  }

  public String
    transform_modification_structure(String mods,
                                     String srcFormat, String dstFormat)
    throws Exception
  {
    // retString receives the converted text; the length written into retInt is discarded.
    String[] retString = {""};
    int[] retInt = new int[] {0};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_transform_modification_structure(
            mods, srcFormat, dstFormat,
            retString,
            retInt)
          );
    return retString[0];
  }

  /**
   * Returns four values in a fixed order: static mass of A, variable-group text of A, static mass
   * of B, variable-group text of B. The doubles are boxed as Double, so callers must cast each
   * element by position.
   */
  public Object[]
    check_modification_data(String symbA, String symbB,
                            char symmetryRelation)
    throws Exception
  {
    double[] statMassA = new double[] {0.0};
    String[] vargrpMassA = new String[] {""};
    double[] statMassB = new double[] {0.0};
    String[] vargrpMassB = new String[] {""};

    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_check_modification_data(
            symbA, symbB, symmetryRelation,
            statMassA, vargrpMassA, statMassB, vargrpMassB)
          );

    // When the native call reports success, these are the values it wrote; the initial 0.0 and ""
    // remain only for any out-parameter it left unset.
    return new Object[] { statMassA[0], vargrpMassA[0],
      statMassB[0], vargrpMassB[0] };
  }


  /**
   * The SQL calls only forward to the library and raise on a nonzero code. sqlId and stmt are
   * passed through unchanged.
   */
  public void sql_prepare_statement(int sqlId, String stmt)
    throws Exception {
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_prepare_statement(sqlId, stmt)
          );
  }
  /**
   * Binds a string to a column of the statement identified by sqlId; a nonzero code raises an
   * Exception carrying the library's message.
   */
  public void sql_bindstring(int sqlId, int column, String val)
    throws Exception {
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_bindstring(sqlId, column, val)
          );
  }

  /**
   * Binds a double to a column of the statement identified by sqlId, with the same error handling
   * as sql_bindstring.
   */
  public void sql_binddouble(int sqlId, int column, double val)
    throws Exception {
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_binddouble(sqlId, column, val)
          );
  }

  public void sql_exec_dml(int sqlId)
    throws Exception {
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_exec_dml(sqlId)
          );
  }
  public void sql_exec_select(int sqlId)
    throws Exception {
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_exec_select(sqlId)
          );
  }
  /**
   * The flag starts false, so the result is false unless the native call sets it; callers can loop
   * until it returns false.
   */
  public boolean sql_nextrecord(int sqlId)
    throws Exception {
    boolean[] retHasData = new boolean[] { false };
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_nextrecord(sqlId, retHasData)
          );
    return retHasData[0];
  }
  public String sql_getstring(int sqlId, int column)
    throws Exception {
    // The string is returned and the length written into retLength is discarded.
    String[] retVal = {""};
    int[] retLength = {0};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_getstring(sqlId, column, retVal, retLength)
          );
    return retVal[0];
  }
  public double sql_getdouble(int sqlId, int column)
    throws Exception {
    // The value is read from the current record of the statement identified by sqlId.
    double[] retVal = new double[] { 0.0 };
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_getdouble(sqlId, column, retVal)
          );
    return retVal[0];
  }
  public void sql_close_select(int sqlId)
    throws Exception {
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_sql_close_select(sqlId)
          );
  }

  public String version()
  {
    // Unlike the other wrappers, this one has no return code to check and returns the native
    // result directly.
    return ProteaxDesktopIntf.libPrtxDsk_version_string();
  }


  //////// General protein functions: //////////////////////////////////////////

  public String format(String p)
    throws Exception {
    // Pattern shared by the unary protein methods: the selector picks the operation, the option
    // string is empty here, and the length out-parameter is a throwaway array.
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1000, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String id(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1001, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String name(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1002, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String full_sequence(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1003, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String modifications(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1004, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * The filter symbol is passed as the option string; the one-argument overload below uses the
   * same selector with an empty option.
   */
  public String inline_mods(String p, String filterForSymbol)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1005, filterForSymbol, retVal,
                new int[] {0})
          );
    return retVal[0];
  }
  public String inline_mods(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1005, "", retVal,
                new int[] {0})
          );
    return retVal[0];
  }

  public String sequence(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1006, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String formula(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1007, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * The caller's option string is forwarded as-is; the overload without it passes "".
   */
  public String as_pln(String p, String option)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1008, option, retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String as_pln(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1008, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String as_fasta(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1009, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * Same selector as the one-argument overload; only the forwarded option differs.
   */
  public String as_uniprot(String p, String option)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1010, option, retVal, new int[]{0})
          );
    return retVal[0];
  }
  public String as_uniprot(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1010, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * The option string is forwarded unchanged to the native call.
   */
  public String as_gpmaw(String p, String option)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1011, option, retVal, new int[]{0})
          );
    return retVal[0];
  }
  public String as_gpmaw(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1011, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String as_helm(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1012, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * The option is forwarded unchanged; the overload below passes an empty option with the same
   * selector.
   */
  public String as_molfile(String p, String option)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1013, option, retVal, new int[]{0})
          );
    return retVal[0];
  }
  public String as_molfile(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1013, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * The line width is sent as its decimal text in the option slot; for example, 60 becomes "60".
   */
  public String seq_render_info(String p, int lineCharacters)
    throws Exception {
    String[] retVal = {""};
    int[] retProteinLengthChars = {0};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1014,
            Integer.toString(lineCharacters), retVal, retProteinLengthChars)
          );
    /*
     * We don't do anything with retProteinLengthChars here ...
     */
    return retVal[0];
  }
  /**
   * Passes "20" as the option, so this matches seq_render_info(p, 20).
   */
  public String seq_render_info(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1014, "20", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * The protein_key argument travels in the option slot; the one-argument overload sends "".
   */
  public String mol_render_info(String p, String protein_key)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1015, protein_key, retVal, new int[]{0})
          );
    return retVal[0];
  }
  public String mol_render_info(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1015, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * Returns the text written by the native call for this selector, with the option left empty.
   */
  public String norm_sequence(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1016, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String norm_sequence_chksum(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1017, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String norm_protein(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1018, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String norm_protein_chksum(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1019, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * Selectors are not assigned in method order: this and protein_key_chksum use 1023 and 1024,
   * while sequence_fingerprint and the InChI methods use 1020 to 1022.
   */
  public String protein_key(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1023, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String protein_key_chksum(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1024, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String sequence_fingerprint(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1020, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String inchi_string(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1021, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  public String inchi_key(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1022, "", retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * Uses selector 1025, the last one used among the unary protein methods in this class.
   */
  public String list(String p)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_protein_func(p,
            1025, "", retVal, new int[]{0})
          );
    return retVal[0];
  }



  //////// Mass-related functions: //////////////////////////////////////////
  public double full_sequence_mw(String p)
    throws Exception {
    // Mass methods use a separate native entry point that writes a double directly, with selectors
    // starting at 2000.
    double[] retVal =  new double[] {0.0};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_protein_mw(p,
            2000, retVal)
          );
    return retVal[0];
  }

  public double mw_avg(String p)
    throws Exception {
    double[] retVal =  new double[] {0.0};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_protein_mw(p,
            2001, retVal)
          );
    return retVal[0];
  }

  public double mw_mono(String p)
    throws Exception {
    double[] retVal =  new double[] {0.0};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_protein_mw(p,
            2002, retVal)
          );
    return retVal[0];
  }



  //////// Binary protein functions: ///////////////////////////////////////////////////

  public String dernot_diff(String pA, String pB, String filterForSymbol)
    throws Exception {
    // Binary protein functions take two proteins; the filter symbol fills the option slot, and the
    // two-argument overload sends "".
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_protein_func(pA, pB,
            3000,
            filterForSymbol,
            retVal, new int[] {0})
          );
    return retVal[0];
  }
  public String dernot_diff(String pA, String pB)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_protein_func(pA, pB,
            3000,
            "",
            retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * Uses the binary protein entry point with selector 3001 and an empty option.
   */
  public String dernot_applied(String pA, String pB)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_protein_func(pA, pB,
            3001,
            "",
            retVal, new int[]{0})
          );
    return retVal[0];
  }

  /**
   * The native call returns the distance as text; Integer.parseInt converts it, so non-numeric
   * output raises NumberFormatException instead of the checked Exception.
   */
  public int dernot_distance(String pA, String pB)
    throws Exception {
    String[] retVal = {""};
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_protein_func(pA, pB,
            3002,
            "",
            retVal, new int[]{0})
          );
    return Integer.parseInt(retVal[0]);
  }

  /**
   * Uses the fingerprint-distance entry point with mode 0 and returns the double it writes.
   */
  public double tanimoto_score(String p0, String p1)
    throws Exception {
    double[] retVal =  new double[] { 0.0 };
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_fingerprint_distance(p0, p1, 0, retVal)
          );
    return retVal[0];
  }


  //////// Unary formula functions: ///////////////////////////////////////////////////

  public double formula_mass_avg(String f)
    throws Exception {
    // Formula functions use their own entry point; selector 4000 here and 4001 below.
    double[] retVal =  { 0.0 };
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_formula_func(f,
            4000, retVal)
          );
    return retVal[0];
  }

  public double formula_mass_mono(String f)
    throws Exception {
    double[] retVal =  { 0.0 };
    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_unary_formula_func(f,
            4001, retVal)
          );
    return retVal[0];
  }


  //////// Binary formula functions: //////////////////////////////////////////////////

  public String formula_add(String fa, String fb, String subtractive)
    throws Exception {

    String[] retVal =  { "" };
    int[] retLength =  { 0 };

    // Only the first character of subtractive is used, and null or empty falls back to 'N'; for
    // example, "Yes" sends 'Y'.
    char subtractiveChar = 'N';
    if (subtractive != null && !subtractive.isEmpty())
      subtractiveChar = subtractive.charAt(0);

    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_formula_func(
            fa,
            fb,
            5000,
            subtractiveChar,
            retVal, retLength)
          );
    return retVal[0];
  }
  /**
   * Same as the three-argument form with the subtractive flag fixed to 'N'.
   */
  public String formula_add(String fa, String fb)
    throws Exception {

    String[] retVal =  { "" };
    int[] retLength =  { 0 };

    final char subtractiveChar = 'N';

    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_formula_func(
            fa,
            fb,
            5000,
            subtractiveChar,
            retVal, retLength)
          );
    return retVal[0];
  }

  public String formula_sub(String fa, String fb, String subtractive)
    throws Exception {

    String[] retVal =  { "" };
    int[] retLength =  { 0 };

    // Same flag derivation as formula_add; only the selector, 5001, differs.
    char subtractiveChar = 'N';
    if (subtractive != null && !subtractive.isEmpty())
      subtractiveChar = subtractive.charAt(0);

    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_formula_func(
            fa,
            fb,
            5001,
            subtractiveChar,
            retVal, retLength)
          );
    return retVal[0];
  }
  /**
   * Same as the three-argument formula_sub with the flag fixed to 'N'.
   */
  public String formula_sub(String fa, String fb)
    throws Exception {

    String[] retVal =  { "" };
    int[] retLength =  { 0 };

    final char subtractiveChar = 'N';

    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_formula_func(
            fa,
            fb,
            5001,
            subtractiveChar,
            retVal, retLength)
          );
    return retVal[0];
  }

  public String formula_mult(String f, int factorInt, String subtractive)
    throws Exception {

    String[] retVal =  { "" };
    int[] retLength =  { 0 };

    char subtractiveChar = 'N';
    if (subtractive != null && !subtractive.isEmpty())
      subtractiveChar = subtractive.charAt(0);

    // The factor travels as the second formula operand in decimal text; for example, 3 becomes
    // "3".
    String factorIntStr = Integer.toString(factorInt);

    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_formula_func(
            f,
            factorIntStr,
            5002,
            subtractiveChar,
            retVal, retLength)
          );
    return retVal[0];
  }

  /**
   * Identical to formula_mult(f, factorInt, null), since null also yields 'N'.
   */
  public String formula_mult(String f, int factorInt)
    throws Exception {

    String[] retVal =  { "" };
    int[] retLength =  { 0 };

    final char subtractiveChar = 'N';

    String factorIntStr = Integer.toString(factorInt);

    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_binary_formula_func(
            f, factorIntStr,
            5002,
            subtractiveChar,
            retVal, retLength)
          );
    return retVal[0];
  }


  //////// Formula parsing functions: //////////////////////////////////////////////////

  public int formula_element_count(String f, String element)
    throws Exception {

    // The count starts at 0 and is returned as the native call writes it for the given element
    // symbol.
    int[] retVal =  { 0 };

    proteax_errorcheck(
          ProteaxDesktopIntf.libPrtxDsk_formula_element_count(f, element, retVal)
          );
    return retVal[0];
  }
}
