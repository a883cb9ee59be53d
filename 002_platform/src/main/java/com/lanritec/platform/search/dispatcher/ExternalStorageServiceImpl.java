package com.lanritec.platform.search.dispatcher;

/**
 * The external storages: the search and reporting service and the BI server.
 */
public enum ExternalStorageServiceImpl implements ExternalStorageService {

  SEARCH_SERVICE("SRS"),
  PEGA_BI("PegaBI");

  private final String prefix;

  ExternalStorageServiceImpl(String aPrefix) {
    prefix = aPrefix;
  }

  @Override
  public String getPrefix() {
    return prefix;
  }

  /**
   * @param aPrefix the prefix (a data model record's pyModelType).
   * @return the storage with that prefix.
   * @throws IllegalArgumentException when no storage has it.
   */
  public static ExternalStorageServiceImpl fromPrefix(String aPrefix) {
    for (ExternalStorageServiceImpl storage : values()) {
      if (storage.prefix.equals(aPrefix)) {
        return storage;
      }
    }
    throw new IllegalArgumentException("Unknown external storage '" + aPrefix + "'");
  }
}
