package com.lanritec.platform.search.indexer;

/**
 * The search service refused the indexed instances of a class as too large.
 */
public class LargePayloadException extends IndexingResponseException {

  private final String className;

  public LargePayloadException(String message, String className) {
    super(message);
    this.className = className;
  }

  public String getClassName() {
    return className;
  }
}
