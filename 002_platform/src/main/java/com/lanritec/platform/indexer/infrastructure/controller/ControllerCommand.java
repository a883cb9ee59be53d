package com.lanritec.platform.indexer.infrastructure.controller;

/**
 * A command sent to the IndexingController; the CommandHandler of its class carries it out.
 */
public interface ControllerCommand {
}
