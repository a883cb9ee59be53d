/*
 * Holds one request for the search server. The target (index, document id, JSON body) and the
 * delete flag are fixed at construction; update, upsert and the retry and mapping settings can be
 * set by the caller afterwards.
 */
package com.lanritec.platform.search.indexer;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * One request for the search server: the document to index, or the id of the document to delete, in an index.
 */
public class IndexContent
{
    private final JSONObject json;
    private final String indexName;
    private final String docId;
    private final boolean delete;
    /**
     * These fields are not final: they start false or null and are changed through their setters
     * after construction.
     */
    private boolean update;
    private boolean upsert;
    private boolean retryOnMapperParsingException;
    /**
     * Maps a type to its property names; it stays null until the setter is called.
     */
    private Map<String, List<String>> typeToPropertyList;

    public IndexContent(JSONObject aJson, String aIndexName, String aDocId)
    {
        // A plain index request: delete and update are both false, and upsert stays false until it
        // is set.
        this(aJson, aIndexName, aDocId, false, false);
    }

    public IndexContent(JSONObject aJson, String aIndexName, String aDocId, boolean aIsDelete, boolean aIsUpdate)
    {
        json = aJson;
        indexName = aIndexName;
        docId = aDocId;
        // Only delete is final; update can still change later through setUpdate.
        delete = aIsDelete;
        update = aIsUpdate;
    }

    public JSONObject getJson()
    {
        return json;
    }

    public String getIndexName()
    {
        return indexName;
    }

    public String getDocId()
    {
        return docId;
    }

    public boolean isDelete()
    {
        return delete;
    }

    public boolean isUpdate()
    {
        return update;
    }

    public void setUpdate(boolean aIsUpdate)
    {
        update = aIsUpdate;
    }

    public boolean isUpsert()
    {
        return upsert;
    }

    public void setUpsert(boolean aIsUpsert)
    {
        upsert = aIsUpsert;
    }

    public void setRetryOnMapperParsingException(boolean aRetry)
    {
        retryOnMapperParsingException = aRetry;
    }

    public void setTypeToPropertyList(Map<String, List<String>> aTypeToPropertyList)
    {
        typeToPropertyList = aTypeToPropertyList;
    }
}
