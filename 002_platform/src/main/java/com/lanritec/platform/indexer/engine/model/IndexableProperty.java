package com.lanritec.platform.indexer.engine.model;

import java.util.Objects;
import java.util.Optional;

/**
 * A property of an indexable entity: its name, its published type, the generator that computes
 * its value (a generated property has no value of its own on the page) and, for a page or page
 * list, the structure of its pages.
 */
public class IndexableProperty {

  private final String name;
  private final String type;
  private final String generatorName;
  private final IndexablePropertyBag structure;

  /**
   * @param aName          the property name.
   * @param aType          the published type (TEXT, PAGE, PAGE_LIST, ...).
   * @param aGeneratorName the value generator's name, or null when the page holds the value.
   * @param aStructure     the structure of the property's pages, or null for a scalar.
   */
  public IndexableProperty(String aName, String aType, String aGeneratorName, IndexablePropertyBag aStructure) {
    name = Objects.requireNonNull(aName);
    type = aType;
    generatorName = aGeneratorName;
    structure = aStructure;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public boolean isGenerated() {
    return null != generatorName;
  }

  public Optional<String> getGeneratorName() {
    return Optional.ofNullable(generatorName);
  }

  /**
   * @return the structure of the property's pages; empty for a scalar.
   */
  public Optional<IndexablePropertyBag> getStructure() {
    return Optional.ofNullable(structure);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof IndexableProperty)) {
      return false;
    }
    IndexableProperty that = (IndexableProperty) o;
    return name.equals(that.name) && Objects.equals(type, that.type)
        && Objects.equals(generatorName, that.generatorName) && Objects.equals(structure, that.structure);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type, generatorName);
  }

  @Override
  public String toString() {
    return name + (null != type ? ":" + type : "");
  }
}
