package com.jaltatia.asm.debug;

import javax.servlet.sip.SipServletMessage;

/**
 * A captured SIP message and where it was captured (both null when nothing was captured).
 */
public class CaptureResult {

  private final SipServletMessage message;
  private final Object source;

  public CaptureResult(SipServletMessage message, Object source) {
    this.message = message;
    this.source = source;
  }

  public SipServletMessage getMessage() {
    return message;
  }

  public Object getSource() {
    return source;
  }
}
