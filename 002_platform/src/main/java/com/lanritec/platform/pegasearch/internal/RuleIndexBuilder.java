package com.lanritec.platform.pegasearch.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;

/**
 * Builds the request that creates the rule index: its shards and the mapping of the fields every rule document has.
 */
public final class RuleIndexBuilder
{
    private static final RuleIndexBuilder INSTANCE = new RuleIndexBuilder();

    private RuleIndexBuilder()
    {
    }

    public static RuleIndexBuilder getInstance()
    {
        return INSTANCE;
    }

    public IndexRequestContent createIndexBuilder()
    {
        IndexRequestContent content = new IndexRequestContent();
        content.setNumberOfShards(1);
        content.getMappings().put("pxObjClass", "keyword");
        content.getMappings().put("pzInsKey", "keyword");
        content.getMappings().put("pxInsName", "keyword");
        content.getMappings().put("_instancename", "keyword");
        content.getMappings().put("pyRuleSet", "keyword");
        content.getMappings().put("pyRuleName", "text");
        return content;
    }
}
