/*
 * Holds an opaque native pointer; getCPtr returns 0 for a null object or one built without a
 * pointer.
 */
package edu.cmu.pocketsphinx;

public class SWIGTYPE_p_LogMath {
  private long swigCPtr;

  protected SWIGTYPE_p_LogMath(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_LogMath() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_LogMath obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
