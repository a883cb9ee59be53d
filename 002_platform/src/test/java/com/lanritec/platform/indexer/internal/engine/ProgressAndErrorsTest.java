/*
 * Tests how the stored indexing progress of the H20Model/Order entity gathers error categories and
 * a cancel flag across a run, and which category each exception handler records and whether it
 * rethrows. Each test builds a fresh IndexingTestEngine and progress facade and closes the engine
 * afterwards. Every read of stored progress commits the engine's database first, so it sees what
 * the calls just before it wrote.
 */
package com.lanritec.platform.indexer.internal.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.database.BadClassDefinitionException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.error.exception.FailedPurgeException;
import com.lanritec.platform.indexer.engine.error.exception.QueueException;
import com.lanritec.platform.indexer.engine.error.exception.TypeConversionException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.processing.CancelStatusUpdater;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.infrastructure.error.PluggableExceptionHandler;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.IndexingProgressDatabaseQueryExecutor;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkIndexRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequest;
import com.lanritec.platform.search.indexer.AuthenticationException;
import com.lanritec.platform.search.indexer.ConnectionFailedException;
import com.lanritec.platform.search.indexer.IndexingResponseException;
import com.lanritec.platform.search.indexer.LargePayloadException;
import com.lanritec.platform.search.indexer.StorageFailedException;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBINoResponseException;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIResponseException;
import com.lanritec.stubs.search.SearchIndexes;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-16: the progress of an entity's indexing, its errors and its cancel; the exception handlers. */
class ProgressAndErrorsTest {
    /**
     * Rebuilt for each test; supplies the injector, the database and the order entity that every
     * call below shares.
     */
    private IndexingTestEngine engine;
    /**
     * Reads and writes the progress row keyed by the model and entity names "H20Model" and
     * "Order".
     */
    private DatabaseIndexingProgressFacade progress;

    @BeforeEach
    void build() throws Exception {
        engine = new IndexingTestEngine();
        progress = engine.injector.getInstance(DatabaseIndexingProgressFacade.class);
    }

    @AfterEach
    void close() throws Exception {
        // Runs after each test, including a failed one, so the next test never reuses this engine.
        engine.close();
    }

    /**
     * Commits pending writes before reading, so progress saved by the dispatcher, error saver or
     * cancel updater is read back. It returns null rather than an empty Optional when no row
     * exists, which lets assertNull express "no progress".
     */
    private IndexingProgress stored() throws Exception {
        engine.database.commit();
        return progress.getIndexingProgress("H20Model", "Order").orElse(null);
    }

    @Test
    void progressFollowsARunWithErrorsAndCancel() throws Exception {
        CancelStatusUpdater cancel = engine.injector.getInstance(CancelStatusUpdater.class);
        // A cancel saved while no progress exists does not create a row, as the assertNull that
        // follows requires.
        cancel.saveCancelStatus(engine.order);
        assertNull(stored());
        // Seeds progress that already carries STORAGE, so the run below shows whether a run keeps
        // or replaces what it finds.
        progress.saveIndexingProgress(IndexingProgress.builder("H20Model", "Order").addErrors(ErrorCategory.STORAGE).build());
        assertEquals(Set.of(ErrorCategory.STORAGE), stored().getErrors());

        // a run keeps the progress it finds; its errors are added to it
        engine.saveOrder("O-1", "first");
        // The order is committed before dispatching, so the dispatch works on stored data.
        engine.database.commit();
        // Dispatching the entity request enqueues a bulk but does not consume it; the unchanged
        // STORAGE set afterwards shows that starting a run does not reset progress.
        engine.injector.getInstance(QueueItemDispatcher.class).dispatch(new EntityIndexRequest("t16", engine.order));
        assertEquals(Set.of(ErrorCategory.STORAGE), stored().getErrors());
        ErrorCategorySaver errors = engine.injector.getInstance(ErrorCategorySaver.class);
        // Each save adds one category to the stored set. Comparing against all three shows the
        // saver merges with existing errors instead of overwriting them.
        errors.save(ErrorCategory.QUEUE, engine.order);
        errors.save(ErrorCategory.CONNECTION, engine.order);
        Set<ErrorCategory> recorded = Set.of(ErrorCategory.STORAGE, ErrorCategory.QUEUE, ErrorCategory.CONNECTION);
        assertEquals(recorded, stored().getErrors());

        // a cancel keeps the errors; the run's bulks are then skipped
        cancel.saveCancelStatus(engine.order);
        IndexingProgress canceled = stored();
        assertTrue(canceled.isCanceled());
        assertEquals(recorded, canceled.getErrors());
        // The one bulk enqueued by the earlier dispatch is taken, but nothing is indexed. The
        // check accepts either a missing index or an empty one, because a skipped bulk need not
        // create the index.
        assertEquals(1, engine.consumeBatchQueue());
        assertFalse(SearchIndexes.get().exists(IndexingTestEngine.INDEX)
                && SearchIndexes.get().count(IndexingTestEngine.INDEX, Map.of(), null) > 0);

        // Deleting through the query executor removes the row itself rather than clearing its
        // fields, so stored() gives null again.
        engine.injector.getInstance(IndexingProgressDatabaseQueryExecutor.class).deleteIndexingProgress("H20Model", "Order");
        assertNull(stored());
    }

    /**
     * One row of the handler table: the exception, the category expected afterwards (null means
     * none is recorded), and whether handle rethrows it.
     */
    private record Case(Exception exception, ErrorCategory category, boolean propagates) {
    }

    @Test
    void eachHandlerSavesItsCategoryAndPropagatesWhereItShould() throws Exception {
        PluggableExceptionHandler handler = engine.injector.getInstance(PluggableExceptionHandler.class);
        // The same context, bound to the order entity with the fixed tracking id "t-err", serves
        // every case.
        ExceptionContext context = ExceptionContext.forEntity(engine.order).withTrackingId("t-err");
        // Examples from the table: a DatabaseIndexingException caused by
        // BadClassDefinitionException records CLASSDEF, while one with no cause records DATABASE.
        // PegaBIResponseException gives AUTHENTICATION for 401 and CONNECTION for 503.
        // IndexingFailedException records nothing but is still rethrown. QueueException,
        // TypeConversionException and the checked IOException are recorded and swallowed, whereas
        // the unchecked IllegalStateException is rethrown.
        for (Case each : List.of(
                new Case(new DatabaseIndexingException("classdef", new BadClassDefinitionException("X", "none")), ErrorCategory.CLASSDEF, true),
                new Case(new DatabaseIndexingException("database", null), ErrorCategory.DATABASE, true),
                new Case(new FailedPurgeException("purge"), ErrorCategory.STORAGE, true),
                new Case(new IndexingFailedException(List.of(), "t-err"), null, true),
                new Case(new IndexingResponseException("response"), ErrorCategory.STORAGE, true),
                new Case(new QueueException("queue"), ErrorCategory.QUEUE, false),
                new Case(new TypeConversionException("DATA-H20-ORDER O-1", "pyLabel", null), ErrorCategory.INTERNAL, false),
                new Case(new IllegalStateException("runtime"), ErrorCategory.INTERNAL, true),
                new Case(new IOException("checked"), ErrorCategory.INTERNAL, false),
                new Case(new AuthenticationException("token"), ErrorCategory.AUTHENTICATION, true),
                new Case(new ConnectionFailedException("down"), ErrorCategory.CONNECTION, true),
                new Case(new LargePayloadException("large", IndexingTestEngine.ORDER_CLASS), ErrorCategory.INDEXED_DATA, true),
                new Case(new StorageFailedException("crashed"), ErrorCategory.STORAGE, true),
                new Case(new PegaBINoResponseException("no answer", null), ErrorCategory.CONNECTION, true),
                new Case(new PegaBIResponseException("refused", 401, true), ErrorCategory.AUTHENTICATION, true),
                new Case(new PegaBIResponseException("unavailable", 503, false), ErrorCategory.CONNECTION, true))) {
            // Progress is reset to an empty error set before each case. Without this, categories
            // would build up across cases, as the first test shows they do.
            progress.saveIndexingProgress(IndexingProgress.builder("H20Model", "Order").build());
            engine.database.commit();
            if (each.propagates()) {
                // Throwable does not override equals, so this comparison requires the handler to
                // rethrow the very same instance, not a wrapper.
                assertEquals(each.exception(), assertThrows(Exception.class, () -> handler.handle(each.exception(), context)));
            } else {
                handler.handle(each.exception(), context);
            }
            // A null category maps to the empty set, matching the freshly reset progress.
            Set<ErrorCategory> expected = each.category() == null ? Set.of() : Set.of(each.category());
            // The exception's text is the failure message, so a failure names the case that broke.
            assertEquals(expected, stored().getErrors(), each.exception().toString());
        }
    }
}
