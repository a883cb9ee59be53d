package com.lanritec.platform.newappapi.internal.prepare.configurationsets.security;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Points a new access group at its work pool and design-time ruleset.
 */
public class AccessGroupAdvancedConfig extends ConfigurationSet {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String workPool;
    private final String designTimeRuleset;
    private final String designTimeRsv;
    @SuppressWarnings("unused")
    private final String type;

    /**
     * Create a new instance with the data specific to this collection of configuration settings.
     *
     * @param threadParam        the object being prepared
     * @param workPool           the workpool of the child
     * @param designTimeRuleset  the ruleset developers work in
     * @param designTimeRsv      the version of that ruleset
     * @param type               the access group type
     */
    public AccessGroupAdvancedConfig(PrepareObject threadParam, String workPool, String designTimeRuleset, String designTimeRsv, String type) {
        super(threadParam);
        this.workPool = workPool;
        this.designTimeRuleset = designTimeRuleset;
        this.designTimeRsv = designTimeRsv;
        this.type = type;
    }

    @Override
    public void setValuesForConfiguration() {

        // set the workpool name
        objectPage.putString(".pyUserWorkPools(1)", workPool);
        // The work pool goes into list row 1, into the current pool field and into the first
        // selectable row, which is marked selected. All three therefore agree.
        objectPage.putString(".pyCurrentWorkPool", workPool);
        objectPage.putString(".pyuserworkpools_ag(1).pyLabel", workPool);
        objectPage.putString(".pyuserworkpools_ag(1).pyRadioButtonAG", "true");

        // The ruleset and version are stored as given, with no lookup or default.
        objectPage.putString(".pyDevelopRuleSet", designTimeRuleset);
        objectPage.putString(".pyDevelopVersion", designTimeRsv);

        // always set the pyIsOfflinable to be "false"
        objectPage.putString("pyIsOfflinable", "false");
    }


}
