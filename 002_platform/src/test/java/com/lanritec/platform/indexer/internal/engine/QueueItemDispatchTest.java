/*
 * Tests that requests given to QueueItemDispatcher reach their handlers, either dispatched
 * directly or taken from the batch queue, and that a failing handler's category ends up in the
 * stored progress. A fresh IndexingTestEngine is built for each test and closed after it. Tests
 * that need a refused service token close it and build another with a negative argument.
 */
package com.lanritec.platform.indexer.internal.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Key;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkIndexRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequest;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.AuthenticationException;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-6: each request reaches its handler through the queue item dispatcher; a failing handler's error is recorded. */
class QueueItemDispatchTest {
    /**
     * Reassigned inside tests that rebuild the engine, so the AfterEach always closes the current
     * one.
     */
    private IndexingTestEngine engine;
    /**
     * Taken from the first engine's injector; tests that rebuild the engine look up a new
     * dispatcher.
     */
    private QueueItemDispatcher dispatcher;

    @BeforeEach
    void build() throws Exception {
        engine = new IndexingTestEngine();
        dispatcher = engine.injector.getInstance(QueueItemDispatcher.class);
    }

    @AfterEach
    void close() throws Exception {
        engine.close();
    }

    @Test
    void requestsReachTheirHandlersThroughTheBatchQueue() throws Exception {
        engine.saveOrder("O-1", "first order");
        engine.saveOrder("O-2", "second order");
        engine.database.commit();

        // UNRESOLVED is dispatched first. Since only one bulk is consumed afterwards, it adds no
        // bulk of its own.
        dispatcher.dispatch(EntityIndexRequest.UNRESOLVED);
        dispatcher.dispatch(new EntityIndexRequest("t1", engine.order));
        engine.database.commit();
        // the entity request enqueued one bulk of both keys; its handler indexes them
        assertEquals(1, engine.consumeBatchQueue());
        // Both saved orders are indexed under the order class, while the text query "second"
        // matches only O-2's label.
        assertEquals(2, SearchIndexes.get().count(IndexingTestEngine.INDEX, Map.of("pxObjClass", IndexingTestEngine.ORDER_CLASS), null));
        assertEquals(1, SearchIndexes.get().count(IndexingTestEngine.INDEX, Map.of(), "second"));
    }

    @Test
    void failingHandlerGoesToTheExceptionHandler() throws Exception {
        DatabaseIndexingProgressFacade progress = engine.injector.getInstance(DatabaseIndexingProgressFacade.class);
        // Progress is seeded empty, so the assertion afterwards shows exactly the category this
        // failure recorded.
        progress.saveIndexingProgress(IndexingProgress.builder("H20Model", "Order").build());
        engine.database.commit();
        // a class with no table: the handler's read fails, its category is recorded and the failure propagates
        assertThrows(DatabaseIndexingException.class, () -> dispatcher.dispatch(
                new BulkIndexRequest("t2", engine.order, "H20-NoTable", List.of("K-1"), -1L, false, 0)));
        engine.database.commit();
        // get() fails the test if no row exists. The cancel flag stays false, so a handler failure
        // records an error without canceling.
        IndexingProgress recorded = progress.getIndexingProgress("H20Model", "Order").get();
        assertEquals(Set.of(ErrorCategory.CLASSDEF), recorded.getErrors());
        assertFalse(recorded.isCanceled());

        // the SRS refuses an expired service token
        engine.close();
        // Assigning the field means the AfterEach closes this rebuilt engine rather than the one
        // already closed.
        engine = new IndexingTestEngine(-1000L);
        String key = engine.saveOrder("O-1", "first order");
        progress.saveIndexingProgress(IndexingProgress.builder("H20Model", "Order").build());
        engine.database.commit();
        // The dispatcher comes from the new injector because the field still holds the one from
        // the closed engine.
        assertThrows(AuthenticationException.class, () -> engine.injector.getInstance(QueueItemDispatcher.class).dispatch(
                new BulkIndexRequest("t3", engine.order, IndexingTestEngine.ORDER_CLASS, List.of(key), -1L, false, 0)));
        engine.database.commit();
        assertEquals(Set.of(ErrorCategory.AUTHENTICATION), progress.getIndexingProgress("H20Model", "Order").get().getErrors());
    }

    @Test
    void aRefusedBulkTakenFromTheQueueKeepsItsCategory() throws Exception {
        engine.close();
        engine = new IndexingTestEngine(-1000L);
        DatabaseIndexingProgressFacade progress = engine.injector.getInstance(DatabaseIndexingProgressFacade.class);
        String key = engine.saveOrder("O-1", "first order");
        progress.saveIndexingProgress(IndexingProgress.builder("H20Model", "Order").build());
        // The bulk goes straight onto the Batch-annotated queue instead of being dispatched, so
        // the failure happens inside the queue consumer rather than in the test's call.
        engine.injector.getInstance(Key.get(QueueFacade.class, Indexing.Batch.class)).enqueue(
                new BulkIndexRequest("t4", engine.order, IndexingTestEngine.ORDER_CLASS, List.of(key), -1L, false, 0));
        engine.database.commit();
        // the consumer rolls the failed request back and keeps it as a broken item; the category stays
        assertEquals(1, engine.consumeBatchQueue());
        assertEquals(Set.of(ErrorCategory.AUTHENTICATION), progress.getIndexingProgress("H20Model", "Order").get().getErrors());
    }
}
