package com.lanritec.platform.datastore;

/** A data store that is not configured as its use needs (unchecked). */
public class ConfigurationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ConfigurationException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
