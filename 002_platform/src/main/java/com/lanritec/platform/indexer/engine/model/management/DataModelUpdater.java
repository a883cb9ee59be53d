package com.lanritec.platform.indexer.engine.model.management;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;

/**
 * Brings the node's registry up to date with data model records (System-BI-PublishedDataModel).
 */
public interface DataModelUpdater {

  /** Loads the records at the node's start. */
  void loadDataModels(Collection<ClipboardPage> aDataModelPages);

  /** Updates the registry after the records changed. */
  void updateDataModels(Collection<ClipboardPage> aDataModelPages, RegistryUpdateTrigger aTrigger);

  /**
   * Updates the registry after the record of the key was removed.
   *
   * @return whether a group held the record.
   */
  boolean removeDataModelByDatabaseKey(String aPzInsKey, RegistryUpdateTrigger aTrigger);

  /**
   * Updates the registry with the records of one storage (bound by storage in the injector).
   */
  interface StorageLevelUpdater {

    void loadDataModels(ExternalStorageService aStorage, Collection<ClipboardPage> aDataModelPages);

    void updateDataModels(ExternalStorageService aStorage, Collection<ClipboardPage> aDataModelPages,
        RegistryUpdateTrigger aTrigger);

    boolean removeDataModelByDatabaseKey(String aPzInsKey, RegistryUpdateTrigger aTrigger);
  }
}
