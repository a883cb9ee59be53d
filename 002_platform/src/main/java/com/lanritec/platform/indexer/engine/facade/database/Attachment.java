/*
 * An immutable attachment value made by the nested Builder. Each Builder setter returns the
 * builder for chaining, and build copies the current fields into a new Attachment. Fields never
 * set stay null, and size stays 0.
 */
package com.lanritec.platform.indexer.engine.facade.database;

/**
 * An attachment of an instance as it is indexed: its text content, memo, key and title, and its
 * size in bytes.
 */
public class Attachment {

  private final String content;
  private final String memo;
  private final String pzInsKey;
  private final String title;
  private final String key;
  /**
   * A long, so sizes above the int range fit.
   */
  private final long size;

  private Attachment(Builder builder) {
    this.content = builder.content;
    this.memo = builder.memo;
    this.pzInsKey = builder.pzInsKey;
    this.title = builder.title;
    this.key = builder.key;
    this.size = builder.size;
  }

  public String getContent() {
    return content;
  }

  public String getMemo() {
    return memo;
  }

  public String getPzInsKey() {
    return pzInsKey;
  }

  public String getTitle() {
    return title;
  }

  public String getKey() {
    return key;
  }

  public long getSize() {
    return size;
  }

  /**
   * Not thread-safe. A builder can be reused, and later builds see later changes, while
   * Attachments built earlier keep their own copies of the fields.
   */
  public static class Builder {
    private String content;
    private String memo;
    private String pzInsKey;
    private String title;
    private String key;
    private long size;

    public Builder content(String content) {
      this.content = content;
      return this;
    }

    public Builder memo(String memo) {
      this.memo = memo;
      return this;
    }

    public Builder pzInsKey(String pzInsKey) {
      this.pzInsKey = pzInsKey;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder key(String key) {
      this.key = key;
      return this;
    }

    public Builder size(long size) {
      this.size = size;
      return this;
    }

    /**
     * Nothing is validated, so an Attachment may be built with every field unset.
     */
    public Attachment build() {
      return new Attachment(this);
    }
  }
}
