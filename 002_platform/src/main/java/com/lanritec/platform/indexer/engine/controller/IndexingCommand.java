package com.lanritec.platform.indexer.engine.controller;

/**
 * A command on the indexing of entities or groups (start, cancel, purge); each is also a
 * ControllerCommand sent to the IndexingController.
 */
public interface IndexingCommand {
}
