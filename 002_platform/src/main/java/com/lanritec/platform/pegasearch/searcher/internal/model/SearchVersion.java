package com.lanritec.platform.pegasearch.searcher.internal.model;

/** The version of the search a portal asks for. */
public enum SearchVersion {
	V6, V7
}
