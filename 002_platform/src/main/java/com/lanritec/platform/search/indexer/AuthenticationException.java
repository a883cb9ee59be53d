package com.lanritec.platform.search.indexer;

/**
 * The search service refused the credentials of an indexing request.
 */
public class AuthenticationException extends IndexingResponseException {

  public AuthenticationException(String message) {
    super(message);
  }

  public AuthenticationException(String message, Throwable cause) {
    super(message, cause);
  }
}
