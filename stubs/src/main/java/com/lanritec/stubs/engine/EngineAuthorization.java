// Stand-in for the engine's authorization of a thread: the ruleset list that the requestor's access
// group gives it (until one is set, the current application's rulesets) and the privileges of its
// operator (empty until set).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.session.external.authorization.IAuthorization;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.Authorization;
import com.lanritec.pegarules.pub.context.PRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EngineAuthorization implements Authorization, IAuthorization {
    private volatile List<String> ruleSetList = new ArrayList<>();
    private volatile Set<String> privileges = new HashSet<>();
    private final EngineThread thread;

    public EngineAuthorization(EngineThread aThread) {
        thread = aThread;
    }

    private volatile List<String> savedRuleSetList;

    public void setRuleSetList(List<String> aRuleSets) {
        ruleSetList = new ArrayList<>(aRuleSets);
    }

    /** Switches to another application's rulesets; restoreRuleSetList goes back to the list before the first switch. */
    public synchronized void switchRuleSetList(List<String> aRuleSets) {
        if (savedRuleSetList == null) {
            savedRuleSetList = ruleSetList;
        }
        ruleSetList = new ArrayList<>(aRuleSets);
    }

    @Override
    public synchronized void restoreRuleSetList() {
        if (savedRuleSetList != null) {
            ruleSetList = savedRuleSetList;
            savedRuleSetList = null;
        }
    }

    /** The privileges of the thread's operator. */
    public void setPrivileges(Collection<String> aPrivileges) {
        privileges = new HashSet<>(aPrivileges);
    }

    @Override
    public String getEncodedRuleSetList() {
        if (!ruleSetList.isEmpty()) {
            return String.join(",", ruleSetList);
        }
        ClipboardPage application = thread.getApplication() == null ? null : thread.findPage("Application");
        String ruleSets = application == null ? null : application.getStringIfPresent("pyRuleSets");
        return ruleSets == null ? "" : ruleSets;
    }

    /** The operator's privileges hold for every class. */
    @Override
    public boolean havePrivilege(PRThread aThread, String aPrivilege, String aClassName, ClipboardPage aPage) {
        return privileges.contains(aPrivilege);
    }

    /** No class names an access group of its own: the thread's current one (pxCurrentAccessGroup of its page) applies. */
    @Override
    public String determineAccessGroupToUse(PublicAPI aTools, String aClassName) {
        return "";
    }
}
