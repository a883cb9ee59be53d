package com.lanritec.platform.pegasearch.indexer.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A search document being built: the properties added beside the instance's own.
 */
public class Document
{
    private final Map<String, String> additionalProperties = new LinkedHashMap<>();

    public void putAdditionalProperties(String name, String value)
    {
        additionalProperties.put(name, value);
    }

    public Map<String, String> getAdditionalProperties()
    {
        return additionalProperties;
    }
}
