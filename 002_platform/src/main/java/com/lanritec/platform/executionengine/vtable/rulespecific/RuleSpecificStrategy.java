package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.pegarules.pub.util.StringMap;

import java.util.function.Function;

/**
 * What differs between rule types in the virtual table: a rule type may make its table key from
 * the rule keys itself (then it cannot fall back to the group-by key).
 */
public class RuleSpecificStrategy
{
  private final Function<StringMap, String> mTableKeyMaker;

  /** @param aTableKeyMaker the rule type's own table key maker, or null */
  public RuleSpecificStrategy(Function<StringMap, String> aTableKeyMaker)
  {
    mTableKeyMaker = aTableKeyMaker;
  }

  public Function<StringMap, String> getTableKeyMaker()
  {
    return mTableKeyMaker;
  }
}
