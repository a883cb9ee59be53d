package com.lanritec.platform.pegasearch.internal;

/**
 * Builds the request that creates the rule index: its shards and the mapping of the fields every rule document has.
 */
public final class RuleIndexBuilder extends IndexBuilder
{
    private static final RuleIndexBuilder INSTANCE = new RuleIndexBuilder();

    private RuleIndexBuilder()
    {
        super(1, "pyRuleSet", "keyword", "pyRuleName", "text");
    }

    public static RuleIndexBuilder getInstance()
    {
        return INSTANCE;
    }
}
