package com.lanritec.platform.executionengine.vtable.key;

import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;

import java.util.Objects;

/**
 * The key of a virtual table entry: the rule type, the class the rules apply to and the group-by
 * key (the rule's name, the instance id of its candidates without class and ruleset).
 */
public final class VirtualRuleKey
{
  private final String mRuleType;
  private final EngineClassDefinition.I mObjClass;
  private final String mGroupByKey;

  public VirtualRuleKey(String aRuleType, EngineClassDefinition.I aObjClass, String aGroupByKey)
  {
    mRuleType = aRuleType;
    mObjClass = aObjClass;
    mGroupByKey = aGroupByKey;
  }

  public String getRuleType()
  {
    return mRuleType;
  }

  public EngineClassDefinition.I getObjClassDefinition()
  {
    return mObjClass;
  }

  public String getGroupByKey()
  {
    return mGroupByKey;
  }

  @Override
  public boolean equals(Object aOther)
  {
    if (!(aOther instanceof VirtualRuleKey))
    {
      return false;
    }
    VirtualRuleKey other = (VirtualRuleKey) aOther;
    return mRuleType.equals(other.mRuleType) && mObjClass.getName().equals(other.mObjClass.getName())
        && mGroupByKey.equals(other.mGroupByKey);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mRuleType, mObjClass.getName(), mGroupByKey);
  }

  @Override
  public String toString()
  {
    return mRuleType + " " + mObjClass.getName() + " " + mGroupByKey;
  }
}
