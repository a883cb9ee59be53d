package com.lanritec.platform.indexer.publication.flow;

/**
 * What a publication flow run does with the data models of its applications.
 */
public enum FlowType {
  PUBLISH_DATA_MODEL,
  UNPUBLISH_DATA_MODEL
}
