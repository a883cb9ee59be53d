package com.lanritec.platform.indexer.publication.metadata;

import java.util.Set;

/**
 * The properties a storage's data models always carry or never carry, by class.
 */
public interface ModelPropertySource {

  /**
   * @return the prefix of the storage (pyModelType) the source is for.
   */
  String getModelTypeName();

  /**
   * @return the properties the class always carries ("@baseclass": every class).
   */
  Set<String> fetchRequiredPropertiesForClass(String aClassName);

  /**
   * @return the properties the class never carries.
   */
  Set<String> fetchUnwantedPropertiesForClass(String aClassName);
}
