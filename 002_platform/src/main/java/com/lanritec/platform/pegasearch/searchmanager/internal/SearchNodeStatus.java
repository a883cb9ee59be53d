package com.lanritec.platform.pegasearch.searchmanager.internal;

/** Whether full-text search has been initialized on this node (one per node). */
public class SearchNodeStatus {

	private volatile boolean initialized;

	public boolean isFTSNodeInitializedImmediate() {
		return initialized;
	}

	public void setFTSNodeInitializationStatus( boolean aInitialized ) {
		initialized = aInitialized;
	}
}
