/*
 * Parameter types whose constant names equal their string forms, so valueOf and toString
 * round-trip.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.enums;

public enum ParameterType {
  STRING("STRING"),
  INTEGER("INTEGER"),
  DECIMAL("DECIMAL"),
  BOOLEAN("BOOLEAN");

  private final String type;

  ParameterType(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return this.type;
  }

  /**
   * A null or unmatched value falls back to STRING rather than throwing. valueOf is
   * case-sensitive, so "integer" also gives STRING.
   */
  public static ParameterType fromString(String type) {
    if (type == null) {
      return STRING;
    }

    try {
      return ParameterType.valueOf(type);
    } catch (IllegalArgumentException e) {
      return STRING;
    }
  }

}
