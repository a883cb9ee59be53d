package com.lanritec.platform.pegasearch.searcher.internal;

import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.List;

import javax.inject.Inject;

/** Hands a resolved search request to the search server's searcher. */
public class ExecutionDelegator {

	private final Searcher searcher;

	@Inject
	public ExecutionDelegator( Searcher aSearcher ) {
		searcher = aSearcher;
	}

	/** The hits of the request; the request gets the count of all documents matched. */
	public List<SearchResult> fetchSearchResults( PegaSearchContent aContent ) {
		return searcher.search( aContent );
	}
}
