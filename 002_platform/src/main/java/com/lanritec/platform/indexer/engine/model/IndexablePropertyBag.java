package com.lanritec.platform.indexer.engine.model;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The properties of an entity (or of the pages of a page property) by name, in published order.
 */
public class IndexablePropertyBag {

  /** A bag without properties. */
  public static final IndexablePropertyBag EMPTY = new Builder().build();

  private final Map<String, IndexableProperty> properties;

  private IndexablePropertyBag(Map<String, IndexableProperty> aProperties) {
    properties = ImmutableMap.copyOf(aProperties);
  }

  /**
   * @param aName the property name.
   * @return the property of that name.
   */
  public Optional<IndexableProperty> getProperty(String aName) {
    return Optional.ofNullable(properties.get(aName));
  }

  /**
   * @return the names of the properties, in published order.
   */
  public Collection<String> getPropertyNames() {
    return properties.keySet();
  }

  /**
   * @return the properties, in published order.
   */
  public Collection<IndexableProperty> getProperties() {
    return properties.values();
  }

  public int size() {
    return properties.size();
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof IndexablePropertyBag && properties.equals(((IndexablePropertyBag) o).properties));
  }

  @Override
  public int hashCode() {
    return Objects.hash(properties);
  }

  @Override
  public String toString() {
    return properties.values().toString();
  }

  /**
   * Collects the properties of a bag; a property added again under the same name replaces the
   * earlier one.
   */
  public static class Builder {

    private final Map<String, IndexableProperty> properties = new LinkedHashMap<>();

    public Builder property(IndexableProperty aProperty) {
      properties.put(aProperty.getName(), aProperty);
      return this;
    }

    /**
     * Adds every property of the bag.
     */
    public Builder properties(IndexablePropertyBag aBag) {
      aBag.getProperties().forEach(this::property);
      return this;
    }

    public int size() {
      return properties.size();
    }

    public IndexablePropertyBag build() {
      return new IndexablePropertyBag(properties);
    }
  }
}
