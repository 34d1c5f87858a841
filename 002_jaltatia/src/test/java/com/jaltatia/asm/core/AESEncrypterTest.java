/*
 * Round-trips a short text through AESEncrypter with a fresh key in each scheme and checks scheme
 * lookup by transformation text. The second test expects a null key and an unknown key size to be
 * refused.
 */
package com.jaltatia.asm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.asm.core.AESEncrypter.EncryptionScheme;
import org.junit.jupiter.api.Test;

/** AESEncrypter round trips. */
class AESEncrypterTest {

    @Test
    void roundTripsInEveryScheme() throws Exception {
        AESEncrypter aes = new AESEncrypter();
        for (EncryptionScheme s : EncryptionScheme.values()) {
            String key = aes.generateKey(s);
            String c1 = aes.encrypt("geheim", key, s);
            assertEquals("geheim", aes.decrypt(c1, key, s));
            // ECB uses no IV, so the same text and key give the same ciphertext; only the other
            // schemes must differ between runs.
            if (s != EncryptionScheme.ECB_128) {
                assertNotEquals(c1, aes.encrypt("geheim", key, s)); // fresh IV each time
            }
        }
        // create maps a transformation string to its scheme.
        assertEquals(EncryptionScheme.CBC_256, EncryptionScheme.create("AES-256/CBC/PKCS5Padding"));
    }

    @Test
    void missingKeyOrUnknownSchemeIsRefused() throws Exception {
        AESEncrypter aes = new AESEncrypter();
        String c = aes.encrypt("geheim", aes.generateKey(EncryptionScheme.CBC_128), EncryptionScheme.CBC_128);
        // Both refusals are IllegalArgumentException: a null key on decrypt and a 512-bit scheme
        // name.
        assertThrows(IllegalArgumentException.class, () -> aes.decrypt(c, null, EncryptionScheme.CBC_128));
        assertThrows(IllegalArgumentException.class, () -> EncryptionScheme.create("AES-512/CBC"));
    }
}
