package com.lanritec.platform.indexer.engine.model;

import java.util.Locale;

/**
 * The type of a published class: a concrete class has instances of its own, an abstract one only
 * through its descendants, an embedded one only inside the pages of others.
 */
public enum EntityType {

  CONCRETE,
  ABSTRACT,
  EMBEDDED;

  /**
   * @param aValue the type's name in any case (a data model's pyPublishedClassType).
   * @return the type.
   * @throws IllegalArgumentException when the value names no type.
   */
  public static EntityType fromString(String aValue) {
    return valueOf(aValue.trim().toUpperCase(Locale.ROOT));
  }
}
