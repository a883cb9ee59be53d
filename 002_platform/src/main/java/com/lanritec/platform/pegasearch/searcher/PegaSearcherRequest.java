package com.lanritec.platform.pegasearch.searcher;

/** A search request that a {@link PegaSearcher} resolves and then executes. */
public interface PegaSearcherRequest {

	/** The name of the page the results are written to. */
	String getResultPageName();
}
