package com.lanritec.platform.pegasearch.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;

/**
 * Builds the request that creates the data index: its shards and the mapping of the fields every data document has.
 */
public final class DataIndexBuilder
{
    private static final DataIndexBuilder INSTANCE = new DataIndexBuilder();

    private DataIndexBuilder()
    {
    }

    public static DataIndexBuilder getInstance()
    {
        return INSTANCE;
    }

    public IndexRequestContent createIndexBuilder()
    {
        IndexRequestContent content = new IndexRequestContent();
        content.setNumberOfShards(5);
        content.getMappings().put("pxObjClass", "keyword");
        content.getMappings().put("pzInsKey", "keyword");
        content.getMappings().put("pxInsName", "keyword");
        content.getMappings().put("_instancename", "keyword");
        content.getMappings().put("pyLabel", "text");
        return content;
    }
}
