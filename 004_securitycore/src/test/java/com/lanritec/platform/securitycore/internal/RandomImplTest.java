/*
 * Checks the formats of SecurityCore's Random: uppercase hex and strings drawn from a given
 * character set.
 */
package com.lanritec.platform.securitycore.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.pegarules.pub.util.Random;
import com.lanritec.platform.securitycore.SecurityCore;

import org.junit.jupiter.api.Test;

/** SEC-2: the secure random of the security core. */
class RandomImplTest {

    @Test
    void givesHexAndStringsFromCharSet() {
        Random random = Guice.createInjector(new SecurityCoreModule()).getInstance(SecurityCore.class).getRandom();
        // Each random byte gives two hex digits, so 8 bytes yield 16 characters.
        assertTrue(random.getRandomHex(8).matches("[0-9A-F]{16}"));
        // All 40 characters must come from the given set.
        assertTrue(random.getRandomStringFromCharSet("xyz".toCharArray(), 40).matches("[xyz]{40}"));
    }
}
