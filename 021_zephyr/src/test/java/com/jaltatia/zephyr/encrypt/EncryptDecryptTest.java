/*
 * Pins the encrypted form to lines broken at 76 characters, checks that decrypt accepts LF or CRLF
 * breaks, and checks that a different key fails with EncryptDecryptException.
 */
package com.jaltatia.zephyr.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncryptDecryptTest {
    /**
     * Long enough that the cipher text needs more than one line.
     */
    private static final String LONG = "a value long enough that its cipher text runs past one 76 character line";

    @Test
    void roundTripKeepsTheOldLineBrokenForm() throws Exception {
        String enc = EncryptDecrypt.encrypt(LONG, "key");
        assertTrue(enc.contains("\n"));
        assertEquals(76, enc.indexOf('\n'));
        assertEquals(LONG, EncryptDecrypt.decrypt(enc, "key"));
        assertEquals(LONG, EncryptDecrypt.decrypt(enc.replace("\n", "\r\n"), "key"));
        assertThrows(EncryptDecryptException.class, () -> EncryptDecrypt.decrypt(enc, "other key"));
    }
}
