package com.lanritec.platform.indexer.publication.model;

import java.util.Objects;

/**
 * A property of a published class: its name and type; a generated property names the generator of
 * its value, a page or page list property the class of its pages.
 */
public class PublishedProperty {

  private final String propertyName;
  private final PublishedType type;
  private final String generatorName;
  private final String embeddedClassName;
  private boolean indexWholePhrase = true;

  public PublishedProperty(String aPropertyName, PublishedType aType, String aGeneratorName, String aEmbeddedClassName) {
    propertyName = Objects.requireNonNull(aPropertyName);
    type = Objects.requireNonNull(aType);
    generatorName = aGeneratorName;
    embeddedClassName = aEmbeddedClassName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public PublishedType getType() {
    return type;
  }

  /**
   * @return the generator of the value, or null when the instance holds it.
   */
  public String getGeneratorName() {
    return generatorName;
  }

  /**
   * @return the class of the property's pages, or null for a scalar.
   */
  public String getEmbeddedClassName() {
    return embeddedClassName;
  }

  /**
   * @return whether the whole value is also indexed as one phrase.
   */
  public boolean isIndexWholePhrase() {
    return indexWholePhrase;
  }

  void indexWholePhrase(boolean aIndexWholePhrase) {
    indexWholePhrase = aIndexWholePhrase;
  }

  @Override
  public String toString() {
    return propertyName + ":" + type;
  }
}
