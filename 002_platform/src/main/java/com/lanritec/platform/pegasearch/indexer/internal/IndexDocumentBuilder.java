/*
 * Holds one page's index request as a mutable record: the document builder and the page are fixed
 * at construction, while every flag starts false and the tenant id and index name start null until
 * a caller sets them. No setter checks its value or ties one flag to another, so delete, update
 * and updateOnly may all be true at once, and the code that reads the record decides what such a
 * mix means.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * A request to index one page: the page, the document builder that turns it into its JSON document, and how
 * it is indexed (delete, update, in a bulk, in which index and tenant).
 */
class IndexDocumentBuilder
{
    private final Document docBuilder;
    private final ClipboardPage pageToIndex;
    private boolean updateOnly;
    private boolean delete;
    private boolean update;
    private boolean bulkUpdateRequest;
    private boolean queryLocalNode;
    private boolean mt;
    private String tenantId;
    private String indexName;
    /**
     * IndexDetailsHelper.shouldUpdateSharedEntry gives such a flag for an IndexEntry, true only
     * when its classTenantId equals "shared".
     */
    private boolean shouldUpdateSharedEntry;

    /**
     * Neither argument is checked for null; getDocBuilder and getPageToIndex return exactly what
     * was passed here.
     */
    IndexDocumentBuilder(Document aDocBuilder, ClipboardPage aPageToIndex)
    {
        docBuilder = aDocBuilder;
        pageToIndex = aPageToIndex;
    }

    Document getDocBuilder()
    {
        return docBuilder;
    }

    ClipboardPage getPageToIndex()
    {
        return pageToIndex;
    }

    boolean isUpdateOnly()
    {
        return updateOnly;
    }

    void setUpdateOnly(boolean aValue)
    {
        updateOnly = aValue;
    }

    boolean isDelete()
    {
        return delete;
    }

    void setDelete(boolean aValue)
    {
        delete = aValue;
    }

    boolean isUpdate()
    {
        return update;
    }

    void setUpdate(boolean aValue)
    {
        update = aValue;
    }

    boolean isBulkUpdateRequest()
    {
        return bulkUpdateRequest;
    }

    void setBulkUpdateRequest(boolean aValue)
    {
        bulkUpdateRequest = aValue;
    }

    boolean isQueryLocalNode()
    {
        return queryLocalNode;
    }

    void setQueryLocalNode(boolean aValue)
    {
        queryLocalNode = aValue;
    }

    boolean isMT()
    {
        return mt;
    }

    void setMT(boolean aValue)
    {
        mt = aValue;
    }

    String getTenantId()
    {
        return tenantId;
    }

    void setTenantId(String aValue)
    {
        tenantId = aValue;
    }

    String getIndexName()
    {
        return indexName;
    }

    void setIndexName(String aValue)
    {
        indexName = aValue;
    }

    boolean isShouldUpdateSharedEntry()
    {
        return shouldUpdateSharedEntry;
    }

    void setShouldUpdateSharedEntry(boolean aValue)
    {
        shouldUpdateSharedEntry = aValue;
    }
}
