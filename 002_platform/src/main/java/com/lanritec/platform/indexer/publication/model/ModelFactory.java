package com.lanritec.platform.indexer.publication.model;

import java.util.Set;

/**
 * Adds properties to the classes of a data model being published.
 */
public class ModelFactory {

  /**
   * @param aClass the class.
   * @return what adds properties to the class.
   */
  public ClassModifier forClass(PublishedClass aClass) {
    return new ClassModifier(aClass);
  }

  /**
   * Adds properties to one class.
   */
  public static class ClassModifier {

    private final PublishedClass publishedClass;

    ClassModifier(PublishedClass aClass) {
      publishedClass = aClass;
    }

    /**
     * Adds a property whose value the generator of the name computes at indexing.
     */
    public ClassModifier generatedProperty(String aName, PublishedType aType, String aGeneratorName) {
      publishedClass.addProperty(new PublishedProperty(aName, aType, aGeneratorName, null));
      return this;
    }

    /**
     * Adds a page or page list property whose pages are of the class.
     */
    public ClassModifier embeddedProperty(String aName, PublishedType aType, String aEmbeddedClassName) {
      publishedClass.addProperty(new PublishedProperty(aName, aType, null, aEmbeddedClassName));
      return this;
    }

    /**
     * Keeps the properties (dot notation) out of full-text search.
     */
    public ClassModifier ftsExcludedProperties(Set<String> aProperties) {
      publishedClass.addFtsExcludedProperties(aProperties);
      return this;
    }
  }
}
