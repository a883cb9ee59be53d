package com.lanritec.platform.executionengine.vtable.ruleres;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.priv.database.RuleResolutionStatistics;
import com.lanritec.pegarules.priv.generator.AssemblyParameters;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.generator.RuleNotFoundException;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Picks the rule that applies among the candidates of a key. A candidate applies to a class when
 * it is for that class, for a class pattern the class starts with ("Work-" for "Work-Claim") or for
 * "@baseclass"; the most specific class wins. Within a class, a circumstanced candidate whose
 * property has its value on the step page wins over the base rule, and one whose value does not
 * match never applies.
 */
public class VirtualTableCandidateRuleResolver
{
  public static final String TRANSIENT_HANDLE = "pzTransientHandle";

  private final PRDataProviderForModules mData;

  @Inject
  public VirtualTableCandidateRuleResolver(PRDataProviderForModules aData)
  {
    mData = aData;
  }

  private static int specificity(VirtualTableCandidate aCandidate, String aObjectClass)
  {
    String ruleClass = aCandidate.getClassName();
    if (ruleClass.equalsIgnoreCase(aObjectClass))
    {
      return Integer.MAX_VALUE;
    }
    if (ruleClass.endsWith("-") && aObjectClass.toUpperCase().startsWith(ruleClass.toUpperCase()))
    {
      return ruleClass.length();
    }
    return "@baseclass".equalsIgnoreCase(ruleClass) ? 0 : -1;
  }

  private static boolean circumstanceMatches(VirtualTableCandidate aCandidate, ClipboardPage aStepPage)
  {
    if (aCandidate.getCircumstanceType() == RuleResolutionStatistics.CircumstanceType.NONE)
    {
      return true;
    }
    String value = aStepPage == null ? null : aStepPage.getStringIfPresent(aCandidate.getCircumstanceProp());
    return aCandidate.getCircumstanceVal().equals(value);
  }

  /** The candidates that apply to the class, most specific class first, circumstanced ones first. */
  private static List<VirtualTableCandidate> applicable(List<VirtualTableCandidate> aCandidates, String aObjectClass,
      ClipboardPage aStepPage)
  {
    List<VirtualTableCandidate> result = new ArrayList<>();
    if (aCandidates != null)
    {
      for (VirtualTableCandidate candidate : aCandidates)
      {
        if (specificity(candidate, aObjectClass) >= 0 && circumstanceMatches(candidate, aStepPage))
        {
          result.add(candidate);
        }
      }
    }
    result.sort(Comparator.comparingInt((VirtualTableCandidate candidate) -> specificity(candidate, aObjectClass)).reversed()
        .thenComparing(candidate -> candidate.getCircumstanceType() == RuleResolutionStatistics.CircumstanceType.NONE));
    return result;
  }

  private static String classOf(VirtualRuleKey aKey, String aObjectClass)
  {
    return StringUtils.isBlank(aObjectClass) ? aKey.getObjClassDefinition().getName() : aObjectClass;
  }

  /** The candidate that applies, or null. */
  public VirtualTableCandidate resolveRuleAndGetCandidate(IExecutable aExecutable, VirtualRuleKey aKey, StringMap aRuleKeys,
      String aObjectClass, String aAspect, VirtualTableCandidateList aCandidates, AssemblyParameters aParameters)
  {
    List<VirtualTableCandidate> applicable = applicable(aCandidates, classOf(aKey, aObjectClass), aExecutable.getStepPage());
    return applicable.isEmpty() ? null : applicable.get(0);
  }

  /** The candidate that applies to the key's class, without a step page, or null. */
  public VirtualTableCandidate resolveCandidate(IPRThread aThread, StringMap aRuleKeys, VirtualRuleKey aKey,
      VirtualTableCandidateList aCandidates)
  {
    List<VirtualTableCandidate> applicable = applicable(aCandidates, classOf(aKey, null), null);
    return applicable.isEmpty() ? null : applicable.get(0);
  }

  public VirtualRuleContainer resolveRule(IExecutable aExecutable, VirtualRuleKey aKey, StringMap aRuleKeys, String aObjectClass,
      String aAspect, VirtualTableCandidateList aCandidates, AssemblyParameters aParameters) throws RuleNotFoundException
  {
    IPRThread thread = (IPRThread) aExecutable.getThread();
    String aspect = sanatizeAspect(thread, aKey.getObjClassDefinition(), aAspect);
    VirtualTableCandidate candidate = resolveRuleAndGetCandidate(aExecutable, aKey, aRuleKeys, aObjectClass, aspect, aCandidates,
        aParameters);
    return getContainerFromCandidate(thread, aKey, getHandleIfTransient(aRuleKeys), aspect, aParameters, candidate);
  }

  /** Every candidate that applies, as Model containers. */
  public Set<VirtualRuleContainer> resolveModel(IExecutable aExecutable, StringMap aRuleKeys, VirtualRuleKey aKey,
      VirtualTableCandidateList aCandidates) throws RuleNotFoundException
  {
    Set<VirtualRuleContainer> containers = new LinkedHashSet<>();
    for (VirtualTableCandidate candidate : applicable(aCandidates, classOf(aKey, null), aExecutable.getStepPage()))
    {
      containers.add(new VirtualRuleContainer(candidate.getHandle(), "Model"));
    }
    if (containers.isEmpty())
    {
      throw new RuleNotFoundException("No model " + aKey.getGroupByKey() + " applies to " + aKey.getObjClassDefinition().getName());
    }
    return containers;
  }

  /** The aspect trimmed; a blank one is "Default". */
  public String sanatizeAspect(IPRThread aThread, EngineClassDefinition.I aClass, String aAspect)
  {
    return StringUtils.isBlank(aAspect) ? "Default" : aAspect.trim();
  }

  /** The handle of an unsaved rule that the rule keys name, or null. */
  public String getHandleIfTransient(StringMap aRuleKeys)
  {
    String handle = aRuleKeys == null ? null : aRuleKeys.getString(TRANSIENT_HANDLE);
    return StringUtils.isBlank(handle) ? null : handle;
  }

  public VirtualRuleContainer getContainerFromCandidate(IPRThread aThread, VirtualRuleKey aKey, String aTransientHandle,
      String aAspect, AssemblyParameters aParameters, VirtualTableCandidate aCandidate) throws RuleNotFoundException
  {
    if (aTransientHandle != null)
    {
      return new VirtualRuleContainer(aTransientHandle, aAspect);
    }
    if (aCandidate == null)
    {
      throw new RuleNotFoundException("No rule " + aKey.getGroupByKey() + " applies to " + aKey.getObjClassDefinition().getName());
    }
    return new VirtualRuleContainer(aCandidate.getHandle(), aAspect);
  }

  /** The class of the step page, else the key's class. */
  public EngineClassDefinition.I fixupObjectClass(EngineClassDefinition.I aClass, ClipboardPage aStepPage, String aObjectClass)
  {
    if (aStepPage != null && StringUtils.isNotBlank(aStepPage.getClassName()))
    {
      return mData.getClass(aStepPage.getClassName());
    }
    return aClass;
  }
}
