/*
 * Holds facts per class, keyed by class name, in separate maps filled by the add methods during
 * the flat pass. Resolved structures are added afterwards and read back by the resolver and the
 * parser. Lookups of unknown classes fall back to defaults: category OTHER, entity type CONCRETE,
 * an empty key bag, a null label, and empty parents or exclusions. isEmbedded combines the
 * category and the entity type, and it drives both the non-embedded stream and the embedded count.
 */
package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.model.CategoryType;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * What DataModelParser reads of the classes of a data model page: first each class's flat
 * definition (keys, type, label, category, parents, exclusions), then each class's resolved
 * structure.
 */
class DataModelScan {

  private final int formatVersion;
  private final Map<String, IndexablePropertyBag> keyDefinitions = new HashMap<>();
  private final Map<String, EntityType> entityTypes = new HashMap<>();
  private final Map<String, String> labels = new HashMap<>();
  private final Map<String, CategoryType> categories = new HashMap<>();
  private final ListMultimap<String, String> parents = ArrayListMultimap.create();
  /**
   * As a set multimap, a property excluded twice for a class is kept once, in first-seen order.
   * Parents and inherited exclusions keep duplicates.
   */
  private final SetMultimap<String, String> ftsExcluded = LinkedHashMultimap.create();
  private final ListMultimap<String, String> inheritFTSExclusion = ArrayListMultimap.create();
  private final Set<String> unstructured = new HashSet<>();
  /**
   * Insertion order is kept, so entities stream in the order they were resolved. Resolving a class
   * again replaces its structure but keeps its position.
   */
  private final Map<String, IndexablePropertyBag> resolved = new LinkedHashMap<>();

  DataModelScan(int aFormatVersion) {
    formatVersion = aFormatVersion;
  }

  /**
   * The bag is built now. A later call for the same class replaces it.
   */
  void addFlatKeyDefinition(String aClassName, IndexablePropertyBag.Builder aKeys) {
    keyDefinitions.put(aClassName, aKeys.build());
  }

  void addEntityType(String aClassName, EntityType aType) {
    entityTypes.put(aClassName, aType);
  }

  void addEntityLabel(String aClassName, String aLabel) {
    labels.put(aClassName, aLabel);
  }

  void addCategoryType(String aClassName, CategoryType aCategory) {
    categories.put(aClassName, aCategory);
  }

  void addParent(String aClassName, String aParent) {
    parents.put(aClassName, aParent);
  }

  void addFTSExcludedProperty(String aClassName, String aProperty) {
    ftsExcluded.put(aClassName, aProperty);
  }

  void addInheritFTSExclusionFromClasses(String aClassName, String aFromClass) {
    inheritFTSExclusion.put(aClassName, aFromClass);
  }

  /**
   * Records whether the class holds unstructured data (a missing property: it does not).
   */
  void setClassContainUnstructuredData(String aClassName, ClipboardProperty aProperty) {
    // Only "true", in any case, marks the class. Any other value clears an earlier mark, so the
    // last call wins.
    if (null != aProperty && "true".equalsIgnoreCase(aProperty.getStringValue())) {
      unstructured.add(aClassName);
    } else {
      unstructured.remove(aClassName);
    }
  }

  void addResolvedClass(String aClassName, IndexablePropertyBag aStructure) {
    resolved.put(aClassName, aStructure);
  }

  /**
   * @return the resolved structure of the class, once resolved.
   */
  Optional<IndexablePropertyBag> fetchResolvedClass(String aClassName) {
    return Optional.ofNullable(resolved.get(aClassName));
  }

  boolean isEmbedded(String aClassName) {
    // A class counts as embedded if either its category or its entity type says so. A class with
    // neither recorded compares against null and is not embedded.
    return CategoryType.EMBEDDED == categories.get(aClassName) || EntityType.EMBEDDED == entityTypes.get(aClassName);
  }

  /**
   * @return the resolved structures of the classes that are not embedded, in resolution order.
   */
  Stream<Map.Entry<String, IndexablePropertyBag>> streamNonEmbeddedEntities() {
    return resolved.entrySet().stream().filter(entry -> !isEmbedded(entry.getKey()));
  }

  int embedClassesSize() {
    // Only resolved classes are counted, so an embedded class seen only in the flat pass is left
    // out.
    return (int) resolved.keySet().stream().filter(this::isEmbedded).count();
  }

  Collection<String> fetchParents(String aClassName) {
    // Multimap get returns an empty collection for an unknown class, never null.
    return parents.get(aClassName);
  }

  CategoryType fetchCategoryType(String aClassName) {
    return categories.getOrDefault(aClassName, CategoryType.OTHER);
  }

  EntityType fetchEntityType(String aClassName) {
    return entityTypes.getOrDefault(aClassName, EntityType.CONCRETE);
  }

  IndexablePropertyBag fetchKeyProperties(String aClassName) {
    // IndexablePropertyBag.EMPTY is returned for a class without recorded keys, so a reference to
    // it gets no structure properties.
    return keyDefinitions.getOrDefault(aClassName, IndexablePropertyBag.EMPTY);
  }

  String fetchEntityLabel(String aClassName) {
    // Unlike the other lookups, this one has no default, so it returns null for a class without a
    // label.
    return labels.get(aClassName);
  }

  boolean isUnstructured(String aClassName) {
    return unstructured.contains(aClassName);
  }

  Collection<String> fetchFTSExcludedProperties(String aClassName) {
    return ftsExcluded.get(aClassName);
  }

  Collection<String> fetchInheritFTSExclusionFromClasses(String aClassName) {
    return inheritFTSExclusion.get(aClassName);
  }
}
