package com.lanritec.platform.search.infrastructure.srs;

/**
 * The body of the search and reporting service's answer could not be read.
 */
public class SRSResponseException extends Exception {

  private static final long serialVersionUID = 1L;

  public SRSResponseException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
