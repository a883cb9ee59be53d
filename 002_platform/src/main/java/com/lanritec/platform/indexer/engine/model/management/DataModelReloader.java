package com.lanritec.platform.indexer.engine.model.management;

/**
 * Reads a data model group again from its published data model records.
 */
public interface DataModelReloader {

  /**
   * @param aGroupName the name (key) of the group to reload.
   */
  void reload(String aGroupName);
}
