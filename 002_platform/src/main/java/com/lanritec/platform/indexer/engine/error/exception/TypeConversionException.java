package com.lanritec.platform.indexer.engine.error.exception;

/**
 * A property value of an instance could not be converted to the type its indexed property has.
 */
public class TypeConversionException extends IndexerException {

  private final String pzInsKey;
  private final String property;

  public TypeConversionException(String pzInsKey, String property, Throwable cause) {
    super("Type conversion failed for property '" + property + "' of '" + pzInsKey + "'", cause);
    this.pzInsKey = pzInsKey;
    this.property = property;
  }

  public String getPzInsKey() {
    return pzInsKey;
  }

  public String getProperty() {
    return property;
  }
}
