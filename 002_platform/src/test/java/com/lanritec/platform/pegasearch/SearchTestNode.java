package com.lanritec.platform.pegasearch;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.engine.QueueConsumer;
import com.lanritec.stubs.engine.RuleBaseSeed;
import com.lanritec.stubs.search.SearchIndexes;

import java.sql.Connection;
import java.sql.Statement;

/**
 * A node for the search tests: the injector as the node builds it, its engine thread with its queue processor
 * messages, and a clean slate of the search's records (system nodes, index log, batch queues, locks, test work
 * items) and indexes.
 */
public final class SearchTestNode {
    public static final String[] BATCH_QUEUES = {"pyBatchIndexClassesProcessor", "pyBatchIndexProcessor"};

    public final Injector injector;
    public final EngineThread thread;
    public final JdbcDataProvider data;

    public SearchTestNode() throws Exception {
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule());
        thread = (EngineThread) injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        injector.getInstance(QueueProcessorMessageManager.class);
        data = (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class);
        sql("DELETE FROM pr_sys_nodes; DELETE FROM pr_log_cluster_ftsindex; DELETE FROM pr_sys_locks WHERE pzlockname LIKE 'Global%';"
                + " DELETE FROM pr_sys_queue_messages WHERE pyqueuename IN ('pyBatchIndexClassesProcessor', 'pyBatchIndexProcessor', 'pyFTSIncrementalIndexer');"
                + " DELETE FROM pr_sys_queue_ftsincremental; DELETE FROM pc_work WHERE pxobjclass LIKE 'Work-H18%';"
                + " DELETE FROM pr4_rule WHERE pyclassname LIKE 'Work-H18%'; DELETE FROM pr_data_rule_classancestor WHERE pxleafclassname LIKE 'Work-H18%'");
        RuleBaseSeed.install(thread);
        // a queue processor's message is queued in the thread's current application (the shipped one) and access group
        thread.getThreadPage().putString("pxCurrentAccessGroup", "Foundation:Administrators");
        ClipboardPage application = thread.createPage("Rule-Application", "");
        application.putString("pyProductName", "Foundation");
        application.putString("pyProductVersion", "01.01.01");
        thread.setApplication(thread.getDatabase().getHandle(application));
        for (String index : SearchIndexes.get().names()) {
            SearchIndexes.get().drop(index);
        }
    }

    public void sql(String aSql) throws Exception {
        try (Connection connection = data.connect(); Statement statement = connection.createStatement()) {
            statement.execute(aSql);
        }
    }

    /** Saves (and commits) an instance of the class with the properties given as name, value pairs. */
    public ClipboardPage save(String aClassName, String... aValues) {
        return save(thread, aClassName, aValues);
    }

    /** Saves (and commits) on the thread an instance of the class with the properties given as name, value pairs. */
    public static ClipboardPage save(PRThread aThread, String aClassName, String... aValues) {
        ClipboardPage page = aThread.createPage(aClassName, "");
        for (int i = 0; i < aValues.length; i += 2) {
            page.putString(aValues[i], aValues[i + 1]);
        }
        aThread.getDatabase().save(page, false, false);
        aThread.getDatabase().commit();
        return page;
    }

    /** Two concrete work classes under Work- with three items: H18-A1 and H18-A2 of Work-H18-A, H18-B1 of Work-H18-B. */
    public void workItems() {
        // the index types' base classes (the rule base ships Work- and Data-)
        save("Rule-Obj-Class", "pyClassName", "Rule-", "pyDerivesFrom", "@baseclass", "pyClassType", "Abstract");
        for (String type : new String[] {"A", "B"}) {
            save("Rule-Obj-Class", "pyClassName", "Work-H18-" + type, "pyDerivesFrom", "Work-", "pyClassType", "Concrete");
            save("Data-Rule-ClassAncestor", "pxClassName", "Work-", "pxLeafClassName", "Work-H18-" + type);
        }
        save("Work-H18-A", "pyID", "H18-A1", "pyLabel", "lantern order");
        save("Work-H18-A", "pyID", "H18-A2", "pyLabel", "candle order");
        save("Work-H18-B", "pyID", "H18-B1", "pyLabel", "lantern repair");
    }

    /** Processes the messages of the queues until they are all empty (the queue processors' consumers). */
    public void drain(String... aQueues) {
        boolean more = true;
        while (more) {
            more = false;
            for (String queue : aQueues) {
                more |= new QueueConsumer(thread, data, queue, 0).consumeNext();
            }
        }
    }

    /** The count of the documents of the class in the index. */
    public static long count(String aIndex, String aClassName) {
        return SearchIndexes.get().count(aIndex, java.util.Map.of("pxObjClass", aClassName), null);
    }

    /** This node's record among the system nodes. */
    public FTSNode currentNode() {
        String id = thread.getNodePage().getString("pxSystemNodeID");
        return FTSNodesDAO.get().getNodes(thread).stream().filter(node -> node.getSysNodeID().equalsIgnoreCase(id)).findFirst().orElse(null);
    }
}
