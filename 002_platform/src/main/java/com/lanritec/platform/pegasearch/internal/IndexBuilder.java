package com.lanritec.platform.pegasearch.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;

/**
 * Builds the request that creates an OOTB index: its shards and the mapping of the fields every document has
 * (pxObjClass, pzInsKey, pxInsName and _instancename as keywords), then the fields of the index's own documents.
 */
abstract class IndexBuilder
{
    private final int numberOfShards;
    private final String[] ownFields;

    /** @param aOwnFields the index's own fields as name, type pairs */
    IndexBuilder(int aNumberOfShards, String... aOwnFields)
    {
        numberOfShards = aNumberOfShards;
        ownFields = aOwnFields;
    }

    public IndexRequestContent createIndexBuilder()
    {
        IndexRequestContent content = new IndexRequestContent();
        content.setNumberOfShards(numberOfShards);
        for (String field : new String[] {"pxObjClass", "pzInsKey", "pxInsName", "_instancename"})
        {
            content.getMappings().put(field, "keyword");
        }
        for (int i = 0; i < ownFields.length; i += 2)
        {
            content.getMappings().put(ownFields[i], ownFields[i + 1]);
        }
        return content;
    }
}
