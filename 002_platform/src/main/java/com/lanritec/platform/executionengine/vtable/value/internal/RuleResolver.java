package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.pub.generator.RuleNotFoundException;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

/**
 * The checks around resolving a virtual table key.
 */
final class RuleResolver
{
  private RuleResolver()
  {
  }

  /** A key without any candidate has no rule for the class and aspect. */
  static void checkIsRuleResolvable(IExecutable aExecutable, EngineClassDefinition.I aClass, String aAspect,
      VirtualTableConfig aConfig) throws RuleNotFoundException
  {
    throw new RuleNotFoundException("No rule of aspect " + aAspect + " is defined for " + aClass.getName());
  }

  /** Records the rule a tracked key resolved to. */
  static void trackUsageIfNeeded(IExecutable aExecutable, VirtualRuleKey aKey, VirtualRuleContainer aContainer,
      VirtualTableDependencyTracker aTracker)
  {
    if (aContainer != null && aTracker.isTrackedDependency(aKey))
    {
      aTracker.recordUsage(aKey, aContainer.getHandle());
    }
  }
}
