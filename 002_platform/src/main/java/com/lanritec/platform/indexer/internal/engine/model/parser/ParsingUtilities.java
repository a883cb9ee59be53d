package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;

/**
 * Reads the parts of a data model page.
 */
final class ParsingUtilities {

  private ParsingUtilities() {
  }

  /**
   * @param aKeyDefinition a key of a class (pyPropertyName, pyPropertyType).
   * @return the key property.
   */
  static IndexableProperty readKey(ClipboardPage aKeyDefinition) {
    return new IndexableProperty(aKeyDefinition.getString("pyPropertyName"), blankToNull(aKeyDefinition.getString("pyPropertyType")),
        null, null);
  }

  static String blankToNull(String aValue) {
    return null == aValue || aValue.isEmpty() ? null : aValue;
  }
}
