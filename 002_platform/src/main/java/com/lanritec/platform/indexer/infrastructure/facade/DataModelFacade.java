package com.lanritec.platform.indexer.infrastructure.facade;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;

import java.util.Collection;

/**
 * Reads the published data model records (System-BI-PublishedDataModel).
 */
public interface DataModelFacade {

  /**
   * @param aFilterElements the values the filter matches (storage prefixes, application names).
   * @param aFilterType     what the values are.
   * @return the matching records.
   */
  Collection<ClipboardPage> fetchModelPages(Collection<String> aFilterElements, DataModelFilterType aFilterType);
}
