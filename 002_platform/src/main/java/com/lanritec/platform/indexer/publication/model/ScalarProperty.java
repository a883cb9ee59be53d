package com.lanritec.platform.indexer.publication.model;

/**
 * A text property whose value the instance holds.
 */
public class ScalarProperty extends PublishedProperty {

  public ScalarProperty(String aPropertyName) {
    super(aPropertyName, PublishedType.TEXT, null, null);
  }

  /**
   * @param aIndexWholePhrase whether the whole value is also indexed as one phrase.
   * @return this property.
   */
  public ScalarProperty setIndexWholePhrase(boolean aIndexWholePhrase) {
    indexWholePhrase(aIndexWholePhrase);
    return this;
  }
}
