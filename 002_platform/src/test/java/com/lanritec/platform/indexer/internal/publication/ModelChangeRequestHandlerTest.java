package com.lanritec.platform.indexer.internal.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Key;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequest;
import com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequestHandler;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.time.Clock;

import org.junit.jupiter.api.Test;

/** IDX-5: a model change is published once after the debounce; changes not allowed are not. */
class ModelChangeRequestHandlerTest {

    private static ModelChangeRequest change(String aRuleset, long aTimestamp) {
        return ModelChangeRequest.ofApplication(ExternalStorageServiceImpl.SEARCH_SERVICE, PublicationConstants.APPLICATIONS,
                aRuleset, "change-" + aTimestamp, aTimestamp, "track-" + aTimestamp);
    }

    /** The published records, removed after counting. */
    private static int published(IndexingTestSupport aSupport) throws Exception {
        int count = ((EngineDatabase) aSupport.thread.getDatabase()).list(PublicationConstants.DATA_MODEL_CLASS).size();
        aSupport.sql("DELETE FROM pr_sys_bi_publisheddatamodel");
        return count;
    }

    @Test
    void publishesOnceAfterTheDebounceAndNotWhenNotAllowed() throws Exception {
        try (IndexingTestSupport support = new IndexingTestSupport(3_600_000L)) {
            ModelChangeRequestHandler handler = support.injector.getInstance(ModelChangeRequestHandler.class);
            Clock clock = support.injector.getInstance(Key.get(Clock.class, Indexing.class));
            SystemSettings settings = support.injector.getInstance(SystemSettings.class);
            long before = clock.millis() - 1_000L;

            handler.handle(change(null, before), null);
            assertEquals(1, published(support));
            // made before the last publication started: already in it
            handler.handle(change(null, before + 1), null);
            assertEquals(0, published(support));

            settings.setDynamic("indexing", "model/ignoredRulesets", "IdxIgnored");
            handler.handle(change("IdxIgnored", clock.millis() + 1_000L), null);
            settings.setDynamic("indexing", "model/automaticUpdate", "false");
            handler.handle(change(null, clock.millis() + 1_000L), null);
            assertEquals(0, published(support));

            settings.setDynamic("indexing", "model/automaticUpdate", "true");
            handler.handle(change("IdxApp", clock.millis() + 1_000L), null);
            assertEquals(1, published(support));
        }
    }
}
