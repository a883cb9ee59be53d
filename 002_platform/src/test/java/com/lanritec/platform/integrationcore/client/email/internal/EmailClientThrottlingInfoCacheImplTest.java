/*
 * Tests the email throttling cache handed out by a Guice injector built over PlatformModule, keyed
 * by record key. It covers add, get and remove; a smaller retry-after that is refused while an
 * equal one replaces the entry; and null info or a blank key being rejected. The field builds a
 * new injector for each test instance JUnit creates.
 */
package com.lanritec.platform.integrationcore.client.email.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottlingInfoCache;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;

import org.junit.jupiter.api.Test;

/** MAIL-1: the email client throttling cache as the injector hands it out. */
class EmailClientThrottlingInfoCacheImplTest {
    private final EmailClientThrottlingInfoCache cache = Guice.createInjector(new PlatformModule()).getInstance(EmailClientThrottlingInfoCache.class);

    @Test
    void addGetAndRemoveByRecordKey() {
        // 30 is the retry-after value kept with the key.
        EmailClientThrottlingInfo info = new EmailClientThrottlingInfo("DATA-EMAILACCOUNT NOTIFY", 30);
        assertTrue(cache.addThrottlingInfo(info));
        assertSame(info, cache.getThrottlingInfo("DATA-EMAILACCOUNT NOTIFY"));
        assertTrue(cache.removeThrottlingInfo("DATA-EMAILACCOUNT NOTIFY"));
        assertNull(cache.getThrottlingInfo("DATA-EMAILACCOUNT NOTIFY"));
    }

    @Test
    void smallerRetryAfterKeepsTheLargerOneAndEqualReplaces() {
        assertTrue(cache.addThrottlingInfo(new EmailClientThrottlingInfo("K", 60)));
        // 10 is below the stored 60, so the add returns false and 60 stays.
        assertFalse(cache.addThrottlingInfo(new EmailClientThrottlingInfo("K", 10)));
        assertEquals(60, cache.getThrottlingInfo("K").getRetryAfter());
        EmailClientThrottlingInfo same = new EmailClientThrottlingInfo("K", 60);
        // An equal retry-after of 60 is accepted and replaces the stored object, as assertSame
        // shows.
        assertTrue(cache.addThrottlingInfo(same));
        assertSame(same, cache.getThrottlingInfo("K"));
    }

    @Test
    void missingInfoOrBlankKeyIsRejected() {
        // Null info and a blank key are both refused, and the blank key finds nothing.
        assertFalse(cache.addThrottlingInfo(null));
        assertFalse(cache.addThrottlingInfo(new EmailClientThrottlingInfo(" ", 5)));
        assertNull(cache.getThrottlingInfo(" "));
    }
}
