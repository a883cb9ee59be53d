package com.lanritec.platform.indexer.internal.engine.serializer;

/**
 * The key of an attachment and its class (its type: Data-WorkAttach-File for a file).
 */
public class AttachmentKeyByType {

  private final String key;
  private final String type;

  public AttachmentKeyByType(String key, String type) {
    this.key = key;
    this.type = type;
  }

  public String getKey() {
    return key;
  }

  public String getType() {
    return type;
  }
}
