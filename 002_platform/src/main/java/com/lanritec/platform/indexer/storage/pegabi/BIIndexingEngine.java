/*
 * Gives access to the parts an indexing run of the BI storage works with: the controller, the
 * entity and group registries, the event bus and the database facade. The interface adds no
 * behaviour of its own.
 */
package com.lanritec.platform.indexer.storage.pegabi;

import com.google.common.eventbus.EventBus;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;

/**
 * The indexing engine of the BI storage and the parts it works with.
 */
public interface BIIndexingEngine {

  IndexingController getIndexingController();

  EntityIndexingRegistry getEntityIndexingRegistry();

  GroupIndexingRegistry getGroupIndexingRegistry();

  EventBus getIndexingEventBus();

  DatabaseFacade getDatabaseFacade();
}
