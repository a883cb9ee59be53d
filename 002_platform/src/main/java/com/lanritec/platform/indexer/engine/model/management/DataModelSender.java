package com.lanritec.platform.indexer.engine.model.management;

import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher.PublicationOutcome;

/**
 * Sends a data model to its storage; a model without entities removes it there.
 */
public interface DataModelSender {

  PublicationOutcome send(IndexableGroup aDataModel);
}
