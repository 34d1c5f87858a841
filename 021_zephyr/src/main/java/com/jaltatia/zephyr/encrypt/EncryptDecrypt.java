package com.jaltatia.zephyr.encrypt;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is used for encrypting/decrypting strings with AES.
 *
 */
public final class EncryptDecrypt {

  private static final String ALGORITHM = "AES";

  private static final String SHA = "SHA";

  private EncryptDecrypt() {
    // to avoid creating object for the class.
  }

  /**
   * Encrypts a string with the given key.
   *
   * @param valueToEnc the value to be encrypted.
   * @param keyValue   the key to be used for encryption.
   * @return the encrypted string.
   * @throws EncryptDecryptException if the encryption fails.
   */
  public static String encrypt(final String valueToEnc, final String keyValue) throws EncryptDecryptException {
    try {
      final Cipher cipher = Cipher.getInstance(ALGORITHM);
      cipher.init(Cipher.ENCRYPT_MODE, generateKey(keyValue));
      String valToEnc = valueToEnc;
      if (valToEnc == null) {
        valToEnc = "";
      }
      final byte[] encValue = cipher.doFinal(valToEnc.getBytes(Charsets.UTF_8));
      return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(encValue);
    } catch (final Exception e) {
      throw new EncryptDecryptException("Unable to encrypt", e);
    }
  }

  /**
   * Decrypts a string with the provided key.
   *
   * @param encryptedValue the value to be decrypted.
   * @param keyValue       the key to be used for decryption.
   * @return the decrypted value of the string.
   * @throws EncryptDecryptException if the decryption fails.
   */
  public static String decrypt(final String encryptedValue, final String keyValue) throws EncryptDecryptException {
    try {
      final Cipher cipher = Cipher.getInstance(ALGORITHM);
      cipher.init(Cipher.DECRYPT_MODE, generateKey(keyValue));
      final byte[] decodedValue = Base64.getMimeDecoder().decode(encryptedValue);
      return new String(cipher.doFinal(decodedValue), Charsets.UTF_8);
    } catch (final Exception e) {
      throw new EncryptDecryptException("Unable to decrypt", e);
    }
  }

  private static Key generateKey(final String keyValue) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    final MessageDigest md = MessageDigest.getInstance(SHA);
    md.update(keyValue.getBytes(Charsets.UTF_8));
    final String hash = Base64.getEncoder().encodeToString(md.digest());
    // 16 bytes for AES in Java.
    final String truncatedHash = hash.substring(0, 16);
    return new SecretKeySpec(truncatedHash.getBytes(), ALGORITHM);
  }
}
