/*
 * Pairs an IndexContent with a byte size set by its creator. The converter gives 0 for an instance
 * without attachments and otherwise the UTF-8 length of the document's JSON.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.platform.search.indexer.IndexContent;

/**
 * Content to index with its size in bytes.
 */
public class IndexContentBySize {

  private final IndexContent indexContent;
  private final long sizeInBytes;

  public IndexContentBySize(IndexContent indexContent, long sizeInBytes) {
    this.indexContent = indexContent;
    this.sizeInBytes = sizeInBytes;
  }

  public IndexContent getIndexContent() {
    return indexContent;
  }

  public long getSizeInBytes() {
    return sizeInBytes;
  }
}
