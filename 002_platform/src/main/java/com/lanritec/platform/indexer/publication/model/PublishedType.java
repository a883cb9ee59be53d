package com.lanritec.platform.indexer.publication.model;

/**
 * The type of a published property.
 */
public enum PublishedType {
  TEXT,
  IDENTIFIER,
  TRUEFALSE,
  INTEGER,
  DECIMAL,
  DATE,
  DATETIME,
  PAGE,
  PAGE_LIST
}
