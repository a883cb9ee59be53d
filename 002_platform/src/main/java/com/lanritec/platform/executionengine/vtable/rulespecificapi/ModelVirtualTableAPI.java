/*
 * Declares the one operation model rules use to resolve a virtual table key: given the executable,
 * the key, the rule keys and the object class, it returns a set of containers instead of a single
 * one.
 */
package com.lanritec.platform.executionengine.vtable.rulespecificapi;

import com.lanritec.pegarules.pub.generator.FirstUseAssemblerException;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

import java.util.Set;

/**
 * Models resolve to every model that applies, not one.
 */
public interface ModelVirtualTableAPI
{
  Set<VirtualRuleContainer> resolveMultipleContainer(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys,
      String aObjectClass) throws FirstUseAssemblerException;
}
