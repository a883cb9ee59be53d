package com.lanritec.platform.indexer.publication.flow.transformation.propertyadder;

import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

/**
 * Adds a property to a class of the data models being published (bound in the injector's set of
 * property adders).
 */
public interface PropertyAdder {

  /**
   * Adds the property when the model has the destination class.
   */
  void addProperty(PublishedDataModel aPublishedDataModel);

  /**
   * @return the name of the property added.
   */
  String propertyName();

  /**
   * @return the class the property is added to.
   */
  String destination();
}
