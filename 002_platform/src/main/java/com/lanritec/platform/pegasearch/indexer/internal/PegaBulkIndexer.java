/*
 * Collects index, update, upsert and delete requests for pages and writes them to the node's
 * SearchIndexes store in batches. addToIndex and deleteFromIndex turn a page into requests through
 * the index delegator and queue each one via addToBulkRequest. That method sends the whole queue
 * once it holds bulkSize entries, and processBulkRequest sends whatever is left. Both queue entry
 * points are synchronized on the indexer, so the pending list is only touched under that lock.
 * Each send answers with its success and failure counts and empties the queue.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A bulk of index and delete requests, sent to the search server's indexes (SearchIndexes) each time it holds
 * its size of them and when it is processed.
 */
public class PegaBulkIndexer implements BulkIndexer, BulkIndexUpdateAPI
{
    private static final LogHelper oLog = new LogHelper(PegaBulkIndexer.class);

    private final int bulkSize;
    private final List<IndexContent> pending = new ArrayList<>();
    private Map<String, Object> indexToMappings = new HashMap<>();

    /** Builds the index contents (requests) of a page. */
    private final IndexDelegatorInternal indexDelegator;

    public PegaBulkIndexer(int aBulkSize, IndexDelegatorInternal aIndexDelegator)
    {
        // A size of zero or less becomes 1, so every queued request is sent at once.
        bulkSize = Math.max(1, aBulkSize);
        indexDelegator = aIndexDelegator;
    }

    /** Adds the page's document (replacing the one of its key) to the bulk. */
    @Override
    public void addToIndex(ClipboardPage aPage, IndexDetails aIndexDetails)
    {
        // The delegator may return null or several contents for one page. add skips a null list
        // and queues each content in turn, so one page can cross the bulk size and trigger a send
        // part-way through its contents.
        add(indexDelegator.getIndexContent(aIndexDetails, aPage, false, false, new HashMap<>()));
    }

    /** Adds the deletion of the page's document to the bulk. */
    @Override
    public void deleteFromIndex(ClipboardPage aPage, IndexDetails aIndexDetails)
    {
        add(indexDelegator.getIndexContent(aIndexDetails, aPage, true, false, new HashMap<>()));
    }

    private void add(List<IndexContent> aContents)
    {
        if (aContents != null)
        {
            for (IndexContent content : aContents)
            {
                addToBulkRequest(content);
            }
        }
    }

    @Override
    public synchronized IndexResponse addToBulkRequest(IndexContent aContent)
    {
        pending.add(aContent);
        // Below the bulk size nothing is sent, and the answer counts 0 successes and 0 failures.
        // With bulkSize 3, the third call sends all three requests.
        return pending.size() >= bulkSize ? send() : new Response(0, 0);
    }

    @Override
    public synchronized IndexResponse processBulkRequest()
    {
        // Sends even a partial or empty queue; an empty one answers 0 and 0.
        return send();
    }

    @Override
    public void setIndexToMappingsMetadata(Map<String, Object> aIndexToMappings)
    {
        indexToMappings = aIndexToMappings;
    }

    private IndexResponse send()
    {
        SearchIndexes indexes = SearchIndexes.get();
        int success = 0;
        int failure = 0;
        for (IndexContent content : pending)
        {
            // Index names are lowercased, so requests naming an index in any letter case reach the
            // same stored index.
            String index = content.getIndexName().toLowerCase();
            try
            {
                if (content.isDelete())
                {
                    indexes.deleteById(index, content.getDocId());
                }
                else
                {
                    JSONObject json = content.getJson();
                    if (content.isUpdate() || content.isUpsert())
                    {
                        // An update merges its fields into the stored document; an upsert also creates a missing one.
                        String stored = indexes.get(index, content.getDocId());
                        // An update of a document that is not stored throws here and is counted as
                        // a failure by the catch below. An upsert goes on and stores its own
                        // fields as a new document.
                        if (stored == null && !content.isUpsert())
                        {
                            throw new IllegalStateException("document missing: " + content.getDocId());
                        }
                        if (stored != null)
                        {
                            JSONObject merged = (JSONObject) new JSONParser().parse(stored);
                            // New fields overwrite stored ones of the same name and the rest are
                            // kept: stored {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
                            merged.putAll(json);
                            json = merged;
                        }
                    }
                    indexes.put(index, content.getDocId(), json.toJSONString());
                }
                success++;
            }
            catch (RuntimeException | ParseException e)
            {
                // A failing request is logged and counted but does not stop the rest of the bulk.
                oLog.error(e, "Bulk request for document '%s' of index '%s' failed", content.getDocId(), index);
                failure++;
            }
        }
        // The queue is cleared whether its requests succeeded or failed, so failed ones are not
        // sent again.
        pending.clear();
        return new Response(success, failure);
    }

    /** The answer of one send. */
    private static class Response implements IndexResponse
    {
        private final int[] count;

        Response(int aSuccess, int aFailure)
        {
            // count[0] holds the successes and count[1] the failures, the order getCount reports
            // them in.
            count = new int[] { aSuccess, aFailure };
        }

        @Override
        public Set<String> getParseExceptionProperties()
        {
            // The Lucene indexes keep every value as text, so no value fails to parse for its mapping.
            return Collections.emptySet();
        }

        @Override
        public int[] getCount()
        {
            return count;
        }

        @Override
        public boolean hasAnyFailures()
        {
            return count[1] > 0;
        }
    }
}
