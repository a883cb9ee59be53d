/*
 * Tests the entity re-index flow on the batch queue. A dispatched entity request purges the
 * entity's documents, posts start and completion events, and enqueues bulks of keys, each followed
 * by a bulk of its keys with attachments, which the queue consumer then indexes. It also checks
 * that a start command completes the progress record. A recording indexer drives the bulk
 * attachment handler directly to show splitting by byte size and failure on a refused document. A
 * bulk size of 2 is set before each engine starts, and every event posted on the indexing bus is
 * collected in order.
 */
package com.lanritec.platform.indexer.internal.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Key;
import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk.BulkAttachmentRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk.BulkAttachmentRequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkGenerationCompletedEvent;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkGenerationStartedEvent;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequest;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.stubs.search.SearchIndexes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-7, IDX-8: an entity's re-index in bulks with its attachments; bulks of attachments bounded by size. */
class EntityReindexTest {
    private IndexingTestEngine engine;
    /**
     * Filled by the subscriber in posting order. JUnit creates a new test instance, and so a new
     * list, for each test.
     */
    private final List<Object> events = new ArrayList<>();

    @BeforeEach
    void build() throws Exception {
        // With at most two keys per bulk, three orders split into bulks of two and one.
        System.setProperty("indexing/maxBulkSize", "2");
        engine = new IndexingTestEngine();
        // Guava delivers every event to a handler whose parameter type is Object, so this records
        // everything posted on the indexing bus.
        engine.injector.getInstance(Key.get(EventBus.class, Indexing.class)).register(new Object() {
            @Subscribe
            public void on(Object aEvent) {
                events.add(aEvent);
            }
        });
    }

    @AfterEach
    void close() throws Exception {
        System.clearProperty("indexing/maxBulkSize");
        // Cleared here because the size-bound test sets it partway through.
        System.clearProperty("indexing/attachment/maxBulkBytes");
        engine.close();
    }

    private static String base64(String aText) {
        return Base64.getEncoder().encodeToString(aText.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reindexPurgesAndSendsBulksWithAttachments() throws Exception {
        String first = engine.saveOrder("O-1", "first");
        engine.saveOrder("O-2", "second");
        String third = engine.saveOrder("O-3", "third");
        engine.attach(first, "F-1", "a.txt", base64("alpha text"), null);
        engine.attach(third, "F-3", "c.txt", base64("gamma text"), null);
        engine.database.commit();
        // A document of the order class that no saved order backs. The re-index is expected to
        // remove it.
        SearchIndexes.get().put(IndexingTestEngine.INDEX, "stale", "{\"pxObjClass\":\"" + IndexingTestEngine.ORDER_CLASS + "\"}");

        // The request is handed straight to the dispatcher. The commit after it makes the enqueued
        // bulk messages visible to the consumer.
        engine.injector.getInstance(QueueItemDispatcher.class).dispatch(new EntityIndexRequest("t7", engine.order, 1L, true));
        engine.database.commit();
        assertNull(SearchIndexes.get().get(IndexingTestEngine.INDEX, "stale"));
        // Exactly one start and one completion event are posted. The enqueued count of 3 equals
        // the number of saved orders.
        assertEquals(2, events.size());
        assertEquals(engine.order, ((BulkGenerationStartedEvent) events.get(0)).getEntity());
        assertEquals(3, ((BulkGenerationCompletedEvent) events.get(1)).getEnqueuedCount());

        // two bulks of keys (O-1, O-2 and O-3), each followed by the bulk of its keys with attachments
        assertEquals(4, engine.consumeBatchQueue());
        // Only the three saved orders remain for the class, so the purged document stayed gone.
        assertEquals(3, SearchIndexes.get().count(IndexingTestEngine.INDEX, Map.of("pxObjClass", IndexingTestEngine.ORDER_CLASS), null));
        assertTrue(SearchIndexes.get().get(IndexingTestEngine.INDEX, first).contains("alpha text"));
        assertTrue(SearchIndexes.get().get(IndexingTestEngine.INDEX, third).contains("gamma text"));
        // O-2 has no link, so its document carries no _attachments field.
        assertFalse(SearchIndexes.get().get(IndexingTestEngine.INDEX, "DATA-H20-ORDER O-2").contains("_attachments"));
    }

    @Test
    void aStartIndexesTheAttachmentsAndCompletesTheProgress() throws Exception {
        String first = engine.saveOrder("O-1", "first");
        engine.saveOrder("O-2", "second");
        engine.attach(first, "F-1", "a.txt", base64("alpha text"), null);
        engine.database.commit();

        // The command goes through the controller rather than the dispatcher. The commit makes
        // whatever it enqueued visible to the consumer.
        engine.injector.getInstance(IndexingController.class).sendCommand(new StartEntityBatchIndexCmd(engine.order));
        engine.database.commit();
        // the entity's request, its bulk of keys and the bulk of its key with attachments
        assertEquals(3, engine.consumeBatchQueue());
        assertTrue(SearchIndexes.get().get(IndexingTestEngine.INDEX, first).contains("alpha text"));
        // Progress is looked up by group name and entity name. Two of two processed matches the
        // two saved orders.
        EntityStatusInfo status = engine.injector.getInstance(IndexingProgressService.class).getIndexingProgress("H20Model", "Order");
        assertEquals(EntityStatusInfo.COMPLETED, status.getStatus());
        assertEquals(2, status.getProgress().getProcessed());
        assertEquals(2, status.getProgress().getTotal());
    }

    /** A bulk indexer that records the bulks it sends; a bulk holding the refused key fails. */
    private static final class RecordingIndexer implements BulkIndexer {
        /**
         * Every flushed bulk, in order. Each entry is the buffer list that was flushed.
         */
        final List<List<IndexContent>> sent = new ArrayList<>();
        /**
         * Contents added since the last flush. It is replaced rather than cleared, so recorded
         * lists stay intact.
         */
        private List<IndexContent> bulk = new ArrayList<>();
        /**
         * Document id whose presence fails a bulk. With null, no bulk fails.
         */
        private final String refused;

        RecordingIndexer(String aRefused) {
            refused = aRefused;
        }

        public IndexResponse addToBulkRequest(IndexContent aContent) {
            // Only buffers the content; nothing is recorded until processBulkRequest.
            bulk.add(aContent);
            return null;
        }

        public IndexResponse processBulkRequest() {
            // The refusal check runs on the buffer before it is recorded and replaced.
            boolean failed = bulk.stream().anyMatch(it -> it.getDocId().equals(refused));
            sent.add(bulk);
            bulk = new ArrayList<>();
            return new IndexResponse() {
                public Set<String> getParseExceptionProperties() { return Set.of(); }
                // The count pair is {1, 0} for an accepted bulk and {0, 1} for a refused one.
                public int[] getCount() { return new int[] {failed ? 0 : 1, failed ? 1 : 0}; }
                public boolean hasAnyFailures() { return failed; }
            };
        }

        public void setIndexToMappingsMetadata(Map<String, Object> aIndexToMappings) {
        }
    }

    @Test
    void attachmentBulksAreBoundedBySizeAndRefusalFails() throws Exception {
        String first = engine.saveOrder("O-1", "first");
        String second = engine.saveOrder("O-2", "second");
        // Each 300-character text encodes to 400 Base64 characters.
        engine.attach(first, "F-1", "a.txt", base64("x".repeat(300)), null);
        engine.attach(second, "F-2", "b.txt", base64("y".repeat(300)), null);
        engine.database.commit();
        BulkAttachmentRequestHandler handler = engine.injector.getInstance(BulkAttachmentRequestHandler.class);
        // One request covers both keys under tracking id t8.
        BulkAttachmentRequest request = BulkAttachmentRequest.of("t8", Optional.of(engine.order), IndexingTestEngine.ORDER_CLASS,
                List.of(first, second), 1L);

        // both documents fit one bulk
        RecordingIndexer large = new RecordingIndexer(null);
        handler.handle(request, large);
        // Under the default byte limit, both documents travel in a single bulk.
        assertEquals(List.of(2), large.sent.stream().map(List::size).toList());
        // Attachment documents are sent as upserts.
        assertTrue(large.sent.get(0).stream().allMatch(IndexContent::isUpsert));

        // a bound below two documents sends each in a bulk of its own
        System.setProperty("indexing/attachment/maxBulkBytes", "1000");
        RecordingIndexer bounded = new RecordingIndexer(null);
        handler.handle(request, bounded);
        assertEquals(List.of(1, 1), bounded.sent.stream().map(List::size).toList());

        // The second key is refused. The first bulk goes through, the second is sent and fails,
        // and the exception carries the request's tracking id.
        RecordingIndexer refusing = new RecordingIndexer(second);
        IndexingFailedException refused = assertThrows(IndexingFailedException.class, () -> handler.handle(request, refusing));
        assertEquals("t8", refused.getTrackingId());
        assertEquals(2, refusing.sent.size());
    }
}
