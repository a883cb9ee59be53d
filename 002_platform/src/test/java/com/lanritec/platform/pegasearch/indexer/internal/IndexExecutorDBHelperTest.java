/*
 * Tests IndexExecutorDBHelper against the database of a Guice PlatformModule injector. Setup rolls
 * back any thread left in ThreadContainer, installs a new thread, and deletes the rows these tests
 * write: product records, Acme-Search class ancestry, Acme-Search and Data- class rules, and
 * search custom properties. One test lists and counts saved Data-Admin-Product instances. The
 * other builds a small hierarchy under Data- and checks which classes an index takes in, including
 * a class that has a dedicated index of its own.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import static com.lanritec.platform.pegasearch.SearchTestNode.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.ResultPageIterator;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FTS-10: the indexer's listing and counting of a class's instances, and the classes of an index. */
class IndexExecutorDBHelperTest {
    private PRThread thread;
    private IndexExecutorDBHelper helper;

    @BeforeEach
    void setUp() throws Exception {
        // Rolls back the previous test thread's open work so that its uncommitted saves do not
        // carry over.
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        Injector injector = Guice.createInjector(new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        // Makes the new thread the current one before any database work in setup or in the tests.
        ThreadContainer.set(thread);
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             Statement statement = connection.createStatement()) {
            // Sends all four DELETE statements, separated by semicolons, in one execute call. The
            // Data- rule is removed too because the ancestry test saves it again.
            statement.execute("DELETE FROM pr_data_admin_product; DELETE FROM pr_data_rule_classancestor WHERE pxleafclassname LIKE 'Acme-Search-%';"
                    + " DELETE FROM pr4_rule WHERE pyclassname LIKE 'Acme-Search-%' OR pyclassname = 'Data-';"
                    + " DELETE FROM pr_data WHERE pxobjclass = 'Data-CustomProperties-Search' AND pyclassname LIKE 'Acme-Search-%'");
        }
        helper = injector.getInstance(IndexExecutorDBHelper.class);
    }

    @Test
    void instancesOfAClassAreListedAndCounted() {
        // Saves three product records that differ only in version.
        for (String version : new String[] {"8.1", "8.2", "8.3"}) {
            save(thread, "Data-Admin-Product", "pxProductName", "Search", "pxProductVersion", version);
        }
        PegaIndexerImpl.InstanceType type = new PegaIndexerImpl.InstanceType("Data-Admin-Product", null);
        // Returns a packager whose iterator yields one row page for each instance of the class.
        ResultIteratorResultPackager packager = helper.getCandidatesForInternal(type, false, thread);
        List<String> versions = new ArrayList<>();
        for (ResultPageIterator rows = packager.getResultIter(); rows.hasNext(); ) {
            versions.add(rows.next().getString("pxProductVersion"));
        }
        // Order is not checked: the size and containsAll together show that each version appears
        // exactly once.
        assertEquals(3, versions.size());
        assertTrue(versions.containsAll(List.of("8.1", "8.2", "8.3")));
        // The estimated count agrees with the three listed instances.
        assertEquals(3L, helper.getEstimatedCount(type, "Data-", false, thread));
        // a class with no table is refused, not listed
        assertEquals(null, helper.getCandidatesForInternal(new PegaIndexerImpl.InstanceType("Nowhere", null), false, thread));
    }

    @Test
    void classesOfAnIndexFollowTheirAncestryAndDedicatedIndexes() {
        // Data- is the abstract root. The two concrete classes below derive from it.
        save(thread, "Rule-Obj-Class", "pyClassName", "Data-", "pyClassType", "Abstract");
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-Search-Order", "pyDerivesFrom", "Data-", "pyClassType", "Concrete");
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-Search-Item", "pyDerivesFrom", "Data-", "pyClassType", "Concrete");
        // Ancestry rows link each leaf class to Data-, one row per leaf.
        save(thread, "Data-Rule-ClassAncestor", "pxClassName", "Data-", "pxLeafClassName", "Acme-Search-Order");
        save(thread, "Data-Rule-ClassAncestor", "pxClassName", "Data-", "pxLeafClassName", "Acme-Search-Item");
        // Gives Acme-Search-Item its own index, named items.
        save(thread, "Data-CustomProperties-Search", "pyClassName", "Acme-Search-Item", "pyIndexName", "items");

        // Acme-Search-Order falls into the data index through its ancestry, and not into the rule
        // index.
        assertTrue(helper.isClassMappedToIndex("Acme-Search-Order", "data", thread));
        assertFalse(helper.isClassMappedToIndex("Acme-Search-Order", "rule", thread));
        // Acme-Search-Item belongs to items only, even though it derives from Data- as well.
        assertTrue(helper.isClassMappedToIndex("Acme-Search-Item", "items", thread));
        assertFalse(helper.isClassMappedToIndex("Acme-Search-Item", "data", thread));

        // The result page holds one pxResults page per class, each with pyClassName.
        ClipboardPage classes = helper.getClassesMappedToIndex("data", null, "DataClasses", thread);
        List<String> names = new ArrayList<>();
        // Clipboard lists are indexed from 1, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= classes.getProperty("pxResults").size(); i++) {
            names.add(classes.getProperty("pxResults").getPageValue(i).getString("pyClassName"));
        }
        // the class with a dedicated index is left to that index
        assertTrue(names.contains("Acme-Search-Order"));
        assertFalse(names.contains("Acme-Search-Item"));
    }
}
