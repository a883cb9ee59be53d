// Stand-in for the engine's search capabilities that the platform checks before it acts.
package com.lanritec.pegarules.priv.search.nextgen;

public enum SearchCapability {
    ES_INITIALIZE_EMBEDDED_CLUSTER, ES_SEARCH_DATA, SRS_PUBLISH_DEFAULT_DATA_MODEL
}
