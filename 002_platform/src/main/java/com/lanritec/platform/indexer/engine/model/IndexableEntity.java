package com.lanritec.platform.indexer.engine.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A class whose instances are indexed: an entity of a data model group (IndexableGroup). Its key
 * is the group's name and the entity's name, joined by KEY_SEPARATOR; it carries the group's
 * publication time and storage.
 */
public final class IndexableEntity {

  /** Joins the group name and the entity name in an entity key. */
  public static final String KEY_SEPARATOR = "#";

  private final String entityName;
  private final String dbClassName;
  private final String groupName;
  private final long publicationTime;
  private final ExternalStorageService storage;
  private final List<String> parents;
  private final CategoryType categoryType;
  private final EntityType entityType;
  private final IndexablePropertyBag keyProperties;
  private final String entityLabel;
  private final IndexablePropertyBag directStructure;
  private final IndexablePropertyBag flatStructure;
  private final boolean unstructuredData;
  private final Set<String> ftsExcludedProperties;
  private final List<String> inheritFTSExclusionFromClasses;

  private IndexableEntity(Builder aBuilder, String aGroupName, long aPublicationTime, ExternalStorageService aStorage) {
    entityName = aBuilder.entityName;
    dbClassName = aBuilder.dbClassName;
    groupName = Objects.requireNonNull(aGroupName);
    publicationTime = aPublicationTime;
    storage = aStorage;
    parents = ImmutableList.copyOf(aBuilder.parents);
    categoryType = aBuilder.categoryType;
    entityType = aBuilder.entityType;
    keyProperties = aBuilder.keyProperties;
    entityLabel = null != aBuilder.entityLabel ? aBuilder.entityLabel : aBuilder.entityName;
    directStructure = aBuilder.structure.build();
    // the flat structure is what an instance page of the entity carries at its top level: its
    // keys and its own properties.
    flatStructure = new IndexablePropertyBag.Builder().properties(keyProperties).properties(directStructure).build();
    unstructuredData = aBuilder.unstructuredData;
    ftsExcludedProperties = ImmutableSet.copyOf(aBuilder.ftsExcludedProperties);
    inheritFTSExclusionFromClasses = ImmutableList.copyOf(aBuilder.inheritFTSExclusionFromClasses);
  }

  /**
   * @param aEntityName  the entity name.
   * @param aDbClassName the class whose instances are indexed.
   * @return a builder of the entity.
   */
  public static Builder entity(String aEntityName, String aDbClassName) {
    return new Builder(aEntityName, aDbClassName);
  }

  /**
   * @param aEntityKey an entity key (getKey()).
   * @return the name of the entity's group; a key without a separator is taken as a group name.
   */
  public static String extractGroupName(String aEntityKey) {
    int separator = aEntityKey.lastIndexOf(KEY_SEPARATOR);
    return separator < 0 ? aEntityKey : aEntityKey.substring(0, separator);
  }

  /**
   * @param aGroupName  the group name.
   * @param aEntityName the entity name.
   * @return the key of the entity of that name in that group.
   */
  public static String createKey(String aGroupName, String aEntityName) {
    return aGroupName + KEY_SEPARATOR + aEntityName;
  }

  public String getKey() {
    return createKey(groupName, entityName);
  }

  public String getEntityName() {
    return entityName;
  }

  public String getDbClassName() {
    return dbClassName;
  }

  public String getGroupName() {
    return groupName;
  }

  /**
   * @return the publication time of the entity's data model (epoch milliseconds).
   */
  public long getPublicationTime() {
    return publicationTime;
  }

  public ExternalStorageService getExternalStorageType() {
    return storage;
  }

  public List<String> getParents() {
    return parents;
  }

  public CategoryType getCategoryType() {
    return categoryType;
  }

  public EntityType getEntityType() {
    return entityType;
  }

  public IndexablePropertyBag getKeyProperties() {
    return keyProperties;
  }

  public String getEntityLabel() {
    return entityLabel;
  }

  /**
   * @return the entity's own published properties.
   */
  public IndexablePropertyBag getDirectStructure() {
    return directStructure;
  }

  /**
   * @return the top-level properties of an instance: the keys and the entity's own properties.
   */
  public IndexablePropertyBag getFlatStructure() {
    return flatStructure;
  }

  public boolean hasUnstructuredData() {
    return unstructuredData;
  }

  public Set<String> getFtsExcludedProperties() {
    return ftsExcludedProperties;
  }

  /**
   * @return a builder holding the entity's own definition, to add it to another group.
   */
  public Builder toBuilder() {
    return new Builder(entityName, dbClassName).parents(parents).category(categoryType).entityType(entityType)
        .keyProperties(keyProperties).entityLabel(entityLabel).structure(directStructure)
        .unstructuredData(unstructuredData).ftsExcludedProperties(ftsExcludedProperties)
        .inheritFTSExclusionFromClasses(inheritFTSExclusionFromClasses);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof IndexableEntity)) {
      return false;
    }
    IndexableEntity that = (IndexableEntity) o;
    return publicationTime == that.publicationTime && entityName.equals(that.entityName)
        && groupName.equals(that.groupName) && Objects.equals(dbClassName, that.dbClassName)
        && Objects.equals(storage, that.storage);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupName, entityName, dbClassName, publicationTime);
  }

  @Override
  public String toString() {
    return "IndexableEntity{" + getKey() + ", class=" + dbClassName + ", published=" + publicationTime + '}';
  }

  /**
   * Builds an entity; its group (IndexableGroup.Builder) gives it the group name, publication time
   * and storage.
   */
  public static class Builder {

    private final String entityName;
    private final String dbClassName;
    private Collection<String> parents = ImmutableList.of();
    private CategoryType categoryType = CategoryType.OTHER;
    private EntityType entityType = EntityType.CONCRETE;
    private IndexablePropertyBag keyProperties = IndexablePropertyBag.EMPTY;
    private String entityLabel;
    private final IndexablePropertyBag.Builder structure = new IndexablePropertyBag.Builder();
    private boolean unstructuredData;
    private Collection<String> ftsExcludedProperties = ImmutableList.of();
    private Collection<String> inheritFTSExclusionFromClasses = ImmutableList.of();

    public Builder(String aEntityName, String aDbClassName) {
      entityName = Objects.requireNonNull(aEntityName);
      dbClassName = aDbClassName;
    }

    public String getEntityName() {
      return entityName;
    }

    public Builder parents(Collection<String> aParents) {
      parents = aParents;
      return this;
    }

    public Builder category(CategoryType aCategoryType) {
      categoryType = aCategoryType;
      return this;
    }

    public Builder entityType(EntityType aEntityType) {
      entityType = aEntityType;
      return this;
    }

    public Builder keyProperties(IndexablePropertyBag aKeyProperties) {
      keyProperties = aKeyProperties;
      return this;
    }

    public Builder entityLabel(String aEntityLabel) {
      entityLabel = aEntityLabel;
      return this;
    }

    /**
     * Adds the properties of the bag to the entity's own structure.
     */
    public Builder structure(IndexablePropertyBag aStructure) {
      structure.properties(aStructure);
      return this;
    }

    /**
     * Adds scalar properties of the given names to the entity's own structure.
     */
    public Builder properties(Collection<String> aPropertyNames) {
      aPropertyNames.forEach(name -> structure.property(new IndexableProperty(name, null, null, null)));
      return this;
    }

    public Builder unstructuredData(boolean aUnstructuredData) {
      unstructuredData = aUnstructuredData;
      return this;
    }

    public Builder ftsExcludedProperties(Collection<String> aProperties) {
      ftsExcludedProperties = aProperties;
      return this;
    }

    public Builder inheritFTSExclusionFromClasses(Collection<String> aClasses) {
      inheritFTSExclusionFromClasses = aClasses;
      return this;
    }

    IndexableEntity build(String aGroupName, long aPublicationTime, ExternalStorageService aStorage) {
      return new IndexableEntity(this, aGroupName, aPublicationTime, aStorage);
    }
  }
}
