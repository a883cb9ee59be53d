package com.lanritec.platform.search.infrastructure.srs;

/**
 * The endpoints of the search and reporting service.
 */
public enum SRSEndpointType {

  /** Data model publication and deletion. */
  MODEL("/model"),
  /** The documents of an index (the index name follows the path). */
  DOCUMENTS("/documents/");

  private final String path;

  SRSEndpointType(String aPath) {
    path = aPath;
  }

  /**
   * @return the endpoint's path below the service's address.
   */
  public String getPath() {
    return path;
  }
}
