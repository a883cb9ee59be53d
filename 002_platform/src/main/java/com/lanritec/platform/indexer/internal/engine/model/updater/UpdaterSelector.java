package com.lanritec.platform.indexer.internal.engine.model.updater;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * This is real entry point for data model update; it splits data models by storage
 * type and uses appropriate handlers for update.
 */
public class UpdaterSelector implements DataModelUpdater {

  /**
   * The module version.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The logger.
   */
  private static final LogHelper oLog = new LogHelper(UpdaterSelector.class);

  /**
   * The map of internal storage-level updaters.
   */
  private final Map<ExternalStorageService, StorageLevelUpdater> storageUpdaters;

  /**
   * The registry of the data models.
   */
  private final GroupIndexingRegistry registry;

  /**
   * The storage bridge.
   */
  private final StorageBridge storageBridge;

  /**
   * The storage-level action.
   */
  @FunctionalInterface
  private interface StorageAction {
    /**
     * This lets load and update share the grouping and availability checks. It is called once per
     * storage.
     */
    void perform(
        ExternalStorageService storage,
        Collection<ClipboardPage> models,
        StorageLevelUpdater updater
    );
  }

  /**
   * Creates new instance of data model updater.
   *
   * @param storageUpdaters  the map of internal updaters.
   * @param registry         the registry to use in the update.
   * @param storageBridge    the bridge for storage search.
   */
  @Inject
  public UpdaterSelector(
      final Map<ExternalStorageService, StorageLevelUpdater> storageUpdaters,
      final GroupIndexingRegistry registry, final StorageBridge storageBridge
  ) {
    // ImmutableMap.copyOf takes a snapshot, so later changes to the injected map are not seen. It
    // rejects null keys and values.
    this.storageUpdaters = ImmutableMap.copyOf(storageUpdaters);
    this.registry = Objects.requireNonNull(registry);
    this.storageBridge = Objects.requireNonNull(storageBridge);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadDataModels(Collection<ClipboardPage> dataModelPages) {
    // Load and update differ only in which updater method runs and whether a trigger is passed.
    forEachStorage(
        dataModelPages, (storage, models, updater) -> updater.loadDataModels(
            storage, models
        )
    );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateDataModels(
      Collection<ClipboardPage> dataModelPages, RegistryUpdateTrigger trigger
  ) {
    forEachStorage(
        dataModelPages, (storage, models, updater) -> updater.updateDataModels(
            storage, models, trigger
        )
    );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeDataModelByDatabaseKey(
      String pzInsKey, RegistryUpdateTrigger registryUpdateTrigger
  ) {
    // Delegation happens only for an available storage that has an updater. Otherwise the result
    // is false, the same as for an unknown key. The delegate looks the key up in the registry
    // again.
    return registry.findIndexableGroupByDatabaseKey(pzInsKey).filter(
        // only care about this record if the storage is available.
        group -> storageBridge.isAvailable(group.getExternalStorageType())
    ).flatMap(
        group -> Optional.ofNullable(
            storageUpdaters.get(
                group.getExternalStorageType()
            )
        )
    ).map(
        updater -> updater.removeDataModelByDatabaseKey(
            pzInsKey, registryUpdateTrigger
        )
    ).orElse(
        false
    );
  }

  /**
   * Organizes all the model pages by the storage.
   *
   * @param dataModelPages  the list of all models to organize.
   * @return organized updated content.
   */
  private Multimap<ExternalStorageService, ClipboardPage> organizeModelPages(
      final Collection<ClipboardPage> dataModelPages
  ) {
    // LinkedListMultimap keeps insertion order. Storages are visited in the order first seen, and
    // each updater gets its pages in input order.
    final Multimap<ExternalStorageService, ClipboardPage> organizer =
        LinkedListMultimap.create(dataModelPages.size());

    for (final ClipboardPage model : dataModelPages) {
      final ExternalStorageService storage = storageBridge.selectStorage(
          "pyModelType", model
      );
      // Pages with no resolvable storage are dropped here without any log entry.
      if (null != storage) {
        organizer.put(
          storage, model
        );
      }
    }

    return organizer;
  }

  /**
   * Iterates through all the storage and if it is the storage is available, it applies
   * the given action.
   *
   * @param dataModelPages the list of pages to process.
   * @param action         the action to apply for each storage.
   */
  private void forEachStorage(
      final Collection<ClipboardPage> dataModelPages, final StorageAction action
  ) {
    // organize all the models by the storage.
    final Multimap<ExternalStorageService, ClipboardPage> organizer =
        organizeModelPages(dataModelPages);

    // and fire everything.
    for (final ExternalStorageService storage : organizer.keySet()) {
      // ensure we know about this storage, otherwise we do not care about this data
      // model content.
      if (storageBridge.isAvailable(storage)) {
        // get all models for this storage.
        final Collection<ClipboardPage> models = organizer.get(storage);

        // properly fetch the updater and forward the content.
        final StorageLevelUpdater updater = storageUpdaters.get(storage);
        // Each updater is called once per storage with all of that storage's pages.
        if (null != updater) {
          action.perform(
              storage, models, updater
          );
        } else {
          // A storage without an updater is only logged. Its pages are skipped and the remaining
          // storages are still processed.
          oLog.warn("[Indexer][Data model] Changes for storage '%s' " +
              "received, no model updater has been defined for it.", new Object[]{storage.getPrefix()}
          );
        }
      } else {
        // Pages for an unavailable storage are skipped with a warning, and processing moves on to
        // the next storage.
        oLog.warn("[Indexer][Data model] Changes for storage '%s' " +
            "received, but is it not available", new Object[]{storage.getPrefix()}
        );
      }
    }
  }
}
