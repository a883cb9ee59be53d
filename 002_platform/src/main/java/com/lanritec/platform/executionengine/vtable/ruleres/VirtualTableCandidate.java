package com.lanritec.platform.executionengine.vtable.ruleres;

import com.lanritec.pegarules.priv.database.RuleResolutionStatistics;
import com.lanritec.pegarules.pub.util.StringUtils;

import java.util.Objects;
import java.util.Set;

/**
 * One rule of a virtual table key as the rule store holds it: its handle, the class it applies
 * to, its name and, for a circumstanced rule, the property and value it depends on. Its instance
 * id is its class and name ("WORK-CLAIM DEFAULT").
 */
public final class VirtualTableCandidate
{
  private final String mHandle;
  private final String mClassName;
  private final String mRuleName;
  private final String mCircumstanceProp;
  private final String mCircumstanceVal;
  private final String mRuleSet;

  public VirtualTableCandidate(String aHandle, String aClassName, String aRuleName, String aCircumstanceProp,
      String aCircumstanceVal, String aRuleSet)
  {
    mHandle = aHandle;
    mClassName = aClassName;
    mRuleName = aRuleName;
    mCircumstanceProp = aCircumstanceProp;
    mCircumstanceVal = aCircumstanceVal;
    mRuleSet = aRuleSet;
  }

  public String getHandle()
  {
    return mHandle;
  }

  /** The class the rule applies to. */
  public String getClassName()
  {
    return mClassName;
  }

  public String getCircumstanceProp()
  {
    return mCircumstanceProp;
  }

  public String getCircumstanceVal()
  {
    return mCircumstanceVal;
  }

  public RuleResolutionStatistics.CircumstanceType getCircumstanceType()
  {
    return StringUtils.isBlank(mCircumstanceProp) ? RuleResolutionStatistics.CircumstanceType.NONE
        : RuleResolutionStatistics.CircumstanceType.PROPERTY;
  }

  /** True for the rule's own instance id or its name (the key's group-by key), ignoring case. */
  public boolean matchesInsId(String aInsId)
  {
    return (mClassName + " " + mRuleName).equalsIgnoreCase(aInsId) || mRuleName.equalsIgnoreCase(aInsId);
  }

  public boolean matchesHandleAndTenant(String aHandle)
  {
    return mHandle.equalsIgnoreCase(aHandle);
  }

  /** Adds the name of the class generated from this rule. */
  public void collectClassNames(Set<String> aClassNames)
  {
    aClassNames.add("com.pegarules.generated." + mHandle.replaceAll("[^A-Za-z0-9]", "_").toLowerCase());
  }

  public int getChecksum()
  {
    return Objects.hash(mHandle.toUpperCase(), mCircumstanceProp, mCircumstanceVal, mRuleSet);
  }

  @Override
  public String toString()
  {
    return mHandle;
  }
}
