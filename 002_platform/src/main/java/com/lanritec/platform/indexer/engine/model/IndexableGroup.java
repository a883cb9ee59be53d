package com.lanritec.platform.indexer.engine.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A data model group: the indexable entities of one published data model (or the merge of several,
 * see DataModelMerger), with the keys of the data model records it was read from, its publication
 * time and its storage. Its key is its name.
 */
public final class IndexableGroup {

  private final String groupName;
  private final Set<String> databaseKeys;
  private final long publicationTime;
  private final ExternalStorageService storage;
  private final List<IndexableEntity> entities;

  private IndexableGroup(Builder aBuilder) {
    groupName = aBuilder.groupName;
    databaseKeys = ImmutableSet.copyOf(aBuilder.databaseKeys);
    publicationTime = aBuilder.publicationTime;
    storage = aBuilder.storage;
    ImmutableList.Builder<IndexableEntity> built = ImmutableList.builder();
    aBuilder.entities.values().forEach(entity -> built.add(entity.build(groupName, publicationTime, storage)));
    entities = built.build();
  }

  /**
   * @return the group's key: its name.
   */
  public String getKey() {
    return groupName;
  }

  public String getGroupName() {
    return groupName;
  }

  /**
   * @return the keys (pzInsKey) of the data model records the group was read from.
   */
  public Set<String> getDatabaseKeys() {
    return databaseKeys;
  }

  public long getPublicationTime() {
    return publicationTime;
  }

  public ExternalStorageService getExternalStorageType() {
    return storage;
  }

  public List<IndexableEntity> getEntities() {
    return entities;
  }

  /**
   * @param aEntityName the entity name.
   * @return the group's entity of that name.
   */
  public Optional<IndexableEntity> findEntity(String aEntityName) {
    return entities.stream().filter(entity -> entity.getEntityName().equals(aEntityName)).findFirst();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof IndexableGroup)) {
      return false;
    }
    IndexableGroup that = (IndexableGroup) o;
    return publicationTime == that.publicationTime && groupName.equals(that.groupName)
        && databaseKeys.equals(that.databaseKeys) && Objects.equals(storage, that.storage)
        && entities.equals(that.entities);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupName, databaseKeys, publicationTime);
  }

  @Override
  public String toString() {
    return "IndexableGroup{" + groupName + ", records=" + databaseKeys + ", published=" + publicationTime
        + ", entities=" + entities.size() + '}';
  }

  /**
   * Builds a group; an entity added again under the same name replaces the earlier one.
   */
  public static class Builder {

    private final String groupName;
    private final Set<String> databaseKeys = new LinkedHashSet<>();
    private long publicationTime;
    private ExternalStorageService storage;
    private final Map<String, IndexableEntity.Builder> entities = new LinkedHashMap<>();

    /**
     * @param aDatabaseKey the key (pzInsKey) of the data model record the group is read from.
     * @param aGroupName   the group's name (its key).
     */
    public Builder(String aDatabaseKey, String aGroupName) {
      groupName = Objects.requireNonNull(aGroupName);
      if (null != aDatabaseKey) {
        databaseKeys.add(aDatabaseKey);
      }
    }

    public String getGroupName() {
      return groupName;
    }

    public long getPublicationTime() {
      return publicationTime;
    }

    /**
     * Adds keys of further data model records the group is read from.
     */
    public Builder databaseKeys(Collection<String> aDatabaseKeys) {
      databaseKeys.addAll(aDatabaseKeys);
      return this;
    }

    public Builder publicationTime(long aPublicationTime) {
      publicationTime = aPublicationTime;
      return this;
    }

    public Builder storageService(ExternalStorageService aStorage) {
      storage = aStorage;
      return this;
    }

    public Builder entity(IndexableEntity.Builder aEntity) {
      entities.put(aEntity.getEntityName(), aEntity);
      return this;
    }

    /**
     * @return the number of entities added.
     */
    public int size() {
      return entities.size();
    }

    public IndexableGroup build() {
      return new IndexableGroup(this);
    }
  }
}
