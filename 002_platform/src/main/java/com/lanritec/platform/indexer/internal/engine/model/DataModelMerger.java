package com.lanritec.platform.indexer.internal.engine.model;

import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Merges the data model groups of a storage into one group: the entities of every group (one of
 * the same name from a later publication replaces an earlier one), the records of every group and
 * the latest publication time.
 */
public class DataModelMerger {

  /**
   * @param aName    the name (key) of the merged group.
   * @param aStorage its storage.
   * @param aGroups  the groups.
   * @return the merged group.
   */
  public IndexableGroup merge(String aName, ExternalStorageService aStorage, Collection<IndexableGroup> aGroups) {
    List<IndexableGroup> byTime = aGroups.stream().sorted(Comparator.comparingLong(IndexableGroup::getPublicationTime))
        .collect(Collectors.toList());
    IndexableGroup.Builder merged = new IndexableGroup.Builder(null, aName).storageService(aStorage);
    long publicationTime = 0L;
    for (IndexableGroup group : byTime) {
      merged.databaseKeys(group.getDatabaseKeys());
      group.getEntities().forEach(entity -> merged.entity(entity.toBuilder()));
      publicationTime = Math.max(publicationTime, group.getPublicationTime());
    }
    return merged.publicationTime(publicationTime).build();
  }
}
