package com.lanritec.platform.securitycore.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.pub.context.CryptographicException;

import java.security.Security;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/** SEC-4: the hashing utilities. */
class EncryptionUtilsTest {

    @Test
    void digestsWithEachMethod() {
        // The default method returns hex, while the SHA methods return Base64 text.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionUtils.digestString("abc"));
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", EncryptionUtils.digestString("abc", EncryptionUtils.USE_SHA1));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", EncryptionUtils.digestString("abc", EncryptionUtils.USE_SHA256));
        // bcrypt salts each hash, so the result is checked with BCrypt.checkpw instead of being
        // compared to a fixed string.
        assertTrue(BCrypt.checkpw("abc", EncryptionUtils.digestString("abc", EncryptionUtils.USE_BCRYPT)));
        // A null input returns null even with an unknown method code, so the null check comes
        // before the method is looked up.
        assertNull(EncryptionUtils.digestString(null, 99));
    }

    @Test
    void unknownMethodCodeIsRefused() {
        // Method code 3 is expected to be refused, with a message that names the method as 'null'.
        CryptographicException e = assertThrows(CryptographicException.class, () -> EncryptionUtils.digestString("abc", 3));
        assertEquals("digestString(): Unknown hash method 'null'", e.getMessage());
    }

    @Test
    void formatsHexObfuscatesAndEncodesSpecs() {
        byte[] data = {(byte) 0xA7, 1, 2, 3, 4, 5, 6};
        String sep = System.lineSeparator();
        // Each byte is written as "(byte)0x" plus two lower-case hex digits and ", ". A line
        // separator follows every sixth byte, so these seven bytes form a line of six and a line
        // of one.
        assertEquals("(byte)0xa7, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, " + sep + "(byte)0x06, ",
                EncryptionUtils.toHex4Java(data));
        byte[] big = new byte[300];
        big[299] = 9;
        assertArrayEquals(big, EncryptionUtils.obfuscate(EncryptionUtils.obfuscate(big)));
        // With a provider, the NUL character and the provider name follow the keysize/algorithm
        // pair.
        assertEquals("128/AES\0BC", new String(Base64.getDecoder().decode(EncryptionUtils.makeEncodedSpec("BC", "AES", 128))));
    }

    @Test
    void registersBouncyCastleOnce() {
        EncryptionUtils.registerBouncyCastleProvider();
        int count = Security.getProviders().length;
        // A second registration must leave the provider count unchanged.
        EncryptionUtils.registerBouncyCastleProvider();
        assertEquals(count, Security.getProviders().length);
        assertNotNull(Security.getProvider("BC"));
        // The test ends with the "BC" provider removed from the JVM's Security list.
        EncryptionUtils.removeBouncyCastleProvider();
        assertNull(Security.getProvider("BC"));
    }
}
