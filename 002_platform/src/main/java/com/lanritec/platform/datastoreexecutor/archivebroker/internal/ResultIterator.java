/*
 * Walks a list of rows in order and hands out batches of at most batchSize keys. It stops at the
 * row count or the record cap, whichever is lower.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;

import java.util.List;

/** Cuts fetched rows into crawler batches of the keys of one column, up to a total. */
public class ResultIterator {
  private final List<StringMap> results;
  private final int batchSize;
  private final int limit;
  private final String keyName;
  /**
   * Index of the next row to hand out; it starts at 0 and only grows.
   */
  private int position;

  public ResultIterator(List<StringMap> aResults, int aBatchSize, int aMaxRecords, String aKeyName) {
    results = aResults;
    batchSize = aBatchSize;
    // E.g. 25 rows with a cap of 20 and batches of 8 give batches of 8, 8 and 4 keys.
    limit = Math.min(aResults.size(), aMaxRecords);
    keyName = aKeyName;
  }

  public boolean hasNextBatch() {
    return position < limit;
  }

  public CrawlerBatch getNextCrawlerBatch() {
    int end = Math.min(position + batchSize, limit);
    String[] keys = new String[end - position];
    for (int i = position; i < end; i++) {
      keys[i - position] = results.get(i).getString(keyName);
    }
    position = end;
    return new CrawlerBatch(keys);
  }
}
