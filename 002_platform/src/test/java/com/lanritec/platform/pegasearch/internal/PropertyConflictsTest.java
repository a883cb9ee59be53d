/*
 * Tests the detection of property type conflicts. Setup clears the Acme-Conf- rules, the conflicts
 * queue and the search custom properties. It then builds an abstract Acme-Conf- class with
 * children A and B and four String properties: Amount as Text on the root and as Integer on A, and
 * Label as Text on A and as Identifier on B. One test asks IndexAdminHelper for the conflicts
 * under the root. The other queues an item for the conflicts handler, runs CheckConflicts, and
 * reads the search settings record that it updates.
 */
package com.lanritec.platform.pegasearch.internal;

import static com.lanritec.platform.pegasearch.SearchTestNode.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Multimap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.search.nextgen.ConflictingPropertyInfo;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.search.external.CheckConflicts;
import com.lanritec.platform.PlatformModule;
import com.lanritec.stubs.engine.EngineDatabase;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FTS-6: property definitions of one name with different types in related classes, and the conflicts agent. */
class PropertyConflictsTest {
    private Injector injector;
    private PRThread thread;

    @BeforeEach
    void setUp() throws Exception {
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             Statement statement = connection.createStatement()) {
            // Empties the conflicts queue, so the agent test sees only the item it saves.
            statement.execute("DELETE FROM pr4_rule WHERE pyclassname LIKE 'Acme-Conf-%'; DELETE FROM pr_sys_queue_ftsconflicts;"
                    + " DELETE FROM pr_data WHERE pxobjclass = 'Data-CustomProperties-Search' AND pyclassname LIKE 'Acme-Conf-%'");
        }
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-Conf-", "pyClassType", "Abstract");
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-Conf-A", "pyDerivesFrom", "Acme-Conf-", "pyClassType", "Concrete");
        save(thread, "Rule-Obj-Class", "pyClassName", "Acme-Conf-B", "pyDerivesFrom", "Acme-Conf-", "pyClassType", "Concrete");
        property("Acme-Conf-", "Amount", "Text");
        property("Acme-Conf-A", "Amount", "Integer");
        property("Acme-Conf-A", "Label", "Text");
        property("Acme-Conf-B", "Label", "Identifier");
    }

    /**
     * Saves a String property of the given type on a class, with an empty page class.
     */
    private void property(String aClassName, String aName, String aType) {
        save(thread, "Rule-Obj-Property", "pyClassName", aClassName, "pyPropertyName", aName, "pyPropertyMode", "String", "pyStringType", aType,
                "pyPageClass", "");
    }

    @Test
    void propertiesOfOneNameWithDifferentTypesConflict() {
        // The multimap is keyed by property name and holds one entry per conflicting definition.
        Multimap<String, ConflictingPropertyInfo> conflicts = injector.getInstance(IndexAdminHelper.class).getListOfConflictingPropertiesInSystem("Acme-Conf-");
        // Text and Identifier both map to text: no conflict for Label
        assertEquals(List.of("Amount"), new ArrayList<>(conflicts.keySet()));
        List<String> classes = new ArrayList<>();
        conflicts.get("Amount").forEach(info -> classes.add(info.getAppliesToClass() + " " + info.getPropertyType()));
        // The list comparison also checks order: the root's definition comes before A's.
        assertEquals(List.of("Acme-Conf- Text", "Acme-Conf-A Integer"), classes);
        // An empty class name is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> injector.getInstance(IndexAdminHelper.class).getListOfConflictingPropertiesInSystem(""));
    }

    @Test
    void agentDrainsItsQueueAndMarksTheDedicatedIndex() {
        // Gives the root Acme-Conf- a dedicated index named conf.
        save(thread, "Data-CustomProperties-Search", "pyClassName", "Acme-Conf-", "pyDedicatedIndex", "true", "pyIndexName", "conf");
        ClipboardPage item = thread.createPage("System-Queue-FTSConflictsHandler", "");
        // A queue item that refers to a work key of class A. It is committed so that
        // CheckConflicts can read it.
        item.putString("pzInsKey", "SYSTEM-QUEUE-FTSCONFLICTSHANDLER 1");
        item.putString("pxWorkKey", "ACME-CONF-A A-1");
        item.putString("pxWorkClass", "Acme-Conf-A");
        thread.getDatabase().save(item, false, false);
        thread.getDatabase().commit();
        // CheckConflicts runs with pxProcess showing the node status as Running.
        thread.createPage("Code-Pega-Process", "pxProcess").putString("pxSystemNodeStatus", "Running");

        injector.getInstance(CheckConflicts.class).execute();

        // The handler's queue is empty after the run.
        assertTrue(((EngineDatabase) thread.getDatabase()).list("System-Queue-FTSConflictsHandler").isEmpty());
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Data-CustomProperties-Search");
        keys.putString("pyClassName", "Acme-Conf-");
        ClipboardPage settings;
        // Opens the settings record by its two keys. The checked exception is wrapped so that the
        // test method does not need to declare it.
        try {
            settings = thread.getDatabase().open(keys, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The root's record, which has the dedicated index, is marked, even though the queued item
        // named class A.
        assertEquals("RequiresCheckForConflicts", settings.getString("pzIndexMappingStatus"));
    }
}
