package com.lanritec.platform.indexer.engine.error.exception;

/**
 * A database error met while indexing or publishing; its cause is the database's exception.
 */
public class DatabaseIndexingException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public DatabaseIndexingException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
