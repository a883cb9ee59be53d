package com.lanritec.platform.pegasearch.searcher.internal.model;

/** What a search of the work index covers. */
public enum WorkSearchOption {
	WORK_ONLY
}
