/*
 * Holds a raw native decoder address as an opaque Java handle.
 */
package edu.cmu.pocketsphinx;

public class SWIGTYPE_p_ps_decoder_t {
  private long swigCPtr;

  protected SWIGTYPE_p_ps_decoder_t() {
    this.swigCPtr = 0;
  }

  protected SWIGTYPE_p_ps_decoder_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_ps_decoder_t obj) {
    // A null handle maps to address zero, the same value the no-argument constructor stores.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
