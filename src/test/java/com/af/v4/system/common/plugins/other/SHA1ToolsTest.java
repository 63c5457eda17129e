/*
 * Checks the static SHA1Tools methods against the SHA-1 digest of "abc", held once as lowercase
 * hex and once as Base64 of the same 20 bytes. The checks run across the text, byte-array, salted,
 * verification and HMAC entry points. The tests share no state. The HMAC test uses the JDK's
 * HmacSHA1 Mac as its reference, and the last test fixes that empty or null input yields null
 * instead of a digest.
 */
package com.af.v4.system.common.plugins.other;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SHA1ToolsTest {

    private static final String ABC_HEX = "a9993e364706816aba3e25717850c26c9cd0d89d";
    private static final String ABC_BASE64 = "qZk+NkcGgWq6PiVxeFDCbJzQ2J0=";

    @Test
    void digestsOfText() {
        assertEquals(ABC_HEX, SHA1Tools.sha1("abc"));
        assertEquals(ABC_HEX, SHA1Tools.sha1Hex("abc"));
        assertEquals(ABC_BASE64, SHA1Tools.sha1Base64("abc"));
        assertArrayEquals(HexFormat.of().parseHex(ABC_HEX), SHA1Tools.sha1Bytes("abc"));
        // The salt is appended after the text before hashing, so "abc" with "salt" must equal the
        // plain digest of "abcsalt".
        assertEquals(SHA1Tools.sha1("abcsalt"), SHA1Tools.sha1WithSalt("abc", "salt"));
    }

    @Test
    void digestsOfBytes() {
        byte[] data = "abc".getBytes(StandardCharsets.UTF_8);
        assertEquals(ABC_HEX, SHA1Tools.sha1FromBytes(data));
        // hashFile takes raw bytes and yields the same lowercase hex as hashing the text.
        assertEquals(ABC_HEX, SHA1Tools.hashFile(data));
        assertEquals(ABC_BASE64, SHA1Tools.hashFileBase64(data));
    }

    @Test
    void verifyHexAndBase64() {
        assertTrue(SHA1Tools.verify("abc", ABC_HEX));
        assertFalse(SHA1Tools.verify("abd", ABC_HEX));
        assertTrue(SHA1Tools.verifyBase64("abc", ABC_BASE64));
        // verifyBase64 compares only against the Base64 form, so the hex digest of the same input
        // is rejected.
        assertFalse(SHA1Tools.verifyBase64("abc", ABC_HEX));
        // A null text gives false rather than an exception.
        assertFalse(SHA1Tools.verify(null, ABC_HEX));
    }

    @Test
    void hmacMatchesTheJdkForShortAndLongKeys() throws Exception {
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                SHA1Tools.sha1HMAC("The quick brown fox jumps over the lazy dog", "key"));
        // 80 bytes exceeds the 64-byte HMAC block of SHA-1, so the key must be hashed first; the
        // JDK Mac is the reference for that path.
        String longKey = "k".repeat(80);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(longKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(HexFormat.of().formatHex(mac.doFinal("data".getBytes(StandardCharsets.UTF_8))),
                SHA1Tools.sha1HMAC("data", longKey));
    }

    @Test
    void emptyInputGivesNull() {
        // An empty string counts as missing input, not as the digest of zero bytes.
        assertNull(SHA1Tools.sha1(""));
        assertNull(SHA1Tools.sha1Base64(null));
        assertNull(SHA1Tools.sha1Bytes(""));
        assertNull(SHA1Tools.sha1FromBytes(new byte[0]));
        assertNull(SHA1Tools.hashFileBase64(null));
        // A null salt nulls the whole result instead of hashing "abc" alone.
        assertNull(SHA1Tools.sha1WithSalt("abc", null));
        assertNull(SHA1Tools.sha1HMAC(null, "key"));
    }
}
