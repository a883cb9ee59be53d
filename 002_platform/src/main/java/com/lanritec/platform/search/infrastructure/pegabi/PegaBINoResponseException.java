package com.lanritec.platform.search.infrastructure.pegabi;

/**
 * The BI indexing endpoint did not answer.
 */
public class PegaBINoResponseException extends RuntimeException {

  public PegaBINoResponseException(String message, Throwable cause) {
    super(message, cause);
  }
}
