/*
 * Tests IndexHelper, built from an injector with the security core and platform modules. The tests
 * cover the index that classes under Rule-, Work- and Data- map to, the search auth header taken
 * from a JWT, the text report of property conflicts, and the size and clearing of a message queue.
 * Setup rolls back any leftover thread, installs a new one, and deletes the rows the tests save.
 * Those are the Acme-Idx class and property rules, the three base class rules, the AcmeIdxQueue
 * messages and the search custom properties.
 */
package com.lanritec.platform.pegasearch.internal;

import static com.lanritec.platform.pegasearch.SearchTestNode.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.securitycore.internal.HardCodedJWTFetcher;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FTS-7: the index of a class, through the node's injector; the conflicts as text (FTS-6). */
class IndexHelperTest {
    private Injector injector;
    private PRThread thread;
    private IndexHelper helper;

    @BeforeEach
    void setUp() throws Exception {
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        // The security core module is installed because the auth header test gets its token
        // through HardCodedJWTFetcher.
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             Statement statement = connection.createStatement()) {
            // The pattern Acme-Idx% also matches the Acme-IdxC- classes saved by the conflict
            // test, so one clause clears both.
            statement.execute("DELETE FROM pr4_rule WHERE pyclassname LIKE 'Acme-Idx%' OR pyclassname IN ('Rule-', 'Work-', 'Data-');"
                    + " DELETE FROM pr_sys_queue_messages WHERE pyqueuename = 'AcmeIdxQueue';"
                    + " DELETE FROM pr_data WHERE pxobjclass = 'Data-CustomProperties-Search' AND pyclassname LIKE 'Acme-Idx%'");
        }
        helper = injector.getInstance(IndexHelper.class);
    }

    @Test
    void indexOfRuleWorkAndDataClasses() throws Exception {
        // Saves the three abstract bases first, so that the concrete classes below can derive from
        // them.
        for (String base : new String[] {"Rule-", "Work-", "Data-"}) {
            save(thread, "Rule-Obj-Class", "pyClassName", base, "pyClassType", "Abstract");
        }
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-Idx-Rule", "pyDerivesFrom", "Rule-", "pyClassType", "Concrete");
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-Idx-Work", "pyDerivesFrom", "Work-", "pyClassType", "Concrete");
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-Idx-Order", "pyDerivesFrom", "Data-", "pyClassType", "Concrete");
        // Gives Acme-Idx-Order a dedicated index named acmeorder.
        save(thread, "Data-CustomProperties-Search", "pyClassName", "Acme-Idx-Order", "pyDedicatedIndex", "true", "pyIndexName", "acmeorder");

        assertEquals(IndexType.RULE, helper.getIndexType("Acme-Idx-Rule"));
        assertEquals(IndexType.WORK, helper.getIndexType("Acme-Idx-Work"));
        // The dedicated index does not change the type: Acme-Idx-Order is still DATA through
        // Data-.
        assertEquals(IndexType.DATA, helper.getIndexType("Acme-Idx-Order"));
        // A class that was never saved has no details and returns null.
        assertNull(helper.getIndexDetails("Acme-Idx-Nowhere"));
        IndexDetails work = helper.getIndexDetails("Acme-Idx-Work");
        // Joins type, name and dedicated flag into one string, so a failure shows all three values
        // at once. For a work class that is work/work/false.
        assertEquals("work/work/false", work.getIndexType().asString() + "/" + work.getIndexName() + "/" + work.isDedicatedIndex());
        IndexDetails rule = helper.getIndexDetails("Acme-Idx-Rule");
        assertEquals("rule/rule/false", rule.getIndexType().asString() + "/" + rule.getIndexName() + "/" + rule.isDedicatedIndex());
        IndexDetails data = helper.getIndexDetails("Acme-Idx-Order");
        // Only the dedicated class has an index name that differs from its type:
        // data/acmeorder/true.
        assertEquals("data/acmeorder/true", data.getIndexType().asString() + "/" + data.getIndexName() + "/" + data.isDedicatedIndex());

        assertTrue(helper.isClassMappedToIndex("Acme-Idx-Work", "work"));
        assertFalse(helper.isClassMappedToIndex("Acme-Idx-Work", "rule"));
        // a class with a dedicated index is in that one only
        assertTrue(helper.isClassMappedToIndex("Acme-Idx-Order", "acmeorder"));
        assertFalse(helper.isClassMappedToIndex("Acme-Idx-Order", "data"));
    }

    @Test
    void authHeaderCarriesTheServiceJwt() throws Exception {
        // Builds an HS256 token with a prefix claim that expires one hour (3,600,000 ms) from now.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().claim("prefix", "tenant-a/")
                .expirationTime(new Date(System.currentTimeMillis() + 3_600_000L)).build());
        jwt.sign(new MACSigner("0123456789abcdef0123456789abcdef"));
        // The system property gives HardCodedJWTFetcher this token to return.
        System.setProperty(HardCodedJWTFetcher.HARD_CODED_JWT_FOR_TESTING, jwt.serialize());
        try {
            // The header is the serialized token exactly, with no scheme put in front.
            assertEquals(jwt.serialize(), helper.getSearchAuthHeader());
        } finally {
            // Clears the property in finally, so it cannot reach later tests even when the
            // assertion fails.
            System.clearProperty(HardCodedJWTFetcher.HARD_CODED_JWT_FOR_TESTING);
        }
    }

    @Test
    void conflictsAreListedAsText() {
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-IdxC-", "pyClassType", "Abstract");
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-IdxC-A", "pyDerivesFrom", "Acme-IdxC-", "pyClassType", "Concrete");
        // With no properties defined yet, the report is null rather than an empty string.
        assertNull(helper.getConflictingPropertiesInfo("Acme-IdxC-"));
        save(thread, "Rule-Obj-Property", "pyClassName", "Acme-IdxC-", "pyPropertyName", "Amount", "pyPropertyMode", "String", "pyStringType", "Text", "pyPageClass", "");
        // Amount is now Text on the root and Integer on the child, which is a conflict.
        save(thread, "Rule-Obj-Property", "pyClassName", "Acme-IdxC-A", "pyPropertyName", "Amount", "pyPropertyMode", "String", "pyStringType", "Integer", "pyPageClass", "");
        // The report has a header line, then one line per property listing each class with its
        // type in brackets. Each line ends with a space and a newline.
        assertEquals("Conflicting type definitions found for one or more properties: \nProperty name Amount has one or more conflicting"
                + " type definitions in : Acme-IdxC- (Text), Acme-IdxC-A (Integer) \n", helper.getConflictingPropertiesInfo("Acme-IdxC-"));
    }

    @Test
    void queueSizeCountsTheQueuedMessagesUntilCleared() throws Exception {
        // Saves two messages in AcmeIdxQueue.
        for (String id : new String[] {"acme-idx-1", "acme-idx-2"}) {
            save(thread, "System-Message-QueueProcessor", "pzMessageID", id, "pyQueueName", "AcmeIdxQueue");
        }
        assertEquals(2L, helper.getQueueSize(thread.getPublicAPI(), "AcmeIdxQueue"));
        // clearMessages reports success, and the queue size then reads 0.
        assertTrue(helper.clearMessages(thread.getPublicAPI(), "AcmeIdxQueue"));
        assertEquals(0L, helper.getQueueSize(thread.getPublicAPI(), "AcmeIdxQueue"));
    }
}
