package com.jaltatia.eclipse.plugin.util;

import com.jaltatia.eclipse.plugin.model.TreeLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption for history.xml and ceconf.properties: AES-128/CBC, key from the SHA-256 of
 * a random secret and the user name, random IV prepended, Base64 text. The secret is made on first
 * use in aes.key beside history.xml (the plug-in's state location), readable by the user only.
 */
public class AESEncrypt {

	private static SecretKeySpec key(String userName) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(secret());
		byte[] d = md.digest(String.valueOf(userName).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
	}

	private static synchronized byte[] secret() throws Exception {
		File file = new File(TreeLoader.getStateLocation(), "aes.key");
		if (file.createNewFile()) {
			file.setReadable(false, false);
			file.setWritable(false, false);
			file.setReadable(true, true);
			file.setWritable(true, true);
			byte[] secret = new byte[32];
			new SecureRandom().nextBytes(secret);
			Files.write(file.toPath(), secret);
		}
		return Files.readAllBytes(file.toPath());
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
