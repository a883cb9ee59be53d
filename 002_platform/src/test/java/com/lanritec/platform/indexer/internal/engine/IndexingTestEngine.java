/*
 * Sets up one indexing node for the engine tests and gives them helpers to save orders, attach
 * files and drain the batch queue. The constructor points the node at the loopback SRS, starts it,
 * registers the batch queue and the H20Model group, then deletes rows left by earlier runs and
 * drops the index before starting the SRS stub. Tests then work through the package-visible
 * fields. close stops the SRS, clears the JWT and endpoint properties, rolls back uncommitted work
 * and unbinds the thread.
 */
package com.lanritec.platform.indexer.internal.engine;

import com.google.inject.Injector;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.securitycore.internal.HardCodedJWTFetcher;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueFacade;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.search.SearchIndexes;
import com.lanritec.stubs.srs.SearchReportingService;

import java.util.List;

/**
 * The node's injector and engine thread, the batch indexing queue registered as the node registers it, the loopback
 * SRS (port 18601, a service JWT valid for the given time) and the data model group H20Model with its entity Order
 * (Data-H20-Order: pyLabel and attachments), on a clean database.
 */
final class IndexingTestEngine {
    /**
     * Class of the order instances. The cleanup deletes every Data-H20- class row from its table.
     */
    static final String ORDER_CLASS = "Data-H20-Order";
    /**
     * Search index holding order documents, dropped at startup if present.
     */
    static final String INDEX = "h20model";

    final Injector injector;
    final EngineThread thread;
    final Database database;
    static final String SRS = "http://127.0.0.1:18601";

    final IndexableEntity order;
    final SearchReportingService srs;

    IndexingTestEngine() throws Exception {
        // The default token lifetime is one minute.
        this(60_000L);
    }

    IndexingTestEngine(long aTokenLifetimeMillis) throws Exception {
        // Configured before the node starts; the prefix h20/ is passed as given.
        IndexingTestSupport.useSrs(SRS, "h20/", aTokenLifetimeMillis);
        injector = IndexingTestSupport.startNode();
        // The engine thread is the one bound to the current thread, so tests must use the thread
        // that built the engine.
        thread = (EngineThread) ThreadContainer.get();
        database = thread.getDatabase();
        IndexingTestSupport.registerBatchQueue(injector);
        // The Order entity lists _attachments among its properties, which the attachment tests
        // read back from indexed documents. Registering the group as a model change makes it
        // findable before any test acts.
        IndexableGroup group = new IndexableGroup.Builder("H20-MODEL", "H20Model").storageService(ExternalStorageServiceImpl.SEARCH_SERVICE)
                .entity(IndexableEntity.entity("Order", ORDER_CLASS).properties(List.of("pyLabel", "_attachments"))).build();
        injector.getInstance(GroupIndexingRegistry.class).updateGroupModels(List.of(group), RegistryUpdateTrigger.MODEL_CHANGE);
        order = group.findEntity("Order").get();
        // Any page serves as the result page for the delete statements.
        ClipboardPage any = thread.createPage("Code-Pega-List", "");
        // The {Class:...} placeholders name tables by class. Queue rows are limited to the batch
        // queue, and progress rows to H20Model.
        for (String sql : List.of("delete from {Class:" + ORDER_CLASS + "} where pxobjclass like 'Data-H20-%'",
                "delete from {Class:Link-Attachment}", "delete from {Class:Data-WorkAttach-File}",
                "delete from {Class:Log-Indexing-Progress} where pzappid = 'H20Model'",
                "delete from {Class:System-Message-QueueProcessor} where pyqueuename = '" + IndexingQueueFacade.BATCH_QUEUE + "'",
                "delete from {Class:System-Message-QueueProcessor-BrokenItem} where pyqueueprocessorname = '" + IndexingQueueFacade.BATCH_QUEUE + "'")) {
            database.executeRDB(sql, any);
        }
        // Committed so the cleanup holds even when the engine later rolls back.
        database.commit();
        if (SearchIndexes.get().exists(INDEX)) {
            SearchIndexes.get().drop(INDEX);
        }
        // The SRS stub starts last, over the shared search index store.
        srs = new SearchReportingService(SRS, SearchIndexes.get());
    }

    /** Saves an order (key DATA-H20-ORDER <id>). */
    String saveOrder(String aId, String aLabel) throws Exception {
        ClipboardPage page = thread.createPage(ORDER_CLASS, "");
        // The key is built by hand, so id O-1 gives DATA-H20-ORDER O-1, the document id the index
        // assertions use.
        page.putString("pzInsKey", "DATA-H20-ORDER " + aId);
        page.putString("pyLabel", aLabel);
        // Saved but not committed; callers commit before the data is read through the queue or
        // another node.
        database.save(page, false, false);
        return page.getString("pzInsKey");
    }

    /** Attaches a file to the instance: its page stream holds the Base64 content, or it names a file of a repository. */
    void attach(String aInstanceKey, String aFileId, String aName, String aBase64, String aRepositoryFile) throws Exception {
        ClipboardPage file = thread.createPage("Data-WorkAttach-File", "");
        file.putString("pzInsKey", "DATA-WORKATTACH-FILE " + aFileId);
        file.putString("pxAttachName", aName);
        // A Base64 stream takes precedence; otherwise the file is located by repository name and
        // content location.
        if (aBase64 != null) {
            file.putString("pyAttachStream", aBase64);
        } else {
            file.putString("pyStoredInRepository", "h20repo");
            file.putString("pyContentLocation", aRepositoryFile);
        }
        database.save(file, false, false);
        ClipboardPage link = thread.createPage("Link-Attachment", "");
        // The link key joins the instance key and the file id with !, giving one link per file id
        // and instance.
        link.putString("pzInsKey", "LINK-ATTACHMENT " + aInstanceKey + "!" + aFileId);
        link.putString("pxLinkedRefFrom", aInstanceKey);
        link.putString("pxLinkedRefTo", file.getString("pzInsKey"));
        link.putString("pxLinkedClassTo", "Data-WorkAttach-File");
        // The storage type follows the same choice as the file page, and the memo is built from
        // the name.
        link.putString("pxStorageType", aBase64 != null ? "WebStorage" : "Repository");
        link.putString("pyMemo", "memo of " + aName);
        database.save(link, false, false);
    }

    /** Processes the committed messages of the batch indexing queue, as its queue consumer does; how many. */
    int consumeBatchQueue() {
        return IndexingTestSupport.consumeBatchQueue(injector);
    }

    void close() throws Exception {
        srs.close();
        System.clearProperty(HardCodedJWTFetcher.HARD_CODED_JWT_FOR_TESTING);
        System.clearProperty("srs/endpoint");
        // Rollback drops anything a test saved without committing.
        database.rollback();
        // Unbinds the engine thread from the current thread.
        ThreadContainer.set(null);
    }
}
