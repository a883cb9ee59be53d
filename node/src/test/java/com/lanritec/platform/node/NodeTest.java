package com.lanritec.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.pegarules.priv.search.nextgen.ExecutionResult;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.newappapi.internal.BuildApplicationManager;
import com.lanritec.platform.search.CapabilityCheckerImpl;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.search.SearchIndexes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The node as NodeWithServers starts it (its loopback servers, then the node) on a database without the search's
 * records: what its jobs reach. The build sets SERVICE_AUTH_ENDPOINT_URL and dummy AWS credentials.
 */
class NodeTest {
    private static List<AutoCloseable> servers;
    private static Node node;

    @BeforeAll
    static void start() throws Exception {
        sql("DELETE FROM pr_data_admin_product; DELETE FROM pr4_rule_async_jobscheduler WHERE pypurpose = 'pzSearchUpgrade';"
                + " DELETE FROM pr_sys_bi_publisheddatamodel; DELETE FROM pc_work WHERE pxobjclass = 'Work-NodeTest'");
        for (String index : SearchIndexes.get().names()) {
            SearchIndexes.get().drop(index);
        }
        servers = NodeWithServers.startServers(new SystemSettings());
        node = new Node();
        node.start();
    }

    @AfterAll
    static void stop() throws Exception {
        node.stop();
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    private static String sql(String aSql) throws Exception {
        JdbcDataProvider data = new JdbcDataProvider(new SystemSettings());
        data.createSchema();
        try (Connection connection = data.connect(); Statement statement = connection.createStatement()) {
            if (!statement.execute(aSql)) {
                return null;
            }
            try (ResultSet rows = statement.getResultSet()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    /** The rule base's product record makes a fresh start: the search upgrade's rule is enabled (IDX-15). */
    @Test
    void aFreshDatabaseEnablesTheSearchUpgrade() throws Exception {
        assertEquals("true", sql("SELECT pyisenabled FROM pr4_rule_async_jobscheduler WHERE pypurpose = 'pzSearchUpgrade'"));
    }

    /** The capability's action publishes the default data model to the loopback SRS with the gateway's service JWT. */
    @Test
    void theDefaultDataModelIsPublishedToTheServices() throws Exception {
        CapabilityCheckerImpl capabilities = (CapabilityCheckerImpl) node.getInjector().getInstance(CapabilityChecker.class);
        capabilities.toggle(SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL);
        ExecutionResult result = capabilities.execute(SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL);
        assertTrue(result.isSuccessful(), result.getIssues().toString());
        assertEquals("2", sql("SELECT count(*) FROM pr_sys_bi_publisheddatamodel"));
        // committed, the start's requests reach the batch queue's consumer, whose bulks reach the SRS (IDX-2)
        ThreadContainer.get().getDatabase().commit();
        for (int i = 0; i < 100 && !SearchIndexes.get().exists("deployment"); i++) {
            Thread.sleep(100);
        }
        assertTrue(SearchIndexes.get().count("deployment", Map.of(), null) > 0);
    }

    /** Saved on the node's thread (its current application) or a queue consumer's, work items and an activity reach their indexes (FTS-5). */
    @Test
    void savedInstancesReachTheIncrementalIndexer() throws Exception {
        save("Rule-Obj-Class", "pyClassName", "Work-NodeTest", "pyDerivesFrom", "Work-", "pyClassType", "Concrete");
        save("Work-NodeTest", "pyID", "NT-1", "pyLabel", "lantern order");
        save("Rule-Obj-Activity", "pyClassName", "Work-NodeTest", "pyActivityName", "NodeTestActivity");
        // and a work item saved by a queue processor's activity, on its consumer's own thread
        ((EngineThread) ThreadContainer.get()).getActivities().register("NodeTestSave", (aThread, aMessage, aParameters) -> {
            ClipboardPage work = aThread.createPage("Work-NodeTest", "");
            work.putString("pyID", aMessage.getString("pyID"));
            aThread.getDatabase().save(work, false, false);
            return "";
        });
        ClipboardPage item = ThreadContainer.get().createPage("Work-NodeTest", "");
        item.putString("pyID", "NT-2");
        node.getInjector().getInstance(QueueProcessorMessageManager.class).getStandardQueueProcessor().enqueue("NodeTestSave", item,
                new EnqueueOperationConfig().withAccessGroup("Foundation:Administrators"));
        ThreadContainer.get().getDatabase().commit();
        for (int i = 0; i < 100 && count("work", "Work-NodeTest") + count("rule", "Rule-Obj-Activity") < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, count("work", "Work-NodeTest"));
        assertEquals(1, count("rule", "Rule-Obj-Activity"));
    }

    /** The lines that first-commit classes log through SLF4J reach the node's log. */
    @Test
    void slf4jLinesReachTheLog() {
        assertTrue(LoggerFactory.getLogger(BuildApplicationManager.class).isErrorEnabled());
    }

    private static void save(String aClassName, String... aValues) {
        var page = ThreadContainer.get().createPage(aClassName, "");
        for (int i = 0; i < aValues.length; i += 2) {
            page.putString(aValues[i], aValues[i + 1]);
        }
        ThreadContainer.get().getDatabase().save(page, false, false);
        ThreadContainer.get().getDatabase().commit();
    }

    private static long count(String aIndex, String aClassName) {
        return SearchIndexes.get().count(aIndex, Map.of("pxObjClass", aClassName), null);
    }
}
