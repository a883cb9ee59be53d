/*
 * A mutable description of one class in a data model being published, filled in step by step, for
 * example by the model factory's class modifier. Parents, class keys, properties and full-text
 * exclusions keep insertion order and drop duplicates. Parents use a contains check, keys and
 * exclusions use sets, and properties are keyed by name, with a later property replacing an
 * earlier one. The getters return the live collections, not copies, so changes made through them
 * alter the class.
 */
package com.lanritec.platform.indexer.publication.model;

import com.lanritec.platform.indexer.engine.model.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A class of a published data model: its keys, label, metadata type, parents, entity type, its
 * properties and the properties kept out of full-text search.
 */
public class PublishedClass {

  private final String className;
  private String label;
  private String metadataType;
  /**
   * A new class is concrete unless set otherwise, and unstructuredData and purelyVirtualClass
   * start false.
   */
  private EntityType entityType = EntityType.CONCRETE;
  private boolean unstructuredData;
  private boolean purelyVirtualClass;
  private final List<String> parents = new ArrayList<>();
  private final Set<String> classKeys = new LinkedHashSet<>();
  private final Map<String, PublishedProperty> properties = new LinkedHashMap<>();
  private final Set<String> ftsExcludedProperties = new LinkedHashSet<>();

  public PublishedClass(String aClassName) {
    className = Objects.requireNonNull(aClassName);
    // The label equals the class name until setLabel is called.
    label = aClassName;
  }

  public String getClassName() {
    return className;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String aLabel) {
    label = aLabel;
  }

  public String getMetadataType() {
    return metadataType;
  }

  public void setMetadataType(String aMetadataType) {
    metadataType = aMetadataType;
  }

  public EntityType getEntityType() {
    return entityType;
  }

  public void setEntityType(EntityType aEntityType) {
    entityType = aEntityType;
  }

  public boolean isUnstructuredData() {
    return unstructuredData;
  }

  public void setUnstructuredData(boolean aUnstructuredData) {
    unstructuredData = aUnstructuredData;
  }

  /**
   * @return whether the class has no class rule behind it (made up by the publication).
   */
  public boolean isPurelyVirtualClass() {
    return purelyVirtualClass;
  }

  public void setPurelyVirtualClass(boolean aPurelyVirtualClass) {
    purelyVirtualClass = aPurelyVirtualClass;
  }

  /**
   * @return the names of the parent classes.
   */
  public List<String> getParents() {
    return parents;
  }

  public void addParent(PublishedClass aParent) {
    addParent(aParent.getClassName());
  }

  public void addParent(String aParentClassName) {
    // A linear search on the list keeps order and skips repeats: adding A, B, A leaves [A, B].
    if (!parents.contains(aParentClassName)) {
      parents.add(aParentClassName);
    }
  }

  public Set<String> getClassKeys() {
    return classKeys;
  }

  public void addClassKey(String aKey) {
    classKeys.add(aKey);
  }

  /**
   * Adds the property; one of the same name is replaced.
   */
  public void addProperty(PublishedProperty aProperty) {
    // A replacement keeps the original position in the LinkedHashMap order. Adding x, y and then a
    // new x leaves the order x, y, with the new x.
    properties.put(aProperty.getPropertyName(), aProperty);
  }

  public Collection<PublishedProperty> getProperties() {
    // This is a live view of the values, and propertyCount is its size.
    return properties.values();
  }

  public int propertyCount() {
    return properties.size();
  }

  public Set<String> getFtsExcludedProperties() {
    return ftsExcludedProperties;
  }

  public void addFtsExcludedProperties(Collection<String> aProperties) {
    ftsExcludedProperties.addAll(aProperties);
  }

  @Override
  public String toString() {
    // Only the property names are listed, not their types.
    return "PublishedClass{" + className + ", properties=" + properties.keySet() + '}';
  }
}
