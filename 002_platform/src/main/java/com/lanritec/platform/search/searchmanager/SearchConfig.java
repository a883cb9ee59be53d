package com.lanritec.platform.search.searchmanager;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The node's search configuration, read from the node settings search/*.
 */
@Singleton
public class SearchConfig
{
    private final SystemSettings settings;

    @Inject
    public SearchConfig(SystemSettings aSettings)
    {
        settings = aSettings;
    }

    /** The search server's REST end point; null when the search server is embedded. */
    public String getRESTEndPoint()
    {
        return settings.getDynamic("search", "restEndPoint");
    }

    public boolean isIntransitEncryptionEnabled()
    {
        return Boolean.parseBoolean(settings.getDynamic("search", "intransitEncryption"));
    }

    public int getBatchThreadPoolSize()
    {
        return settings.getAsInt("search/batchThreadPoolSize", 0);
    }

    /** Null when it is not set. */
    public String getSearchDeploymentType()
    {
        return settings.getDynamic("search", "deploymentType");
    }

    public boolean isUsingSearchService()
    {
        return Boolean.parseBoolean(settings.getDynamic("search", "usingSearchService"));
    }

    /** Whether a saved instance is not indexed at once (it is queued for the incremental indexer instead). */
    public boolean getDisableImmediateIncrementalIndexing()
    {
        return Boolean.parseBoolean(settings.getDynamic("search", "disableImmediateIncrementalIndexing"));
    }

    /** Whether a bulk of saved instances is not indexed at once either. */
    public boolean getDisableBulkIncrementalIndexing()
    {
        return Boolean.parseBoolean(settings.getDynamic("search", "disableBulkIncrementalIndexing"));
    }
}
