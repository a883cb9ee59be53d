package com.lanritec.platform.pegasearch.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;

/**
 * Builds the request that creates the work index: its shards and the mapping of the fields every work document has.
 */
public final class WorkIndexBuilder
{
    private static final WorkIndexBuilder INSTANCE = new WorkIndexBuilder();

    private WorkIndexBuilder()
    {
    }

    public static WorkIndexBuilder getInstance()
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
        content.getMappings().put("pyID", "keyword");
        content.getMappings().put("pyLabel", "text");
        content.getMappings().put("pyClassGroup", "keyword");
        return content;
    }
}
