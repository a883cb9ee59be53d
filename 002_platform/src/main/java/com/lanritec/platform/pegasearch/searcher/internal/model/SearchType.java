package com.lanritec.platform.pegasearch.searcher.internal.model;

/** How the query text is matched. */
public enum SearchType {
	EXACT
}
