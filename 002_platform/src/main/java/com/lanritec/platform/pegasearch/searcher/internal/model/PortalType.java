package com.lanritec.platform.pegasearch.searcher.internal.model;

/** The portal a search comes from. */
public enum PortalType {
	DEVELOPER, USER
}
