package com.lanritec.platform.datastoreexecutor.crawler.internal.model;

/** The keys of the parent cases that one crawler task takes. */
public class CrawlerBatch {
  private final String[] keys;

  public CrawlerBatch(String[] aKeys) {
    keys = aKeys;
  }

  public String[] getKeys() {
    return keys;
  }
}
