package com.lanritec.pegarules.priv.newapplication.datamgmt.enums;

/**
 * The enum define the data types for embedded properties
 */
public enum EmbeddedPropertyType {
  PAGE("Page"),

  PAGE_LIST("PageList");

  private final String type;

  EmbeddedPropertyType(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    // PAGE_LIST prints as "PageList", which valueOf does not accept as a constant name.
    return this.type;
  }
}
