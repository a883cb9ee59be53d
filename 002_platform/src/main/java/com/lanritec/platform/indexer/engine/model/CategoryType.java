package com.lanritec.platform.indexer.engine.model;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The category of an indexable entity, from the metadata type of its published class.
 */
public enum CategoryType {

  WORK("Work"),
  DATA("Data"),
  RULE("Rule"),
  EMBEDDED("EmbedClass"),
  OTHER("Other");

  private static final List<CategoryType> DISPLAYED = ImmutableList.of(WORK, DATA, RULE);

  private final String name;

  CategoryType(String aName) {
    name = aName;
  }

  /**
   * @return the category's name (the metadata type it stands for).
   */
  public String getName() {
    return name;
  }

  /**
   * @return the categories whose entities the status pages show, in display order.
   */
  public static List<CategoryType> getDisplayedCategories() {
    return DISPLAYED;
  }
}
