package com.lanritec.platform.indexer.engine.configuration;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import java.util.Set;

import javax.inject.Inject;

/**
 * The indexing service's settings (indexing/* in the node's settings), read each time they are
 * asked for.
 */
public class IndexerSettings {

  static final String OWNER = "indexing";

  private final SystemSettings settings;

  @Inject
  public IndexerSettings(SystemSettings aSettings) {
    settings = aSettings;
  }

  /** The most instances in one bulk of a batch indexing run (indexing/maxBulkSize; 500). */
  public int getMaxBulkSize() {
    return getInt("maxBulkSize", 500);
  }

  /** How often a bulk that is too large is halved before it fails (indexing/maxBulkDivisionSteps; 3). */
  public int getMaxBulkDivisionSteps() {
    return getInt("maxBulkDivisionSteps", 3);
  }

  /** Whether a changed application's data model is published again (indexing/model/automaticUpdate; true). */
  public boolean isModelAutomaticUpdateEnabled() {
    return !"false".equalsIgnoreCase(get("model/automaticUpdate"));
  }

  /** The rulesets whose changes publish no data model (indexing/model/ignoredRulesets, comma separated). */
  public Set<String> getModelIgnoredRulesets() {
    return getSet("model/ignoredRulesets");
  }

  /** The largest attachment that is indexed, in MB (indexing/attachment/maxSizeMB; 25). */
  public int getMaximalSizeOfAttachmentInMB() {
    return getInt("attachment/maxSizeMB", 25);
  }

  /** The most unstructured properties of an instance that are indexed (indexing/unstructured/maxPropertyCount; 1000). */
  public int getMaxUnstructuredPropertyCount() {
    return getInt("unstructured/maxPropertyCount", 1000);
  }

  /** How deep the unstructured properties of an instance are followed (indexing/unstructured/maxDepth; 5). */
  public int getMaxUnstructuredTraversalDepth() {
    return getInt("unstructured/maxDepth", 5);
  }

  /** The unstructured properties that are not indexed (indexing/unstructured/ignoredProperties, comma separated). */
  public Set<String> getIgnoredUnstructuredProperties() {
    return getSet("unstructured/ignoredProperties");
  }

  /** The most bytes of documents with attachments in one bulk (indexing/attachment/maxBulkBytes; 10 MB). */
  public long getMaxAttachmentBulkSizeInBytes() {
    return getInt("attachment/maxBulkBytes", 10 * 1024 * 1024);
  }

  private String get(String aName) {
    return settings.getDynamic(OWNER, aName);
  }

  private int getInt(String aName, int aDefault) {
    return settings.getAsInt(OWNER + "/" + aName, aDefault);
  }

  private Set<String> getSet(String aName) {
    String value = get(aName);
    return null == value ? ImmutableSet.of()
        : ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(value));
  }
}
