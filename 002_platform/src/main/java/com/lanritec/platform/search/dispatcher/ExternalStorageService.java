package com.lanritec.platform.search.dispatcher;

/**
 * An external storage that the indexing service publishes data models to and indexes data in.
 */
public interface ExternalStorageService {

  /**
   * @return the storage's prefix: the value of a data model record's pyModelType.
   */
  String getPrefix();
}
