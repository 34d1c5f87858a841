package com.jaltatia.asm.debug;

/**
 * The <code>CaptureCallback<code> is used in returning
 * asynchronously captured message(s).
 * 
 */
public interface CaptureCallback {

  /**
   * Receives each captured message; a persistent capture calls it once per match.
   */
  void messageCaptured(CaptureResult msg);
}
