/*
 * Exposes native-defined return codes, the path limit and the environment variable name as Java
 * constants, each read once from ProteaxDesktopIntfJNI when this interface initializes.
 */
package com.ixviria.proteax;

public interface ProteaxDesktopIntfConstants {
  public final static int RETURN_CODE_ERROR = ProteaxDesktopIntfJNI.RETURN_CODE_ERROR_get();
  public final static int RETURN_CODE_SUCCESS = ProteaxDesktopIntfJNI.RETURN_CODE_SUCCESS_get();
  public final static int LIB_PRTXDSK_MAX_PATH = ProteaxDesktopIntfJNI.LIB_PRTXDSK_MAX_PATH_get();
  public final static String LIB_PRTXDSK_ENV_VAR = ProteaxDesktopIntfJNI.LIB_PRTXDSK_ENV_VAR_get();
}
