package com.lanritec.platform.pegasearch.indexer.internal;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * The base class of each index: the rule, data and work indexes hold Rule-, Data- and Work-.
 */
@Singleton
public class IndexMetadataCache
{
    private final Map<String, String> baseClasses = new ConcurrentHashMap<>();

    public IndexMetadataCache()
    {
        baseClasses.put("rule", "Rule-");
        baseClasses.put("data", "Data-");
        baseClasses.put("work", "Work-");
    }

    /** Null for an index it does not know. */
    public String getBaseClassName(String indexName)
    {
        return baseClasses.get(indexName.toLowerCase(Locale.ROOT));
    }
}
