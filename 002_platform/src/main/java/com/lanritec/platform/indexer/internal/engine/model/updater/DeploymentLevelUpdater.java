package com.lanritec.platform.indexer.internal.engine.model.updater;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;
import com.lanritec.platform.indexer.internal.engine.model.DataModelMerger;
import com.lanritec.platform.indexer.internal.engine.model.parser.DataModelParser;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Deployment-level data model updater. This updater is responsible for merging data
 * model beans into one complete data model and providing it to the registry.
 *
 * Models are merged by the {@linkplain DataModelMerger} only within the scope of all
 * models of the same storage.
 */
public class DeploymentLevelUpdater implements DataModelUpdater.StorageLevelUpdater {

  /**
   * The module version.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The log to use.
   */
  private static final LogHelper oLog = new LogHelper(DeploymentLevelUpdater.class);

  /**
   * The data model parser.
   */
  private final DataModelParser parser;

  /**
   * The indexing registry.
   */
  private final GroupIndexingRegistry registry;

  /**
   * The database facade.
   */
  private final DataModelFacade database;

  /**
   * The merger for data models.
   */
  private final DataModelMerger merger;

  /**
   * Creates new instance of deployment updater.
   *
   * @param registry the registry to use.
   * @param parser   the parser to use.
   * @param merger   the data model merger.
   * @param database the database for data model record fetching.
   */
  @Inject
  public DeploymentLevelUpdater(
      final GroupIndexingRegistry registry,
      final DataModelParser parser,
      final DataModelMerger merger,
      final DataModelFacade database
  ) {
    // Null dependencies fail at injection time rather than on first update.
    this.registry = Objects.requireNonNull(registry);
    this.parser = Objects.requireNonNull(parser);
    this.merger = Objects.requireNonNull(merger);
    this.database = Objects.requireNonNull(database);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadDataModels(
      final ExternalStorageService storage,
      final Collection<ClipboardPage> dataModelPages
  ) {
    // On startup the given pages are used directly, with no database fetch. An empty or null
    // collection leaves the registry untouched.
    if (CollectionUtils.isNotEmpty(dataModelPages)) {
      updateMergedModels(
          dataModelPages,
          storage,
          RegistryUpdateTrigger.NODE_STARTUP
      );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateDataModels(
      final ExternalStorageService storage,
      final Collection<ClipboardPage> dataModelPages,
      final RegistryUpdateTrigger trigger
  ) {
    // The changed pages only signal that this storage needs an update. All model records of the
    // storage are fetched again, so the merged group is built from every model of that storage,
    // not just the changed ones.
    if (CollectionUtils.isNotEmpty(dataModelPages)) {
      // read all the data model records linked with the storage.
      final Collection<ClipboardPage> allModelPages =
          database.fetchModelPages(
              ImmutableList.of(
                  storage.getPrefix()
              ),
              DataModelFilterType.STORAGES
          );
      // Every page is parsed before the merge. An exception from any page propagates before the
      // registry is updated, so the registry keeps its earlier group for this storage.
      updateMergedModels(
          allModelPages,
          storage,
          trigger
      );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeDataModelByDatabaseKey(
      final String pzInsKey, final RegistryUpdateTrigger trigger
  ) {
    // The group is found by database key, and its storage is rebuilt from whatever records the
    // database now holds for it. Returns false only when no registered group has this key.
    return registry.findIndexableGroupByDatabaseKey(pzInsKey).map(group -> {
      // read all the data model records linked with the storage.
      final Collection<ClipboardPage> allModelPages =
          database.fetchModelPages(
              ImmutableList.of(
                  group.getExternalStorageType().getPrefix()
              ),
              DataModelFilterType.STORAGES
          );
      updateMergedModels(
          allModelPages,
          group.getExternalStorageType(),
          trigger
      );
      // True means the storage was rebuilt, whatever the rebuilt group now contains.
      return true;
    }).orElse(false);
  }

  /**
   * Merges data model beans into the "one", using the provided merger.
   *
   * @param dataModelPages the list of data model pages.
   * @param storage        the storage to which these models belong to.
   * @param trigger        the trigger of the registry update.
   */
  private void updateMergedModels(
      final Collection<ClipboardPage> dataModelPages,
      final ExternalStorageService    storage,
      RegistryUpdateTrigger trigger
  ) {
    // read all the data models as beans what encapsulates the structure of the
    // data model itself and derived from it an ability to index data.
    final Collection<IndexableGroup> parsedModels =
        dataModelPages.stream().map(
          parser::readDataModel
        ).collect(
            Collectors.toList()
        );

    // merge groups into the "one" using the same storage.
    final IndexableGroup mergedModel = merger.merge(
        "Deployment", storage, parsedModels
    );

    // update the registry.
    registry.updateGroupModels(
        ImmutableList.of(mergedModel), trigger
    );

    // log.
    if (oLog.isInfoEnabled()) {
      // The key logged is the merged group's key, named "Deployment" per storage, not any single
      // model's key.
      oLog.info(
          "[Indexer][Data model] Deployment-level data model '%s' for storage '%s' " +
              "has been initialized.", new Object[]{mergedModel.getKey(), storage.getPrefix()}
      );
    }
  }
}
