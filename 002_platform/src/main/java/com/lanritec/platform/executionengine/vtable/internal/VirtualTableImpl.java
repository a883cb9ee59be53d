/*
 * Keeps one candidates group per virtual rule key in a concurrent map and builds it lazily.
 * Building queries the rule type's table for every instance key of that type, opens each rule and
 * keeps those whose name equals the key's group-by key, ignoring case. A group is rebuilt when it
 * is absent or reports itself invalid, while a reload replaces it unconditionally. Model rule
 * types get the model group and all others the generic one; each group is given this table, the
 * resolver, config, tracker and strategy.
 */
package com.lanritec.platform.executionengine.vtable.internal;

import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.field;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.filter;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategy;
import com.lanritec.platform.executionengine.vtable.value.internal.GenericVirtualTableCandidatesGroupImpl;
import com.lanritec.platform.executionengine.vtable.value.internal.ModelVirtualTableCandidatesGroupImpl;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The virtual table: per key, the group of its candidate rules, read from the rule store (the
 * rule type's class table): the rules of the type whose .pyRuleName is the key's group-by key,
 * with the class they apply to (.pyClassName), their ruleset (.pyRuleSet) and, when circumstanced,
 * the property and value they depend on (.pyCircumstanceProp, .pyCircumstanceVal). Model keys get
 * model groups.
 */
@Singleton
public class VirtualTableImpl
{
  private static final String MODEL = "Rule-Obj-Model";
  /**
   * Table alias shared by the query's projection and its filter.
   */
  private static final String ALIAS = "r";

  private final PRDataProviderForModules mData;
  private final Database mDatabase;
  private final VirtualTableCandidateRuleResolver mResolver;
  private final VirtualTableConfig mConfig;
  private final VirtualTableDependencyTracker mTracker;
  /**
   * One strategy shared by every group this table creates.
   */
  private final RuleSpecificStrategy mStrategy = new RuleSpecificStrategy(null);
  /**
   * Keys compare by rule type, class name and group-by key, so keys built with different class
   * definition objects of the same name share one group.
   */
  private final Map<VirtualRuleKey, VirtualTableCandidatesGroup> mGroups = new ConcurrentHashMap<>();

  @Inject
  public VirtualTableImpl(PRDataProviderForModules aData, Database aDatabase, VirtualTableCandidateRuleResolver aResolver,
      VirtualTableConfig aConfig, VirtualTableDependencyTracker aTracker)
  {
    mData = aData;
    mDatabase = aDatabase;
    mResolver = aResolver;
    mConfig = aConfig;
    mTracker = aTracker;
  }

  /** The group of the key; made from the rule store the first time and after it was invalidated. */
  public VirtualTableCandidatesGroup getGroup(VirtualRuleKey aKey)
  {
    // compute runs atomically per key, so concurrent callers for one key wait and the store is
    // read once; if the read throws, the old mapping stays and the exception reaches the caller.
    return mGroups.compute(aKey, (key, group) -> group != null && group.isValid() ? group : newGroup(key, read(key)));
  }

  /** Reads the key's candidates again, replaces its group with them and returns those of the instance id. */
  public VirtualTableCandidateList reloadVisibleRulesWithInsId(IPRThread aThread, VirtualRuleKey aKey, String aInsId)
  {
    // Unlike getGroup, reading and replacing are two steps; the group is replaced even when valid,
    // and a concurrent getGroup may see either the old or the new one.
    List<VirtualTableCandidate> all = read(aKey);
    mGroups.put(aKey, newGroup(aKey, all));
    // E.g. with candidates WORK-CLAIM DEFAULT and WORK- DEFAULT, the instance id "WORK-CLAIM
    // DEFAULT" keeps only the first, while "DEFAULT" keeps both.
    List<VirtualTableCandidate> visible = new ArrayList<>();
    for (VirtualTableCandidate candidate : all)
    {
      if (candidate.matchesInsId(aInsId))
      {
        visible.add(candidate);
      }
    }
    return new VirtualTableCandidateList(visible);
  }

  private VirtualTableCandidatesGroup newGroup(VirtualRuleKey aKey, List<VirtualTableCandidate> aCandidates)
  {
    // Only a rule type of exactly Rule-Obj-Model, with that case, gets the model group.
    return MODEL.equals(aKey.getRuleType())
        ? new ModelVirtualTableCandidatesGroupImpl(aKey, aCandidates, mResolver, this, mConfig, mTracker, mStrategy)
        : new GenericVirtualTableCandidatesGroupImpl(aKey, aCandidates, mResolver, this, mConfig, mTracker, mStrategy);
  }

  private List<VirtualTableCandidate> read(VirtualRuleKey aKey)
  {
    // The query filters only on the object class, so every rule of the type is returned and
    // opened; the name is checked in Java below.
    List<StringMap> rows = mData.executeNativeSQL(mData.getNativeSQLBuilder()
        .select(new ProjectionField[] { field(ALIAS, "pzinskey", "pzinskey") })
        .from(aKey.getRuleType(), ALIAS)
        .where(new Filter[] { filter("type", ALIAS + ".pxobjclass", OperatorType.EQ, aKey.getRuleType(), true) }));
    List<VirtualTableCandidate> candidates = new ArrayList<>();
    for (StringMap row : rows)
    {
      ClipboardPage rule;
      try
      {
        rule = mDatabase.open(row.getString("pzinskey"), false);
      }
      catch (DatabaseException e)
      {
        // A database failure aborts the whole read; under getGroup it leaves the previous mapping
        // in place.
        throw new PRRuntimeException(e);
      }
      // Rows that open to null are skipped; the name is compared ignoring case, so "Default"
      // matches the key "DEFAULT".
      if (rule != null && aKey.getGroupByKey().equalsIgnoreCase(rule.getString("pyRuleName")))
      {
        // The handle comes from the query row's instance key, while all other fields come from the
        // opened rule.
        candidates.add(new VirtualTableCandidate(row.getString("pzinskey"), rule.getString("pyClassName"), rule.getString("pyRuleName"),
            rule.getString("pyCircumstanceProp"), rule.getString("pyCircumstanceVal"), rule.getString("pyRuleSet")));
      }
    }
    // May be empty; an empty list still becomes a group.
    return candidates;
  }
}
