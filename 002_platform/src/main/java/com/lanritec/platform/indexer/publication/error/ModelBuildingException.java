package com.lanritec.platform.indexer.publication.error;

/**
 * A data model could not be built from the class structure.
 */
public class ModelBuildingException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ModelBuildingException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
