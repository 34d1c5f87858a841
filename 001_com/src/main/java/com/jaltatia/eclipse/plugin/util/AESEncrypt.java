package com.jaltatia.eclipse.plugin.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption for history.xml and ceconf.properties: AES-128/CBC, key from the user
 * name's SHA-256, random IV prepended, Base64 text.
 */
public class AESEncrypt {

	private static SecretKeySpec key(String userName) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(String.valueOf(userName).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
	}

	public static String encrypt(String plain, String userName) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key(userName), new IvParameterSpec(iv));
		byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, 16 + enc.length);
		System.arraycopy(enc, 0, out, 16, enc.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decrypt(String enc, String userName) throws Exception {
		byte[] in = Base64.getDecoder().decode(enc);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key(userName), new IvParameterSpec(in, 0, 16));
		return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}
}
