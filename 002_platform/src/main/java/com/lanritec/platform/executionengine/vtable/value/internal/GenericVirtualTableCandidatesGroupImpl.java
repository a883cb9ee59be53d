/*
 * Holds the candidate rules that share one virtual-table key and picks the one that applies to a
 * call, optionally remembering that choice per ruleset list and object class. resolve filters the
 * candidates by instance id and circumstancing, then either consults a small hit-counted cache
 * filled by the resolver or hands the filtered list straight to the resolver. On a not-found
 * failure, or an assembly failure caused by a multiple-version conflict, it reloads the visible
 * rules from the virtual table and retries once. updatedCandidates merges fresh query results into
 * the list, marks the group invalid and tells the assembly handler which generated classes no
 * longer back any candidate.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.google.common.base.Strings;
import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.RuleResolutionStatistics;
import com.lanritec.pegarules.priv.generator.AssemblyParameters;
import com.lanritec.pegarules.pub.clipboard.InvalidParameterException;
import com.lanritec.pegarules.pub.database.MultipleRuleVersionException;
import com.lanritec.pegarules.pub.generator.FirstUseAssemblerException;
import com.lanritec.pegarules.pub.generator.RuleNotFoundException;
import com.lanritec.pegarules.pub.generator.UnresolvedAssemblyError;
import com.lanritec.pegarules.pub.runtime.GeneratedJava;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class GenericVirtualTableCandidatesGroupImpl implements VirtualTableCandidatesGroup
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final int INITIAL_SIZE = 1;
  /**
   * Cache capacity used when the config reports no candidate caching size; a configured value of
   * zero or less turns caching off through isCachingRequired.
   */
  private static final int DEFAULT_MAX_CACHING_LIMIT = 25;
  public static final LogHelper oVTableTrace = new LogHelper("VTableTrace");
  protected static final LogHelper oLog = new LogHelper(VirtualTableCandidatesGroup.class);

  protected final VirtualTableCandidateRuleResolver mResolver;
  protected final VirtualTableDependencyTracker mDepTracker;
  protected final VirtualTableImpl virtualTable;
  protected final VirtualTableConfig mConfig;
  protected final boolean trackedDependency;
  protected final RuleSpecificStrategy currentStrategy;
  protected final VirtualTableCandidateList candidateList;
  private volatile boolean mIsValid;
  /**
   * Maps the encoded ruleset list joined with the object class to the resolved candidate and its
   * hit count, which drives eviction; stays null until the first cached lookup creates it.
   */
  private ConcurrentHashMap<String, Pair<VirtualTableCandidate, Long>> mResolvedCache;
  /**
   * Computed once in the constructor from the fixed candidate list, so it never changes for the
   * life of the group.
   */
  private boolean hasCircumstancedCandidate;
  private boolean cachingEnabled;
  private int maxCachingLimit;

  /**
   * Field order matters: candidateList must be set before hasCircumstancedCandidate() runs, and
   * maxCachingLimit before isCachingRequired(), since both read those fields. A null or empty
   * collection leaves candidateList null, which resolve treats as having no candidates.
   */
  public GenericVirtualTableCandidatesGroupImpl(VirtualRuleKey aTableKey, Collection<VirtualTableCandidate> candidateList, VirtualTableCandidateRuleResolver resolver, VirtualTableImpl virtualTable, VirtualTableConfig virtualTableConfig, VirtualTableDependencyTracker dependencyTracker, RuleSpecificStrategy aCurrentStrategy) {
    this.mConfig = virtualTableConfig;
    this.mDepTracker = dependencyTracker;
    this.trackedDependency = this.mDepTracker.isTrackedDependency(aTableKey);
    if ((candidateList == null) || (candidateList.isEmpty())) {
      this.candidateList = null;
    }
    else {
      this.candidateList = new VirtualTableCandidateList(candidateList);
    }
    this.mIsValid = true;
    this.mResolver = resolver;
    this.virtualTable = virtualTable;
    this.currentStrategy = aCurrentStrategy;
    this.hasCircumstancedCandidate = hasCircumstancedCandidate();
    this.maxCachingLimit = ((this.mConfig.getCachingCandidateCachingSize() == null) ? DEFAULT_MAX_CACHING_LIMIT : this.mConfig.getCachingCandidateCachingSize().intValue());
    this.cachingEnabled = isCachingRequired();
  }

  /**
   * Caching needs a real choice, so a single candidate gives false. It is also off for
   * multi-tenant setups and circumstanced candidates, because the cache key built in resolve holds
   * only the ruleset list and object class.
   */
  protected boolean isCachingRequired()
  {
    return ((this.candidateList != null) && (this.mConfig != null) && (this.maxCachingLimit > 0) && (this.candidateList.size() > 1) && (!this.mConfig.isMultiTenantEnabled()) && (!this.hasCircumstancedCandidate));
  }

  /**
   * Returns true at the first candidate whose circumstance type is not NONE; a null list gives
   * false.
   */
  private boolean hasCircumstancedCandidate()
  {
    if (this.candidateList != null) {
      for (VirtualTableCandidate candidate : this.candidateList) {
        if (candidate.getCircumstanceType() != RuleResolutionStatistics.CircumstanceType.NONE) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Keeps a candidate that matches the instance id; when ignoreCircumstancing is set, it must also
   * have no circumstance.
   */
  private boolean filterInsIdAndCircumstancing(boolean ignoreCircumstancing, String filteredInsId, VirtualTableCandidate candidate) {
    return ((!ignoreCircumstancing) || (candidate.getCircumstanceType() == RuleResolutionStatistics.CircumstanceType.NONE)) && (candidate.matchesInsId(filteredInsId));
  }

  /**
   * Returns the container for the chosen candidate and records usage with the dependency tracker
   * once a container is obtained, including after a retry.
   */
  public VirtualRuleContainer resolve(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys, String aInsId, String aObjectClass, String aAspect, AssemblyParameters assemblyParameters, boolean ignoreCircumstancing)
    throws FirstUseAssemblerException
  {
    VirtualTableCandidateList candidates = this.candidateList;

    // Throws InvalidParameterException when the id is blank and the strategy supplies its own
    // table key maker.
    String filteredInsId = getInstanceId(aInsId, aTableKey);

    if (candidates != null)
    {
      // Builds a new list so the shared candidateList is never changed. If every candidate is
      // filtered out, the result is an empty list rather than null, so the resolvability check
      // below is skipped.
      Collection virtualTableCandidates = new LinkedList();
      for (VirtualTableCandidate candidate : candidates)
      {
        if (!filterInsIdAndCircumstancing(ignoreCircumstancing, filteredInsId, candidate))
          continue;
        virtualTableCandidates.add(candidate);
      }

      candidates = new VirtualTableCandidateList(virtualTableCandidates);
    }

    if (oVTableTrace.isDebugEnabled()) {
      oVTableTrace.debug("The cache size for table key : '%s' is %s", new Object[] { aTableKey, this.mResolvedCache != null ? Integer.valueOf(this.mResolvedCache.size()) : null });
    }

    VirtualRuleContainer container = null;
    try {
      // Runs only when the group was built with no candidates at all.
      if (candidates == null) {
        RuleResolver.checkIsRuleResolvable(aExecutable, aTableKey.getObjClassDefinition(), aAspect, this.mConfig);
      }

      if (oVTableTrace.isDebugEnabled()) {
        oVTableTrace.debug("Number of candidates for %s %s is %s",
          new Object[] { aInsId, aObjectClass, Integer.valueOf(candidates == null ? 0 : candidates.size()) });
      }

      // A blank object class is derived from the step page. If that derivation yields nothing, the
      // class stays blank and shouldCache returns false.
      if (StringUtils.isBlank(aObjectClass)) {
        aObjectClass = fixUpObjectClass(aExecutable, aTableKey, aObjectClass);
      }

      if (shouldCache(aObjectClass, aRuleKeys)) {
        if (oVTableTrace.isDebugEnabled()) {
          oVTableTrace.debug("Trying to find the candidate in the cache for %s %s",
            new Object[] { aInsId, aObjectClass });
        }

        // The same object class under two different ruleset lists gets two separate cache entries.
        String key = aExecutable.getThread().getAuthorization().getEncodedRuleSetList() + aObjectClass;

        VirtualTableCandidateList finalCandidates = candidates;

        initResolvedCacheIfRequired();
        Pair resolvedCandidatePair = (Pair)this.mResolvedCache.get(key);

        VirtualTableCandidate resolvedCandidate = resolvedCandidatePair != null ? (VirtualTableCandidate)resolvedCandidatePair.getLeft() : null;

        // A miss resolves against the filtered candidates. A null result is not stored, so the
        // next call with the same key resolves again.
        if (resolvedCandidate == null)
        {
          resolvedCandidate = this.mResolver.resolveRuleAndGetCandidate(aExecutable, aTableKey, aRuleKeys, aObjectClass, aAspect, finalCandidates, assemblyParameters);

          if (oVTableTrace.isDebugEnabled()) {
            oVTableTrace.debug("Did not find the candidate in the cache for %s %s. Adding it with handle  '%s'. Key : '%s'", new Object[] { aInsId, aObjectClass, resolvedCandidate != null ? resolvedCandidate.getHandle() : null, key });
          }

          if (resolvedCandidate != null) {
            putIfAbsent(key, resolvedCandidate);
          }

        }
        else {
          if (oVTableTrace.isDebugEnabled()) {
            oVTableTrace.debug("Found the candidate in the cache for %s %s. Key : '%s'", new Object[] { aInsId, aObjectClass, key });
          }

          // Each hit raises the entry's count, making it less likely to be evicted by putIfAbsent.
          increamentAccessCount(resolvedCandidatePair);
        }

        logCachedCandidates(aTableKey);

        // The aspect is sanitized only on this cached path; the uncached resolveRule call receives
        // it as passed in.
        aAspect = this.mResolver.sanatizeAspect((IPRThread)aExecutable.getThread(), aTableKey.getObjClassDefinition(), aAspect);
        container = this.mResolver.getContainerFromCandidate((IPRThread)aExecutable.getThread(), aTableKey, this.mResolver.getHandleIfTransient(aRuleKeys), aAspect, assemblyParameters, resolvedCandidate);
      }
      else
      {
        if (oVTableTrace.isDebugEnabled()) {
          oVTableTrace.debug("Taking old route of resolving rule for %s %s. Configured cache size: %s", new Object[] { aInsId, aObjectClass, Integer.valueOf(this.maxCachingLimit) });
        }

        container = this.mResolver.resolveRule(aExecutable, aTableKey, aRuleKeys, aObjectClass, aAspect, candidates, assemblyParameters);
      }

    }
    catch (RuleNotFoundException e)
    {
      // The reloaded candidates are used through the uncached resolveRule, bypassing the cache. If
      // this retry throws, that exception propagates.
      candidates = this.virtualTable.reloadVisibleRulesWithInsId((IPRThread)aExecutable.getThread(), aTableKey, filteredInsId);
      container = this.mResolver.resolveRule(aExecutable, aTableKey, aRuleKeys, aObjectClass, aAspect, candidates, assemblyParameters);

    }
    catch (UnresolvedAssemblyError e)
    {
      // Retry once with reloaded candidates if a multiple-version conflict caused the failure
      Throwable t = e;
      boolean isMultipleRuleVersionException = false;
      // The walk starts at e's cause, so e itself is never tested. A retry that fails rethrows the
      // original error, not the retry's, and a chain with no multiple-version cause rethrows e.
      while (t.getCause() != null) {
        if ((t.getCause() instanceof MultipleRuleVersionException)) {
          isMultipleRuleVersionException = true;
          candidates = this.virtualTable.reloadVisibleRulesWithInsId((IPRThread)aExecutable.getThread(), aTableKey, filteredInsId);
          try {
            container = this.mResolver.resolveRule(aExecutable, aTableKey, aRuleKeys, aObjectClass, aAspect, candidates, assemblyParameters);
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
    RuleResolver.trackUsageIfNeeded(aExecutable, aTableKey, container, this.mDepTracker);
    return container;
  }

  /**
   * setValue replaces the right element. putIfAbsent stores MutablePair values, so this updates
   * the cached entry in place.
   */
  private void increamentAccessCount(Pair<VirtualTableCandidate, Long> cand) {
    cand.setValue(Long.valueOf(cand.getRight().longValue() + 1L));
  }

  /**
   * Evicts the entry with the lowest hit count when the cache is full, then inserts the new pair
   * with a count of 1. For example, with a limit of 2 and entries A=3 and B=1, B is removed and
   * the new entry C starts at 1. Because the comparison is strict, ties go to the first entry met
   * in iteration order.
   */
  private void putIfAbsent(String key, VirtualTableCandidate resolvedCandidate)
  {
    int size = this.mResolvedCache.size();
    if (size >= this.maxCachingLimit) {
      Long minAccessCount = Long.valueOf(Long.MAX_VALUE);
      String keyMin = null;
      Iterator itr = this.mResolvedCache.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry next = (Map.Entry)itr.next();
        if (((Long)((Pair)next.getValue()).getRight()).longValue() < minAccessCount.longValue()) {
          keyMin = (String)next.getKey();
          minAccessCount = (Long)((Pair)next.getValue()).getRight();
        }
      }
      this.mResolvedCache.remove(keyMin);
    }
    MutablePair pair = new MutablePair(resolvedCandidate, Long.valueOf(1L));
    this.mResolvedCache.putIfAbsent(key, pair);
  }

  private void initResolvedCacheIfRequired() {
    // Created lazily with capacity 1, so groups that never take the cached path allocate no map.
    if (this.mResolvedCache == null)
      this.mResolvedCache = new ConcurrentHashMap(1);
  }

  /**
   * Builds output only at trace level, one line per cached key and its value pair.
   */
  private void logCachedCandidates(VirtualRuleKey tableKey)
  {
    if (oVTableTrace.isTraceEnabled()) {
      StringBuilder result = new StringBuilder();
      Iterator itr = this.mResolvedCache.entrySet().iterator();
      result.append(String.format("Resolved Candidates for Key: '%s'\n", new Object[] { tableKey.getGroupByKey() }));
      while (itr.hasNext()) {
        Map.Entry candidate = (Map.Entry)itr.next();
        result.append(String.format("Key : '%s' , Value : '%s'", new Object[] { candidate.getKey(), candidate.getValue() }));
        if (itr.hasNext()) {
          result.append("\n");
        }
      }
      oVTableTrace.trace(result);
    }
  }

  /**
   * Returns the input unchanged when the resolver cannot determine a class.
   */
  private String fixUpObjectClass(IExecutable aExecutable, VirtualRuleKey aTableKey, String aObjectClass) {
    EngineClassDefinition.I objectClass = this.mResolver.fixupObjectClass(aTableKey.getObjClassDefinition(), aExecutable.getStepPage(), aObjectClass);
    if (oVTableTrace.isDebugEnabled()) {
      oVTableTrace.debug("Object Class : '%s'", new Object[] { objectClass != null ? objectClass.getName() : null });
    }

    if (objectClass != null) {
      aObjectClass = objectClass.getName();
    }
    return aObjectClass;
  }

  /**
   * Calls whose rule keys yield a transient handle from the resolver skip the cache and are
   * resolved by resolveRule.
   */
  protected boolean shouldCache(String aObjectClass, StringMap aRuleKeys)
  {
    return (this.cachingEnabled) && (StringUtils.isNotBlank(aObjectClass)) && (this.mResolver.getHandleIfTransient(aRuleKeys) == null);
  }

  /**
   * A null or empty id falls back to the table key's group-by key; strategies with a custom table
   * key maker must supply the id.
   */
  protected String getInstanceId(String aInsId, VirtualRuleKey tableKey)
  {
    String insId = aInsId;
    if (Strings.isNullOrEmpty(insId)) {
      if (this.currentStrategy.getTableKeyMaker() != null) {
        throw new InvalidParameterException("Rules which customized the getTableKeyMaker cannot resolve without aRuleKeys");
      }

      insId = tableKey.getGroupByKey();
    }
    return insId;
  }

  /**
   * Existing candidates that match the predicate are treated as replaced by the query results,
   * while the rest are kept. Because existing falls back to an empty list and is never null, the
   * block below always runs and the group is always invalidated. For example, existing [A,B],
   * query [A2], with the predicate matching A, gives the update [A2,B] and invalid [A]. Returns
   * null when the merged list is empty.
   */
  public Collection<VirtualTableCandidate> updatedCandidates(VirtualRuleKey aTableKey, Collection<VirtualTableCandidate> aQueryResults, Predicate<VirtualTableCandidate> aQueryInclusionPredicate, AssemblyHandler assemblyHandler)
  {
    ArrayList valid = null;
    ArrayList invalid = null;

    List existing = this.candidateList != null ? this.candidateList : Collections.emptyList();

    Collection update = null;

    boolean trace = oVTableTrace.isDebugEnabled();

    if (trace) {
      oVTableTrace.debug("... Entries fectched for " + aTableKey + " from database (may not include all candidates): " + aQueryResults);
    }

    if (existing != null)
    {
      int sizeGuess = aQueryResults.size() + existing.size();

      valid = new ArrayList(sizeGuess);
      // Query results come first in the merged list, ahead of the surviving existing candidates.
      valid.addAll(aQueryResults);

      if (trace) {
        oVTableTrace.debug("... Analyzing existing entries for key " + aTableKey + " with values: " + existing);
      }

      for (int i = 0; i < existing.size(); i++) {
        VirtualTableCandidate candidate = (VirtualTableCandidate)existing.get(i);

        if (aQueryInclusionPredicate.test(candidate)) {
          if (invalid == null)
          {
            invalid = new ArrayList(sizeGuess);
          }

          invalid.add(candidate);

          if (trace) {
            oVTableTrace.debug("...... Existing candidate " + candidate + " is no longer valid for key " + aTableKey);
          }
        }
        else {
          valid.add(candidate);

          if (trace) {
            oVTableTrace.debug("...... Existing candidate " + candidate + " is still valid for key " + aTableKey);
          }

        }

      }

      if (!valid.isEmpty()) {
        update = valid;
      }

      if (trace) {
        oVTableTrace.debug("... Merged new candidates and existing candidtes for " + aTableKey + "; will update table with: " + update);
      }

      if (trace) {
        oVTableTrace.debug("... Key " + aTableKey + " is a stateful entry and will be invalidated.");
      }

      invalidate();
    }

    invalidateGeneratedClasses(valid, invalid, assemblyHandler);

    return update;
  }

  /**
   * Only class names used solely by invalid candidates are invalidated; a class also used by a
   * still-valid candidate stays loaded. Nothing happens when there are no invalid candidates.
   */
  void invalidateGeneratedClasses(List<VirtualTableCandidate> aValidCandidates, List<VirtualTableCandidate> aInvalidCandidates, AssemblyHandler mAssemblyHandler)
  {
    Set invalidClassNames = collectClassNames(aInvalidCandidates);

    if (!invalidClassNames.isEmpty())
    {
      invalidClassNames.removeAll(collectClassNames(aValidCandidates));
      mAssemblyHandler.invalidate(invalidClassNames);
    }
  }

  /**
   * Sizes the set at twice the candidate count. A null list gives an immutable empty set, which
   * callers here only read.
   */
  Set<String> collectClassNames(List<VirtualTableCandidate> aCandidates) {
    Set result;
    if (aCandidates != null) {
      result = new HashSet(aCandidates.size() * 2);

      for (int i = 0; i < aCandidates.size(); i++)
      {
        ((VirtualTableCandidate)aCandidates.get(i)).collectClassNames(result);
      }

    }
    else
    {
      result = Collections.emptySet();
    }
    return result;
  }

  /**
   * Returns this group as the token only when the key is dependency-tracked and the resolved
   * candidate's checksum equals the caller's. Otherwise it returns null, including for every
   * untracked key.
   */
  public VirtualRuleKeyStateToken verifyStateToken(IPRThread aThread, StringMap aRuleKey, int aChecksum, VirtualTableCandidateRuleResolver resolver, VirtualRuleKey virtualRuleKey)
  {
    VirtualRuleKeyStateToken token = null;
    if (this.trackedDependency) {
      VirtualTableCandidateList candidates = this.candidateList;
      VirtualTableCandidate target = resolver.resolveCandidate(aThread, aRuleKey, virtualRuleKey, candidates);
      if ((target != null) && (target.getChecksum() == aChecksum))
      {
        token = this;
      }
      else if (oLog.isDebugEnabled())
        if (target == null)
          oLog.debug("Checksum mismatch for keys '%s' with checksum %d because the keys were not found in VTable.", new Object[] { aRuleKey, Integer.valueOf(aChecksum) });
        else
          oLog.debug("Checksum mismatch for %s. Expected %d but found %d in the table", new Object[] { target.getHandle(), Integer.valueOf(aChecksum), Integer.valueOf(target.getChecksum()) });
    }
    return token;
  }

  /**
   * This is one-way: no member sets mIsValid back to true.
   */
  public void invalidate()
  {
    this.mIsValid = false;
  }

  /**
   * Collects class names from every candidate other than the stale one, matched by handle and
   * tenant. The stale class is invalidated only if none of them still uses it. A null list does
   * nothing.
   */
  public void invalidateDueToStateTokenChange(VirtualTableCandidate aStaleCandidate, Class<GeneratedJava> aStaleClass, AssemblyHandler aAssemblyHandler)
  {
    if (this.candidateList != null) {
      Set classNames = new HashSet(this.candidateList.size() * 2);

      for (int i = 0; i < this.candidateList.size(); i++) {
        VirtualTableCandidate candidate = (VirtualTableCandidate)this.candidateList.get(i);

        if (!aStaleCandidate.matchesHandleAndTenant(candidate.getHandle())) {
          candidate.collectClassNames(classNames);
        }
      }

      if (!classNames.contains(aStaleClass.getName()))

        aAssemblyHandler.invalidate(Collections.singleton(aStaleClass.getName()));
    }
  }

  public VirtualTableCandidateList getCandidateList()
  {
    return this.candidateList;
  }

  public boolean isValid()
  {
    return this.mIsValid;
  }

  /**
   * Returns the live map itself, which is null until a cached resolve has run.
   */
  public ConcurrentMap<String, Pair<VirtualTableCandidate, Long>> getResolvedCache() {
    return this.mResolvedCache;
  }
}
