/*
 * Exercises the Encryption object that SecurityCore hands out for the default config: reversible
 * encryption, refusal to decrypt hashes or altered text, upgrading password hashes, and key
 * wrapping.
 */
package com.lanritec.platform.securitycore.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.pegarules.pub.context.CryptographicException;
import com.lanritec.pegarules.pub.crypto.IPasswordResult;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;

import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** SEC-3: encryption through SecurityCore.getEncryption as the node's injector builds it. */
class EncryptionTest {
    /**
     * JUnit creates a new instance for each test, so each test builds its own injector and
     * SecurityCore.
     */
    private final SecurityCore core = Guice.createInjector(new SecurityCoreModule()).getInstance(SecurityCore.class);
    private final Encryption encryption = core.getEncryption(EncryptionConfig.getDefaultConfig());

    @Test
    void decryptsWhatEncryptMade() {
        // A null algorithm selects reversible encryption rather than a one-way hash.
        String sealed = encryption.encrypt(null, "s3cret");
        assertNotEquals("s3cret", sealed);
        // A second Encryption obtained for the same config must decrypt the text, so decryption
        // cannot depend on the instance that encrypted it.
        assertEquals("s3cret", core.getEncryption(EncryptionConfig.getDefaultConfig()).decrypt(sealed));
    }

    @Test
    void refusesToDecryptHashesAndTamperedText() {
        assertThrows(CryptographicException.class, () -> encryption.decrypt(encryption.encrypt(HashingAlgorithm.SHA256, "x")));
        // substring(5) drops the five-character "{enc}" prefix, leaving the Base64 payload.
        byte[] sealed = Base64.getDecoder().decode(encryption.encrypt(null, "s3cret").substring(5));
        // Flips the lowest bit of the last byte. decrypt must notice this and throw, rather than
        // return altered text.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(CryptographicException.class, () -> encryption.decrypt("{enc}" + Base64.getEncoder().encodeToString(sealed)));
    }

    @Test
    void upgradesOldHashOnMatchingPassword() {
        String old = encryption.encrypt(HashingAlgorithm.MD5, "pw");
        // The true flag allows an upgrade when the password matches.
        IPasswordResult result = encryption.samePasswordAndUpgradeIfRequired("pw", old, true);
        assertTrue(result.isSamePassword());
        // The upgrade is tagged {BCRYPT} and is a bcrypt hash of type $2a$ with cost 12.
        assertTrue(result.getUpgradedPassword().startsWith("{BCRYPT}$2a$12$"));
        // A password that is already stored as BCRYPT needs no upgrade, so the result holds none.
        IPasswordResult again = encryption.samePasswordAndUpgradeIfRequired("pw", result.getUpgradedPassword(), true);
        assertTrue(again.isSamePassword());
        assertNull(again.getUpgradedPassword());
        // A wrong password matches nothing and is never upgraded.
        IPasswordResult wrong = encryption.samePasswordAndUpgradeIfRequired("other", old, true);
        assertFalse(wrong.isSamePassword());
        assertNull(wrong.getUpgradedPassword());
        // With the flag false, even a matching password returns no upgrade.
        assertNull(encryption.samePasswordAndUpgradeIfRequired("pw", old, false).getUpgradedPassword());
    }

    @Test
    void cipherWrapsAndUnwrapsKeys() {
        // The full name is needed because javax.crypto.Cipher is also imported.
        com.lanritec.platform.securitycore.encryption.Cipher cipher = encryption.getCipher();
        Key key = new SecretKeySpec(new byte[16], "AES");
        // The unwrapped key must carry the same encoded bytes as the key that was wrapped.
        assertArrayEquals(key.getEncoded(), cipher.unwrap(cipher.wrap(key), "AES", Cipher.SECRET_KEY).getEncoded());
        // Without a provider, the spec is the Base64 of keysize "/" algorithm, here "128/AES".
        assertEquals(Base64.getEncoder().encodeToString("128/AES".getBytes()), cipher.makeEncodedSpec("AES", 128));
    }
}
