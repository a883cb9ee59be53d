package com.lanritec.pegarules.priv.newapplication.datamgmt.enums;

import com.lanritec.pegarules.priv.LogHelper;

/***
 * The enum define the data types for scalar properties
 */
public enum ScalarPropertyType {

  /**
   * Several constants share values. PICKLIST and USERREFERENCE are identical, and DOUBLE matches
   * DECIMAL, so only the constant name tells them apart.
   */
  DATE("Date", "pxDateTime", "Date"),
  DATETIME("DateTime", "pxDateTime", "DateTime"),
  DECIMAL("Decimal", "pxNumber", "Decimal"),
  INTEGER("Integer", "pxInteger", "Integer"),
  TEXT("Text", "pxTextInput", "TextInput"),
  TRUEFALSE("TrueFalse", "pxCheckbox", "Checkbox"),
  DOUBLE("Double", "pxNumber", "Decimal"),
  TIME("TimeOfDay", "pxDateTime", "Time"),
  PARAGRAPH("Text", "pxTextArea", "TextArea"),
  CURRENCY("Decimal", "pxCurrency", "Currency"),
  PICKLIST("Text", "pxDropdown", "Dropdown"),
  EMAIL("Text", "pxEmail", "Email"),
  PHONE("Text", "pxPhone", "Phone"),
  URL("Text", "pxURL", "URL"),
  PERCENTAGE("Decimal", "pxPercentage", "Percentage"),
  USERREFERENCE("Text", "pxDropdown", "Dropdown");

  private static final LogHelper logger = new LogHelper(ScalarPropertyType.class);
  private final String type;
  private final String control;
  private final String uitype;

  /**
   * Literal copies of strings that are also written inline above. Editing one does not update the
   * other.
   */
  private static class Constants {
    private static final String PX_DATE_TIME = "pxDateTime";
    private static final String DECIMAL = "Decimal";
  }

  /***
   * Constructor to initialize a property type.
   *
   * @param type    Data type of the property.
   * @param control Control used for the property.
   * @param uitype  UI type for the property.
   */
  ScalarPropertyType(final String type, final String control, final String uitype) {
    this.type = type;
    this.control = control;
    this.uitype = uitype;
  }

  /***
   * Get the control
   *
   * @return String control.
   */
  public String getControl() {
    return this.control;
  }

  /***
   * Get the UI type
   *
   * @return String uitype.
   */
  public String getUitype() {
    return this.uitype;
  }

  /***
   * Get the Property type
   *
   * @return String type.
   */
  public String getPropertyType() {
    return this.type;
  }

  /**
   * Find a type matching the property type provided
   *
   * @param type Type of property.
   * @return ScalarPropertyType matching the property type.
   */
  public static ScalarPropertyType findByPropertyType(String type) {

    // Matches the constant name, not the type string. "paragraph" gives PARAGRAPH, but
    // "TimeOfDay", TIME's own type, becomes "TIMEOFDAY" and falls back to TEXT. A null type throws
    // NullPointerException from toUpperCase, which is not caught.
    try {
      return valueOf(type.toUpperCase());
    } catch (IllegalArgumentException ex) {
      logger.warn("Invalid property type provided: %s , using TEXT as default type", new Object[] {type});
      return ScalarPropertyType.TEXT;
    }
  }

  /**
   * Print the type
   *
   * @return String type.
   */
  @Override
  public String toString() {
    // Returns the data type, which many constants share (for example "Text"), so it cannot
    // identify the constant.
    return this.type;
  }
}
