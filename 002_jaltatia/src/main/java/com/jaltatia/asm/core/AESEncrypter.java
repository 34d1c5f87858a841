package com.jaltatia.asm.core;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypter
{
	   /** Size in bytes of initialization vectors for CBC ciphers */
    private final int CBC_IV_LENGTH = 16;

    /** The cryptographically secure random number generator for IVs */
    private final SecureRandom rng;
	
	public AESEncrypter() {
        rng = new SecureRandom();
	}

	/**
	 * Supported Encryptions
	 *
	 */
	public enum EncryptionScheme {
	    ECB_128("AES/ECB/PKCS5Padding", "AES-128/ECB/PKCS5Padding", 128),
	    CBC_128("AES/CBC/PKCS5Padding", "AES-128/CBC/PKCS5Padding", 128),
	    CBC_256("AES/CBC/PKCS5Padding", "AES-256/CBC/PKCS5Padding", 256);
	
	    private final String nameWithKeyLength;
	    private final String name;
	    private final int keyLength;
	
	    private EncryptionScheme(String name, String nameWithKeyLength, int keyLength) {
	        this.name = name;
	        this.nameWithKeyLength = nameWithKeyLength;
	        this.keyLength = keyLength;
	    }
	
	    public String getNameWithKeyLength() {
	        return nameWithKeyLength;
	    }
	
	    public String getName() {
	        return name;
	    }
	
	    public int getKeyLength() {
	        return keyLength;
	    }
	
	    /**
	     * get encryption based on <encryptionScheme>-<keyLengthInBits>
	     * encryptionScheme format is <encryptionScheme>-<keyLengthInBits>, ex:
	     * ECB_128 has nameWithKeyLength "AES-128/ECB/PKCS5Padding" CBC_256 has
	     * nameWithKeyLength "AES-256/CBC/PKCS5Padding"
	     *
	     * @param encryptionScheme
	     * @return
	     * @throws IllegalArgumentException
	     */
	    public static EncryptionScheme create(String encryptionScheme)
	            throws IllegalArgumentException {
	        return Arrays.stream(EncryptionScheme.values())
	                .filter(es -> es.nameWithKeyLength.equals(encryptionScheme))
	                .findFirst()
	                .orElseThrow(() -> new IllegalArgumentException(
	                        "Invalid encryption scheme " + encryptionScheme));
	    }

        /**
         * get encryption based on <encryptionScheme>-<keyLengthInBits>
         * encryptionScheme format is <encryptionScheme>-<keyLengthInBits>, ex: ECB_128 has
         * nameWithKeyLength: "AES-128/ECB/PKCS5Padding"
         * CBC_256 has nameWithKeyLength: "AES-256/CBC/PKCS5Padding"
         * @param encryptionScheme
         * @return
         * @throws IllegalArgumentException
         */
        public static String getEncryptionWithNameAndKeyLength(String encryptionScheme) throws IllegalArgumentException{
            return create(encryptionScheme).getNameWithKeyLength();
        }
	}

    /**
     * Gets a string representation of the supplied {@link EncryptionScheme}
     *
     * @param encryptionScheme
     * @return {@link EncryptionScheme} string representation
     */
    public String getEncryptionSchemeWithKeyLength(EncryptionScheme encryptionScheme) {
        return encryptionScheme.getNameWithKeyLength();
    }

    /**
	 * This method creates a random AES key with the key length of the specified encryption scheme.
	 *
	 * @param encryptionScheme
     * @return base64 encoded key
     * @throws GeneralSecurityException
	 */
	public String generateKey (EncryptionScheme encryptionScheme)
	                           throws GeneralSecurityException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(encryptionScheme.getKeyLength());
		SecretKey encryptionKey = keyGenerator.generateKey();

		return Base64.getEncoder().encodeToString(encryptionKey.getEncoded());
	}

	/**
	 * Encrypts the string with the mode given by the encryption scheme
	 * and returns the encrypted bytes as a base64 string.
	 * @param strToEncrypt
	 * @param textEncodedKey
	 * @param encryptionScheme
	 * @return
	 * @throws GeneralSecurityException
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	public String encrypt (String strToEncrypt, String textEncodedKey,
	                       EncryptionScheme encryptionScheme)
	                       throws IllegalArgumentException, GeneralSecurityException,
	                               UnsupportedEncodingException {
        if (encryptionScheme == EncryptionScheme.CBC_128 || encryptionScheme == EncryptionScheme.CBC_256) {
            return encryptUsingCBC(strToEncrypt, textEncodedKey, encryptionScheme.getName());
        } else if (encryptionScheme == EncryptionScheme.ECB_128) {
            return encryptUsingECB(strToEncrypt, textEncodedKey, encryptionScheme.getName());
        } else {
            throw new IllegalArgumentException("Invalid encryption scheme "+encryptionScheme);
        }

	}

    /**
     * Decrypts the base64 string with the mode given by the encryption scheme
     * and returns the decrypted string.
     * @param strToDecrypt
     * @param textEncodedKey
     * @param encryptionScheme
     * @return
     * @throws GeneralSecurityException
     * @throws IllegalArgumentException
     */
    public String decrypt(String strToDecrypt, String textEncodedKey,
                          EncryptionScheme encryptionScheme)
                                  throws IllegalArgumentException, GeneralSecurityException{
        if (encryptionScheme == EncryptionScheme.CBC_128 || encryptionScheme == EncryptionScheme.CBC_256) {
            return decryptUsingCBC(strToDecrypt, textEncodedKey, encryptionScheme.getName());
        } else if (encryptionScheme == EncryptionScheme.ECB_128) {
            return decryptUsingECB(strToDecrypt, textEncodedKey, encryptionScheme.getName());
        } else {
            throw new IllegalArgumentException("Invalid encryption scheme "+encryptionScheme);
        }
    }

	/**
	 * This method does the following:
	 * 1. Validate the input data
	 * 2. Present the symmetric key in a method that JCE can work with via @param textEncodedKey
	 * 3. Encrypt the string via the cipher transformation @param encryptionName
	 * 4. Encoding the encrypted bytes as a base64 string for storage
	 * @param strToEncrypt
	 * @param textEncodedKey
	 * @param encryptionName
	 * @return
	 * @throws GeneralSecurityException
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	private String encryptUsingECB (String strToEncrypt, String textEncodedKey,
	                                String encryptionName)
	                                throws IllegalArgumentException, GeneralSecurityException,
	                                        UnsupportedEncodingException {

		if (strToEncrypt == null) {
			throw new IllegalArgumentException("String to encrypt is empty");
		}

		byte[] decodedKey = Base64.getDecoder().decode(textEncodedKey);
		SecretKey encryptionKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

		Cipher cipher = Cipher.getInstance(encryptionName);
		cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);

		return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));
	}

	/**
	 * This method does the following:
	 * 1. Validate the input data
	 * 2. Present the symmetric key in a method that JCE can work with via @param textEncodedKey
     * 3. Generate a IV for the CBC mode
	 * 4. Encrypt the string via the cipher transformation @param encryptionName
     * 5. Concatenate the IV and encrypted text: iv + ciphertext
	 * 6. Encoding the encrypted bytes as a base64 string for storage
	 * @param strToEncrypt
	 * @param textEncodedKey
	 * @param encryptionName
	 * @return
	 * @throws GeneralSecurityException
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	private String encryptUsingCBC(String strToEncrypt, String textEncodedKey,
                                   String encryptionName)
                                   throws IllegalArgumentException, GeneralSecurityException,
                                           UnsupportedEncodingException {

        if (strToEncrypt == null) {
            throw new IllegalArgumentException("String to encrypt is empty");
        }

        byte[] decodedKey = Base64.getDecoder().decode(textEncodedKey);
        SecretKey encryptionKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

        byte[] iv = new byte[CBC_IV_LENGTH];
        rng.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(encryptionName);
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));

        byte[] cipherTxt = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));

        byte[] msg = new byte[cipherTxt.length+CBC_IV_LENGTH];	// room for IV + ciphertext

        System.arraycopy(iv, 0, msg, 0, CBC_IV_LENGTH);
        System.arraycopy(cipherTxt, 0, msg, CBC_IV_LENGTH, cipherTxt.length);

        return Base64.getEncoder().encodeToString(msg);
    }

    /**
     * This method does the following:
     * 1. Validate the input data
     * 2. Present the symmetric key in a method that JCE can work with via @param textEncodedKey
     * 3. Decrypt the string via the cipher transformation @param encryptionName
     * 4. Provide the decrypted string
     * @param strToDecrypt
     * @param textEncodedKey
     * @param encryptionName
     * @return
     * @throws GeneralSecurityException
     * @throws IllegalArgumentException
     */
    private String decryptUsingECB(String strToDecrypt, String textEncodedKey,
                                   String encryptionName)
                                   throws IllegalArgumentException,
                                           GeneralSecurityException {

        if (strToDecrypt == null || textEncodedKey == null) {
            throw new IllegalArgumentException("String to decrypt or the decryption key is empty");
        }

        byte[] decodedKey = Base64.getDecoder().decode(textEncodedKey);
        SecretKey encryptionKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

        Cipher cipher = Cipher.getInstance(encryptionName);
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey);

        return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)), StandardCharsets.UTF_8);
        }

    /**
     * This method does the following:
     * 1. Validate the input data
     * 2. Present the symmetric key in a method that JCE can work with via @param textEncodedKey
     * 3. Get the IV and cipher text
     * 4. Decrypt the string via the cipher transformation @param encryptionName
     * 5. Returns the decrypted plaintext
     * @param strToDecrypt
     * @param textEncodedKey
     * @param encryptionName
     * @return
     * @throws GeneralSecurityException
     * @throws IllegalArgumentException
     */
    private String decryptUsingCBC(String strToDecrypt, String textEncodedKey,
                                   String encryptionName)
            throws IllegalArgumentException,
            GeneralSecurityException {

        if (strToDecrypt == null || textEncodedKey == null) {
            throw new IllegalArgumentException("String to decrypt or the decryption key is empty");
        }

        byte[] decodedKey = Base64.getDecoder().decode(textEncodedKey);
        SecretKey encryptionKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

        byte[] cipherTxt = Base64.getDecoder().decode(strToDecrypt);

        Cipher cipher = Cipher.getInstance(encryptionName);
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(cipherTxt, 0, CBC_IV_LENGTH));

        return new String(cipher.doFinal(cipherTxt, CBC_IV_LENGTH, cipherTxt.length - CBC_IV_LENGTH), StandardCharsets.UTF_8);
    }
}
