package com.lanritec.platform.search.infrastructure.srs;

/**
 * The search and reporting service could not be reached (or no service token was had).
 */
public class SRSConnectorException extends Exception {

  private static final long serialVersionUID = 1L;

  public SRSConnectorException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
