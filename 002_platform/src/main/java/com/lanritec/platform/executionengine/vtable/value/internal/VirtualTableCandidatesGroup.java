/*
 * Declares what the group of candidate rules behind one virtual table key must offer: resolving
 * the key to a single container and reporting whether the group is still valid. Because it extends
 * VirtualRuleKeyStateToken, the group itself can be kept as the key's state.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.pegarules.priv.generator.AssemblyParameters;
import com.lanritec.pegarules.pub.generator.FirstUseAssemblerException;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;

/**
 * The candidates of one virtual table key; the group is its own state token.
 */
public interface VirtualTableCandidatesGroup extends VirtualRuleKeyStateToken
{
  /**
   * Returns one container for the key, class and aspect. Rule assembly failures reach the caller
   * as FirstUseAssemblerException.
   */
  VirtualRuleContainer resolve(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys, String aInsId,
      String aObjectClass, String aAspect, AssemblyParameters assemblyParameters, boolean ignoreCircumstancing)
      throws FirstUseAssemblerException;

  boolean isValid();
}
