package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.lanritec.platform.indexer.engine.model.CategoryType;

/**
 * The category of a published class from its metadata type (pyMetadataType).
 */
public class CategoryTypeParser {

  /**
   * @param aClassName    the class (context only).
   * @param aMetadataType its metadata type.
   * @return the category named by the metadata type (in any case); OTHER for any other.
   */
  public CategoryType parse(String aClassName, String aMetadataType) {
    for (CategoryType category : CategoryType.values()) {
      if (category.getName().equalsIgnoreCase(aMetadataType)) {
        return category;
      }
    }
    return CategoryType.OTHER;
  }
}
