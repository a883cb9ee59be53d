/*
 * Builds its message from the failed bulk responses: their count, then each response's count
 * array. For example, two failures read "2 bulk(s): [98, 2], [0, 100] (succeeded, failed)".
 */
package com.lanritec.platform.indexer.internal.engine.error.exception;

import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.search.indexer.IndexResponse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The service answered index requests with failures.
 */
public class IndexingFailedException extends IndexerException {

  public IndexingFailedException(List<IndexResponse> failures, String trackingId) {
    super("The service reported failures in " + failures.size() + " bulk(s): "
        + failures.stream().map(it -> Arrays.toString(it.getCount())).collect(Collectors.joining(", "))
        + " (succeeded, failed)");
    // The request's tracking id is attached here, so the handlers need not add it.
    setTrackingId(trackingId);
  }
}
