package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A search document being built: the properties added beside the instance's own.
 */
public class Document
{
    /** The mapping type under which the document's scalar properties are listed in an index's mappings. */
    static final String TEXT_TYPE = "text";

    private final Map<String, String> additionalProperties = new LinkedHashMap<>();

    public void putAdditionalProperties(String name, String value)
    {
        additionalProperties.put(name, value);
    }

    public Map<String, String> getAdditionalProperties()
    {
        return additionalProperties;
    }

    /**
     * The instance as its JSON document: its scalar properties, its pages as objects and its lists as arrays,
     * then the additional properties. The names of the top-level scalars are added to the mappings (under
     * "text"; null: no mappings are kept).
     *
     * @param includeEmptyValues whether empty scalars are written too
     * @throws IOException when a value cannot be read
     */
    @SuppressWarnings("unchecked")
    public JSONObject getDocument(ClipboardPage page, PRThread thread, boolean includeEmptyValues, Map<String, List<String>> mappings)
            throws IOException
    {
        JSONObject json = toJson(page, includeEmptyValues);
        json.putAll(additionalProperties);
        if (mappings != null)
        {
            List<String> names = mappings.computeIfAbsent(TEXT_TYPE, type -> new ArrayList<>());
            for (Object name : json.keySet())
            {
                if (!(json.get(name) instanceof Map) && !(json.get(name) instanceof List) && !names.contains(name.toString()))
                {
                    names.add(name.toString());
                }
            }
        }
        return json;
    }

    /** The value of the instance's property, else the additional property of the name (null: neither). */
    public String getPropertyValueFromDocument(ClipboardPage page, String name)
    {
        String value = page.getStringIfPresent(name);
        return value != null ? value : additionalProperties.get(name);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJson(ClipboardPage aPage, boolean aIncludeEmptyValues)
    {
        JSONObject json = new JSONObject();
        for (Object key : aPage.keySet())
        {
            String name = key.toString();
            ClipboardProperty property = aPage.getProperty(name);
            Object value = toJson(property, aIncludeEmptyValues);
            if (value != null)
            {
                json.put(name, value);
            }
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object toJson(ClipboardProperty aProperty, boolean aIncludeEmptyValues)
    {
        if (aProperty.isScalar())
        {
            String value = aProperty.getStringValue();
            return value.isEmpty() && !aIncludeEmptyValues ? null : value;
        }
        if (aProperty.isPage())
        {
            return toJson(aProperty.getPageValue(), aIncludeEmptyValues);
        }
        if (aProperty.isList() || aProperty.isGroup())
        {
            JSONArray array = new JSONArray();
            for (Iterator<?> elements = aProperty.iterator(); elements.hasNext();)
            {
                Object element = toJson((ClipboardProperty) elements.next(), aIncludeEmptyValues);
                if (element != null)
                {
                    array.add(element);
                }
            }
            return array.isEmpty() ? null : array;
        }
        return null;
    }
}
