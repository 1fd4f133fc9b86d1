/*
 * Opaque holder for a native function pointer stored as a long. getCPtr unwraps it and returns 0
 * for null; the constructor discards the ownership flag.
 */
package com.ixviria.proteax;

public class SWIGTYPE_p_f_p_q_const__char_p_q_const__char__int {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_q_const__char_p_q_const__char__int(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_q_const__char_p_q_const__char__int() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__char_p_q_const__char__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
