/*
 * Checks that CryptUtil round-trips text both through Base64 ciphertext and through raw bytes, and
 * that decryptBase64 returns an empty input unchanged.
 */
package com.lorranix.android.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilTest {

    @Test
    public void base64RoundTripAndRawBytes() throws Exception {
        CryptUtil crypt = new CryptUtil("0123456789abcdef");
        String encrypted = crypt.encryptToBase64("guid=abc\nzip=12345");
        // The ciphertext must differ from the input, which catches an encrypt step that returns
        // its argument; the round trip alone would not catch that.
        assertNotEquals("guid=abc\nzip=12345", encrypted);
        assertEquals("guid=abc\nzip=12345", crypt.decryptBase64(encrypted));
        assertEquals("héllo", crypt.decryptToString(crypt.encryptToBytes("héllo")));
        // a value that is not Base64 ciphertext is handed back as it is
        assertEquals("", crypt.decryptBase64(""));
    }
}
