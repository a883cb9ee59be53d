/*
 * Tests rule resolution by the virtual table's candidates groups against rule records saved in the
 * store. Setup starts a thread with a Work-Claim step page on a pushed stack frame and clears
 * model rules. The helpers save a rule and return its handle, build a lookup key from the class
 * definition, and resolve through the group the virtual table returns for that key. The tests
 * cover choice by instance id and circumstance, the size-bounded cache of resolved results, a
 * stale group reloading on a miss, and collecting every model rule along a class's ancestry.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRStackFrame;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.generator.RuleNotFoundException;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.stubs.engine.EngineThread;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** VT-1: rule candidates of a key in the rule store, resolved by the candidates groups of the virtual table. */
class VirtualTableCandidatesGroupTest {
    /**
     * System property holding the candidate cache's capacity. It is cleared after each test so the
     * default applies again.
     */
    private static final String CACHE_SIZE = "Pega-RULES/vtable/candidateCachingSize";
    private Injector injector;
    private EngineThread thread;
    private ClipboardPage stepPage;
    private IExecutable executable;
    private PRStackFrame frame;

    @BeforeEach
    void emptyRuleStore() throws Exception {
        injector = Guice.createInjector(new PlatformModule());
        thread = (EngineThread) injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        // Model rules are removed because resolveMultipleContainer returns every model that
        // applies to a class, so leftover rules would change its result.
        thread.getDatabase().executeRDB("DELETE FROM {Class:Rule-Obj-Model}", null);
        thread.getDatabase().commit();
        stepPage = thread.createPage("Work-Claim", "");
        // Circumstance values such as Region are set on this frame's step page. The frame is
        // popped in clearSetting.
        frame = thread.pushStackFrame(null, stepPage, false, false, PRStackFrame.Type.DEFAULT, "VT");
        executable = thread;
    }

    @AfterEach
    void clearSetting() {
        thread.popStackFrame(frame, false);
        System.clearProperty(CACHE_SIZE);
    }

    private String rule(String aType, String aClass, String aName, String aCircumstanceProp, String aCircumstanceVal) {
        ClipboardPage rule = thread.createPage(aType, "");
        // The instance key is type, class and name, plus a space, # and the circumstance value
        // when there is one, all upper-cased. For example, Rule-Obj-Activity, Work-Claim, Approve,
        // EU gives RULE-OBJ-ACTIVITY WORK-CLAIM APPROVE #EU.
        rule.putString("pzInsKey", (aType + " " + aClass + " " + aName + (aCircumstanceVal.isEmpty() ? "" : " #" + aCircumstanceVal)).toUpperCase());
        rule.putString("pyClassName", aClass);
        rule.putString("pyRuleName", aName);
        rule.putString("pyCircumstanceProp", aCircumstanceProp);
        rule.putString("pyCircumstanceVal", aCircumstanceVal);
        rule.putString("pyRuleSet", "App");
        Database database = thread.getDatabase();
        database.save(rule, false, false);
        database.commit();
        return database.getHandle(rule);
    }

    private VirtualRuleKey key(String aType, String aClass, String aName) {
        // The key carries the class definition from the data provider, not the class name string.
        return new VirtualRuleKey(aType, injector.getInstance(PRDataProviderForModules.class).getClass(aClass), aName);
    }

    private String resolve(VirtualRuleKey aKey, String aInsId, String aClass, boolean aIgnoreCircumstancing) throws Exception {
        // Fetches the group on each call and passes the step class, instance id and ignore flag.
        // The remaining arguments are null or empty.
        return injector.getInstance(VirtualTableImpl.class).getGroup(aKey)
                .resolve(executable, aKey, null, aInsId, aClass, "", null, aIgnoreCircumstancing).getHandle();
    }

    @Test
    void resolvePicksByInstanceIdAndCircumstance() throws Exception {
        String work = rule("Rule-Obj-Activity", "Work-", "Approve", "", "");
        String claim = rule("Rule-Obj-Activity", "Work-Claim", "Approve", "", "");
        String claimEU = rule("Rule-Obj-Activity", "Work-Claim", "Approve", "Region", "EU");
        VirtualRuleKey key = key("Rule-Obj-Activity", "Work-Claim", "Approve");

        stepPage.putString("Region", "EU");
        // With Region EU on the step page the EU variant wins. Ignoring circumstancing falls back
        // to the plain Work-Claim rule.
        assertEquals(claimEU, resolve(key, null, "Work-Claim", false));
        assertEquals(claim, resolve(key, null, "Work-Claim", true));
        // An instance id pins the rule: WORK- APPROVE selects the inherited Work- rule although
        // the class is Work-Claim.
        assertEquals(work, resolve(key, "WORK- APPROVE", "Work-Claim", false));
        stepPage.putString("Region", "US");
        // With Region US no variant matches, and an empty class argument still resolves to the
        // Work-Claim rule.
        assertEquals(claim, resolve(key, null, "", false));
    }

    @Test
    void cacheKeepsItsConfiguredEntriesAndDropsTheLeastAccessed() throws Exception {
        // A capacity of 2 means that resolving a third distinct class must evict one entry.
        System.setProperty(CACHE_SIZE, "2");
        String work = rule("Rule-Obj-Activity", "Work-", "Route", "", "");
        String claim = rule("Rule-Obj-Activity", "Work-Claim", "Route", "", "");
        // The ruleset list becomes each cache key's prefix, so keys read App:01 followed by the
        // class name.
        thread.getAuthorization().setRuleSetList(List.of("App:01"));
        VirtualRuleKey key = key("Rule-Obj-Activity", "Work-", "Route");
        GenericVirtualTableCandidatesGroupImpl group = (GenericVirtualTableCandidatesGroupImpl) injector.getInstance(VirtualTableImpl.class).getGroup(key);

        assertEquals(claim, group.resolve(executable, key, null, null, "Work-Claim", "", null, false).getHandle());
        assertEquals(claim, group.resolve(executable, key, null, null, "Work-Claim", "", null, false).getHandle());
        // Trace: Work-Claim is resolved twice, reaching count 2, and Work-Order once, reaching 1,
        // both of which fit. Adding Work-Loan exceeds the capacity, so Work-Order, the least
        // accessed entry, is dropped. Work-Order and Work-Loan have no rule of their own and
        // resolve to the Work- rule.
        assertEquals(work, group.resolve(executable, key, null, null, "Work-Order", "", null, false).getHandle());
        assertEquals(work, group.resolve(executable, key, null, null, "Work-Loan", "", null, false).getHandle());
        assertEquals(Set.of("App:01Work-Claim", "App:01Work-Loan"), group.getResolvedCache().keySet());
        // The pair's right side is the access count, here two resolutions of Work-Claim.
        assertEquals(2L, group.getResolvedCache().get("App:01Work-Claim").getRight());
    }

    @Test
    void ruleNotFoundReloadsAndRetriesOnce() throws Exception {
        VirtualRuleKey key = key("Rule-Obj-Activity", "Work-Claim", "Close");
        // The group is fetched before the rule is saved, so its candidates are stale. Resolving
        // still finds the new rule, which means a miss reloads the candidates and tries again.
        VirtualTableCandidatesGroup stale = injector.getInstance(VirtualTableImpl.class).getGroup(key);
        String added = rule("Rule-Obj-Activity", "Work-Claim", "Close", "", "");
        assertEquals(added, stale.resolve(executable, key, null, null, "Work-Claim", "", null, false).getHandle());

        // Open exists only on Data-Party, so the Work-Claim lookup misses even after reloading,
        // and the RuleNotFoundException reaches the caller.
        rule("Rule-Obj-Activity", "Data-Party", "Open", "", "");
        VirtualRuleKey other = key("Rule-Obj-Activity", "Work-Claim", "Open");
        assertThrows(RuleNotFoundException.class, () -> resolve(other, null, "Work-Claim", false));
    }

    @Test
    void resolveMultipleContainerReturnsEveryModelThatApplies() throws Exception {
        // @baseclass, Work- and Work-Claim make up the ancestry of Work-Claim. The Data-Party
        // model lies outside it and must not appear.
        String base = rule("Rule-Obj-Model", "@baseclass", "Default", "", "");
        String work = rule("Rule-Obj-Model", "Work-", "Default", "", "");
        String claim = rule("Rule-Obj-Model", "Work-Claim", "Default", "", "");
        rule("Rule-Obj-Model", "Data-Party", "Default", "", "");
        VirtualRuleKey key = key("Rule-Obj-Model", "Work-Claim", "Default");

        ModelVirtualTableCandidatesGroupImpl group = (ModelVirtualTableCandidatesGroupImpl) injector.getInstance(VirtualTableImpl.class).getGroup(key);
        Set<VirtualRuleContainer> containers = group.resolveMultipleContainer(executable, key, null, "Work-Claim");
        // Containers come back most specific first: the claim's own model, then Work-, then
        // @baseclass. Every container's aspect is Model.
        assertEquals(List.of(claim, work, base), containers.stream().map(VirtualRuleContainer::getHandle).collect(Collectors.toList()));
        assertEquals(Set.of("Model"), containers.stream().map(VirtualRuleContainer::getAspect).collect(Collectors.toSet()));
    }
}
