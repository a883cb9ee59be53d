package com.lanritec.platform.indexer.engine.facade.database;

/**
 * Which published data model records (System-BI-PublishedDataModel) a query selects: all of
 * them, those of some storages (pyModelType) or those of some applications (pyAppName).
 */
public enum DataModelFilterType {

  ALL(null),
  STORAGES("pyModelType"),
  APPLICATIONS("pyAppName");

  private final String filterProperty;

  DataModelFilterType(String aFilterProperty) {
    filterProperty = aFilterProperty;
  }

  /**
   * @return the property whose values the filter matches; null for ALL.
   */
  public String getFilterProperty() {
    return filterProperty;
  }
}
