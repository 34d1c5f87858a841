package com.jaltatia.zephyr.hadb.crypt;

import com.jaltatia.zephyr.encrypt.EncryptDecrypt;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Performs the encode and decode operations of certain string type.
 *
 */
public final class HadbHelper {

  private static final String CDB_KEY = "<CDB_ENCRYPTION_KEY>";

  private HadbHelper() {
    // Do nothing.
  }

  /**
   * @param secret the value to encode.
   * @return encoded string.
   * @throws NoSuchPaddingException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   */
  public static String encode(final String secret) throws NoSuchPaddingException,
      NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    return EncryptDecrypt.encrypt(secret, CDB_KEY);
  }

  /**
   * @param secret the value to decode.
   * @return decoded string.
   * @throws NoSuchPaddingException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   */
  public static String decode(final String secret) throws NoSuchPaddingException,
      NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    return EncryptDecrypt.decrypt(secret, CDB_KEY);
  }

}
