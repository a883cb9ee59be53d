/*
 * Extends the generic candidate group with model resolution, which yields a set of containers
 * instead of a single one. It passes the unfiltered candidate list to the resolver's resolveModel.
 * It recovers as the generic resolve does: on RuleNotFoundException, or an UnresolvedAssemblyError
 * caused by MultipleRuleVersionException, it reloads the candidates visible for the table key's
 * group-by key and resolves once more.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.database.MultipleRuleVersionException;
import com.lanritec.pegarules.pub.generator.FirstUseAssemblerException;
import com.lanritec.pegarules.pub.generator.RuleNotFoundException;
import com.lanritec.pegarules.pub.generator.UnresolvedAssemblyError;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategy;
import com.lanritec.platform.executionengine.vtable.rulespecificapi.ModelVirtualTableAPI;

import java.util.Collection;
import java.util.Set;

public class ModelVirtualTableCandidatesGroupImpl extends GenericVirtualTableCandidatesGroupImpl
  implements ModelVirtualTableAPI
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ModelVirtualTableCandidatesGroupImpl(VirtualRuleKey aTableKey, Collection<VirtualTableCandidate> candidateList, VirtualTableCandidateRuleResolver resolver, VirtualTableImpl virtualTable, VirtualTableConfig virtualTableConfig, VirtualTableDependencyTracker dependencyTracker, RuleSpecificStrategy aCurrentStrategy)
  {
    super(aTableKey, candidateList, resolver, virtualTable, virtualTableConfig, dependencyTracker, aCurrentStrategy);
  }

  /**
   * Unlike the inherited resolve, this applies no instance-id or circumstance filtering and no
   * resolved cache, and the resolvability check always uses the fixed aspect "Model". A null
   * candidate list is checked first and then still passed to resolveModel.
   */
  public Set<VirtualRuleContainer> resolveMultipleContainer(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys, String aObjectClass)
    throws FirstUseAssemblerException
  {
    VirtualTableCandidateList candidates = this.candidateList;
    Set containers = null;
    try {
      if (candidates == null) {
        RuleResolver.checkIsRuleResolvable(aExecutable, aTableKey.getObjClassDefinition(), "Model", this.mConfig);
      }
      containers = this.mResolver.resolveModel(aExecutable, aRuleKeys, aTableKey, candidates);
    }
    catch (RuleNotFoundException e)
    {
      // Reloads by the group-by key, because this method takes no instance id. A second failure
      // propagates.
      candidates = this.virtualTable.reloadVisibleRulesWithInsId((IPRThread)aExecutable.getThread(), aTableKey, aTableKey.getGroupByKey());

      containers = this.mResolver.resolveModel(aExecutable, aRuleKeys, aTableKey, candidates);

    }
    catch (UnresolvedAssemblyError e)
    {
      // Retry once with reloaded candidates if a multiple-version conflict caused the failure
      Throwable t = e;
      boolean isMultipleRuleVersionException = false;
      // The walk begins at e's cause. A failed retry rethrows the original error, and a chain
      // without a multiple-version cause rethrows e.
      while (t.getCause() != null) {
        if ((t.getCause() instanceof MultipleRuleVersionException)) {
          isMultipleRuleVersionException = true;
          candidates = this.virtualTable.reloadVisibleRulesWithInsId((IPRThread)aExecutable.getThread(), aTableKey, aTableKey.getGroupByKey());
          try {
            containers = this.mResolver.resolveModel(aExecutable, aRuleKeys, aTableKey, candidates);
          }
          catch (UnresolvedAssemblyError ae)
          {
            throw e;
          }
          break;
        } else {
          t = t.getCause();
        }
      }
      if (!isMultipleRuleVersionException) {
        throw e;
      }
    }
    // No usage tracking is recorded here, unlike the inherited resolve.
    return containers;
  }
}
