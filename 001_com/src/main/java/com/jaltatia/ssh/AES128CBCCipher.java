package com.jaltatia.ssh;

import com.jaltatia.eclipse.plugin.Activator;
import com.sshtools.ssh.components.SshCipher;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.runtime.IStatus;

/**
 * AES 128 CBC cipher - custom implementation.
 */
public class AES128CBCCipher extends SshCipher {
    public AES128CBCCipher(String algorithm) {
        super(algorithm);
    }

    /**
     * Null until init runs, so getBlockSize and transform must only be called after init.
     */
    private Cipher cipher = null;
    private static final int KEYSIZE = 16;

    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    /**
     * Initialise the cipher mode with a key and IV.
     * 
     * @param mode 0 to encrypt, otherwise decrypt
     * @param iv the initialisation vector
     * @param keydata the key material, of which the first 16 bytes are used
     * @throws IOException
     */
    public void init(int mode, byte[] iv, byte[] keydata) throws IOException {
        try {

            // Only the first 16 bytes of keydata form the key. Shorter key material throws here
            // and is rethrown below as an IOException.
            byte[] actualKey = new byte[KEYSIZE];
            System.arraycopy(keydata, 0, actualKey, 0, actualKey.length);
            SecretKeySpec keySpec = new SecretKeySpec(actualKey, "AES");
            // A new Cipher is created on every init, so earlier chaining state is dropped. With
            // NoPadding, inputs must be whole 16-byte blocks.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // Only the first block (16 bytes) of iv is used.
            IvParameterSpec ivSpec = new IvParameterSpec(iv, 0,
                    cipher.getBlockSize());

            cipher.init(mode == SshCipher.ENCRYPT_MODE ? javax.crypto.Cipher.ENCRYPT_MODE
                    : javax.crypto.Cipher.DECRYPT_MODE, keySpec, ivSpec);
        } catch (Exception e) {
            Activator.log(IStatus.ERROR, IStatus.OK, "Error initializing cipher ", e);
            throw new IOException("Error initializing cipher : " + e.getMessage());
        }
    }

    /**
     * Encrypt or decrypt data.
     * 
     * @param src the input data
     * @param start the offset in the input data
     * @param dest the output buffer
     * @param offset the offset in the output buffer
     * @param len the number of bytes to transform
     * @throws IOException
     */
    public void transform(byte[] src, int start, byte[] dest, int offset, int len)
            throws IOException {
        try {
            // Chaining state carries over between calls, so blocks must be passed in stream order.
            cipher.update(src, start, len, dest, offset);
        } catch (ShortBufferException e) {
            Activator.log(IStatus.ERROR, IStatus.OK, "Error transforming the cipher ", e);
            throw new IOException("Error transforming the cipher : " + e.getMessage());
        }
    }


}
