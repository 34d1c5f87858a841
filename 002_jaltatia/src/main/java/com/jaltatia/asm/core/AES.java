package com.jaltatia.asm.core;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

/**
 * Decrypts the strings the code keeps hidden (default store credentials). The key is not part of
 * this project, so nothing is decrypted: every call fails and callers log and go on without the
 * value; credentials have to be passed explicitly.
 */
public class AES {

    public String decrypt(String encrypted) throws InvalidKeyException, NoSuchAlgorithmException,
        NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
        InvalidAlgorithmParameterException, IOException, DecoderException {
        throw new InvalidKeyException("no key available: pass credentials explicitly");
    }
}
