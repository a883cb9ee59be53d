/*
 * Re-reads stored data model records and hands them to the updater, which rebuilds the registry
 * with the MODEL_RELOAD trigger. The registry lookup decides only how wide the fetch is; the
 * reload itself always goes through the updater.
 */
package com.lanritec.platform.indexer.internal.engine.model.management;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;

import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Reloads a group from the data model records: those of its storage when the registry knows the
 * group, else all of them.
 */
public class DataModelReloaderImpl implements DataModelReloader {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(DataModelReloaderImpl.class);

  private final GroupIndexingRegistry registry;
  private final DataModelFacade database;
  private final DataModelUpdater updater;

  @Inject
  public DataModelReloaderImpl(GroupIndexingRegistry aRegistry, DataModelFacade aDatabase, DataModelUpdater aUpdater) {
    registry = aRegistry;
    database = aDatabase;
    updater = aUpdater;
  }

  @Override
  public void reload(String aGroupName) {
    Optional<IndexableGroup> group = registry.findIndexableGroupByKey(aGroupName);
    // For a known group, only the records of its storage prefix are fetched. For an unknown group
    // the storage cannot be derived, so all records are fetched, which may reload models other
    // than the named one.
    Collection<ClipboardPage> pages = group.isPresent()
        ? database.fetchModelPages(ImmutableList.of(group.get().getExternalStorageType().getPrefix()), DataModelFilterType.STORAGES)
        : database.fetchModelPages(ImmutableList.of(), DataModelFilterType.ALL);
    // The logged count is the number of records fetched, not the number of entities.
    oLog.infoForced("[Indexer][Data model] Reloading the data model '%s' from %d records", aGroupName, pages.size());
    // MODEL_RELOAD tells the updater this is a reload, as opposed to the MODEL_CHANGE that
    // publication passes.
    updater.updateDataModels(pages, RegistryUpdateTrigger.MODEL_RELOAD);
  }
}
