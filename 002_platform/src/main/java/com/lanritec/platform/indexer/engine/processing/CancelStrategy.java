package com.lanritec.platform.indexer.engine.processing;

/**
 * Decides whether a request taken from a queue is still to be processed (a canceled or superseded
 * one is not).
 */
public interface CancelStrategy {

  boolean accept(IndexRequest request);
}
