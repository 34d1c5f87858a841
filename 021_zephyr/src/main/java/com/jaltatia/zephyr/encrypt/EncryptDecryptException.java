package com.jaltatia.zephyr.encrypt;

public class EncryptDecryptException extends RuntimeException {

  private static final long serialVersionUID = 8493768562881555152L;

  /**
   * Constructor.
   *
   * @param message the detail message.
   * @param t       the cause.
   */
  public EncryptDecryptException(final String message, final Throwable t) {
    super(message, t);
  }
}
