package com.lanritec.platform.indexer.publication.flow;

import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

/**
 * A step of a publication flow that changes the data model before it is sent.
 */
public interface FlowTransformer {

  void transform(PublishedDataModel aPublishedDataModel);
}
