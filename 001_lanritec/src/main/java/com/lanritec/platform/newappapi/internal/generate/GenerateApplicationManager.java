/*
 * Runs new-application generation as one long chain of stages on a generation transaction, but
 * only when the generation page's pxObjClass is Data-Application-Generation. The no-argument entry
 * point acquires a fresh transaction from the injected utilities and hands it to the worker
 * overload. The order of the chain is fixed: groups of creation steps are separated by doCommit
 * calls, post-processing steps run after the objects they touch were saved, and rollBackIfErrors
 * comes last so it sees the outcome of every earlier stage.
 */
package com.lanritec.platform.newappapi.internal.generate;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.NewApplicationUtils;

import jakarta.inject.Inject;

public class GenerateApplicationManager implements IGenerateApplicationManager {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Injected helper whose only use here is acquiring a new application transaction for the
     * no-argument createObjects.
     */
    private final NewApplicationUtils utils;

    @Inject
    public GenerateApplicationManager(NewApplicationUtils utils) {
        this.utils = utils;
    }


    /**
     * Entry point for callers without a transaction; each call acquires a new one, so two calls
     * never share generation state.
     */
    @Override
    public void createObjects() throws Exception {
        createObjects(utils.acquireNewTransaction());
    }

    /**
     * Also callable directly with an existing transaction, which lets callers supply their own
     * transaction instead of a freshly acquired one.
     */
    public void createObjects(INewApplicationTransaction transaction) throws Exception {

        // Only generation pages of class Data-Application-Generation are processed
        if (!"Data-Application-Generation".equals(transaction.getGenerationPage().getString("pxObjClass"))) {
            // Any other class, or a missing value, ends the call with no stage run, no milestone
            // recorded and no error raised.
            return;
        }

        // Each step returns the transaction interface so the calls chain. In the implementation in
        // this package a failed step sets a shared flag that turns every later create, commit and
        // post-process into a skip, so the chain always reaches rollBackIfErrors. Moving a step
        // across a doCommit changes which records are already committed when a later stage fails.
        transaction.
                getNewGenerationTransaction().
                createRulesets().
                createRulesetVersions().
                createClasses().
                createClassGroups().
                createWorkTypeClasses().
                doCommit().
                createDatabaseTables().
                createHistoryClasses().
                createFlows().
                createCaseTypes().
                createClassMetaDataInstances().
                createPrimaryFieldsViews().
                createOtherObjects().
                doCommit().
                createFrameworkAssets().
                doCommit().
                createRelevantRecords().
                doCommit().
                createOrganizations().
                createDivisions().
                createUnits().
                doCommit().
                createSkins().
                createApplications().
                doCommit().
                createDataObjects().
                createRoutingTables().
                createProducts().
                createWorkGroups().
                createAccessRoleNames().
                doCommit().
                createAccessRoleObjects().
                createAccessGroups().
                doCommit().
                createPersonas().
                createWorkBaskets().
                createChannels().
                createPortals().
                doCommit().
                createUsers().
                updateMarkedRuleSetsToUseABV().
                trackMilestone("pyNewAppFinalCommit").
                doCommit().
                recreateIndexesForObjects().
                trackMilestone("pyNewAppFinished").
                rollBackIfErrors();
    }

}
