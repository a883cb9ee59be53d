package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.platform.pegasearch.internal.IndexAdminHelper;

import javax.inject.Inject;
import javax.inject.Provider;

/** The search index of a case type, whose documents of archived cases are then indexed anew. */
public class SearchHelper {
  private final Provider<IndexAdminHelper> indexAdminHelper;

  @Inject
  public SearchHelper(Provider<IndexAdminHelper> aIndexAdminHelper) {
    indexAdminHelper = aIndexAdminHelper;
  }

  /** The index name configured for the class, or null when none is. */
  public String getSearchIndexName(String aClassName) {
    return indexAdminHelper.get().getIndexName(aClassName);
  }
}
