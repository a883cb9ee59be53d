/*
 * Carries out the generation stages on object queues taken from an application transaction,
 * recording a milestone on the generation page before each stage. Most create methods delegate to
 * create, which saves one queue through the generation utilities. A single noErrors flag is shared
 * by every stage: each one runs only while it is true, and stores its boolean result back into it.
 * Once any save, commit or post-process fails, later stages only log a skip, and rollBackIfErrors
 * then rolls back, deletes objects and reports the worst step message.
 */
package com.lanritec.platform.newappapi.internal.generate;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.utils.GenerateApplicationUtils;

public class GenerateApplicationTransaction implements IGenerateApplicationTransaction
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * In this class every assignment is guarded by a check that it is still true, so once it turns
     * false it never becomes true again.
     */
    boolean noErrors = true; // allowing code to bail out on object creation failures

    private final PegaAPI pegaAPI;
    private final INewApplicationTransaction transaction;
    private final GenerateApplicationUtils generationUtils;
    private final Queues queues;

    /**
     * Reference the getter methods in {@link Queues} to see supported object types.
     */
    public GenerateApplicationTransaction(INewApplicationTransaction transaction)
    {
        this.transaction = transaction;
        // Utilities are bound to this transaction, so saves, commits, rollback and logging all act
        // on the same generation run.
        this.generationUtils = transaction.getUtils().getGenerateAppUtils(transaction);
        this.pegaAPI = transaction.getPegaAPI();
        this.queues = transaction.getQueues();
    }

    @Override
    public IGenerateApplicationTransaction createRulesets()
    {
        // Rulesets and ruleset versions are the only stages that pass true for the doCommit
        // argument of saveObjects; every other stage passes false.
        return create("pyNewAppRulesets", queues.getRulesets(), true, false);
    }

    @Override
    public IGenerateApplicationTransaction createRulesetVersions()
    {
        return create("pyNewAppRulesetVersions", queues.getRulesetVersions(), true, false);
    }

    @Override
    public IGenerateApplicationTransaction createClasses()
    {
        return create("pyNewAppClasses", queues.getClasses(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createClassGroups()
    {
        return create("pyNewAppClassGroup", queues.getClassGroups(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createWorkTypeClasses()
    {
        return create("pyNewAppWorkType", queues.getWorkTypeClasses(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createFlows()
    {
        return create("pyNewAppFlow", queues.getFlows(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createDatabaseTables()
    {
        return create("pyNewAppDBTable", queues.getDatabaseTables(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createCaseTypes()
    {
        return create("pyNewAppCaseType", queues.getCaseTypes(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createClassMetaDataInstances()
    {
        return create("pyNewAppClassMetadata", queues.getMetadataForClassObjects(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createPrimaryFieldsViews()
    {
        return create("pyNewAppPrimaryFieldsView", queues.getPrimaryFieldsViews(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createOtherObjects()
    {
        return create("pyNewAppOther", queues.getOtherObjects(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createFrameworkAssets()
    {
        // Framework assets and access role objects are the only two stages that pass true for the
        // doObjSave argument.
        return create("pyNewAppFramework", queues.getFrameworkAssets(), false, true);
    }

    @Override
    public IGenerateApplicationTransaction createRelevantRecords()
    {
        return create("pyNewAppBestBets", queues.getRelevantRecords(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createRoutingTables()
    {
        return create("pyNewAppRoutingTables", queues.getRoutingTables(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createChannels()
    {
        return create("pyNewAppChannel", queues.getChannels(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createPortals()
    {
        return create("pyNewAppPortal", queues.getPortals(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createOrganizations()
    {
        return create("pyNewAppOrg", queues.getOrganizations(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createDivisions()
    {
        return create("pyNewAppDiv", queues.getDivisions(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createUnits()
    {
        return create("pyNewAppUnit", queues.getUnits(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createSkins()
    {
        return create("pyNewAppSkin", queues.getSkins(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createApplications()
    {
        return create("pyNewAppApplication", queues.getApplications(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createProducts()
    {
        return create("pyNewAppProduct", queues.getProducts(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createWorkGroups()
    {
        return create("pyNewAppWorkGroups", queues.getWorkGroups(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createAccessRoleNames()
    {
        return create("pyNewAppRoleNames", queues.getAccessRoleNames(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createAccessRoleObjects()
    {
        return create("pyNewAppRoleObjects", queues.getAccessRoleObjs(), false, true);
    }

    @Override
    public IGenerateApplicationTransaction createAccessGroups()
    {
        return create("pyNewAppAG", queues.getAccessgroups(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createPersonas()
    {
        return create("pyNewAppPersonas", queues.getPersonas(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createDataObjects()
    {
        return create("pyNewAppDataObjects", queues.getDataObjects(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createWorkBaskets()
    {
        return create("pyNewAppWorkbasket", queues.getWorkbaskets(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createUsers()
    {
        return create("pyNewAppUsers", queues.getUsers(), false, false);
    }

    /**
     * Skipped once an error is seen, so nothing more is committed after a failure; a failed commit
     * also stops all later stages.
     */
    @Override
    public IGenerateApplicationTransaction doCommit()
    {
        if (noErrors) {
            noErrors = generationUtils.doAttemptCommit();
        }

        return this;
    }

    /**
     * Post-processes the class and work type class queues saved by earlier stages, under one
     * milestone for both; the second pass is skipped if the first fails.
     */
    @Override
    public IGenerateApplicationTransaction createHistoryClasses()
    {
        if (noErrors) {
            trackMilestone("pyNewAppHistoryClasses");
            noErrors = generationUtils.postProcessObjects(queues.getClasses());
        }


        if (noErrors) {
            noErrors = generationUtils.postProcessObjects(queues.getWorkTypeClasses());
        }

        return this;
    }

    /**
     * Saves a second time the ruleset pages that carry .pyUpdateRSToABV, after setting
     * .pyAppBasedValidation to "true" on each, and stops at the first failed save.
     */
    @Override
    public IGenerateApplicationTransaction updateMarkedRuleSetsToUseABV()
    {
        if (noErrors) {
            trackMilestone("pyNewAppUpdateRSToABV");

            Queue pyRulesetsToCreate = queues.getRulesets();

            // Queue positions start at 1 and run through size inclusive; a queue of 3 visits
            // positions 1, 2 and 3, and an empty queue skips the loop.
            for (int i = 1; i <= pyRulesetsToCreate.size(); i++) {
                ClipboardPage pyRulesetToCreate = pyRulesetsToCreate.get(i);

                if (pyRulesetToCreate.getBoolean(".pyUpdateRSToABV")) {
                    pyRulesetToCreate.putString(".pyAppBasedValidation", "true");

                    // Both flags are false here, unlike the first ruleset save, which passed true
                    // for doCommit.
                    noErrors = generationUtils.saveObject(pyRulesetToCreate, false, false);

                    if (!noErrors) {
                        return this;
                    }
                }
            }
        }

        return this;
    }

    /**
     * Post-processes users and then applications, each pass under its own milestone, with the
     * second skipped if the first fails.
     */
    @Override
    public IGenerateApplicationTransaction recreateIndexesForObjects()
    {
        if (noErrors) {
            trackMilestone("pyNewAppReindexUserAG");
            noErrors = generationUtils.postProcessObjects(queues.getUsers());
        }

        if (noErrors) {
            trackMilestone("pyNewAppReindexApps");
            noErrors = generationUtils.postProcessObjects(queues.getApplications());
        }

        return this;
    }

    /**
     * Runs whether or not an error has occurred and appends one milestone entry to the generation
     * page, then logs the key and its label.
     */
    @Override
    public IGenerateApplicationTransaction trackMilestone(String aMessageKeyPrefix)
    {
        //Put milestones into Applicationgenerator object
        ClipboardPage pyApplicationGenerator = transaction.getGenerationPage();

        // The append creates a new entry, and every later write goes through the last entry, so
        // this line has to come first. With 5 committed and 2 queued items the entry stores "5"
        // and "2".
        pyApplicationGenerator.putString(".pyMilestones(<append>).pxCountOfCommittedRecords", String.valueOf(queues.getCommittedItems().size()));
        pyApplicationGenerator.putString(".pyMilestones(<last>).pxCountOfPendingRecords", String.valueOf(queues.getQueuedItems().size()));

        // The label comes from the rule message whose key is the prefix plus "-Desc", so
        // pyNewAppFlow reads pyNewAppFlow-Desc. The key is passed through the cross-scripting
        // filter first.
        String milestoneLabel = pegaAPI.getRuleMessage(StringUtils.crossScriptingFilter(aMessageKeyPrefix + "-Desc"));
        pyApplicationGenerator.putString(".pyMilestones(<last>).pyLabel", milestoneLabel);

        pyApplicationGenerator.putString(".pyMilestones(<last>).pyErrorMessageKeyPrefix", aMessageKeyPrefix);
        pyApplicationGenerator.putString(".pyMilestones(<last>).pyModificationDateTime", pegaAPI.getDateTimeUtils().getCurrentTimeStamp());

        generationUtils.logMessage(String.format("# Milestone: %s %s", aMessageKeyPrefix, milestoneLabel));
        
        return this;
    }

    /**
     * Does nothing if every stage succeeded.
     */
    @Override
    public void rollBackIfErrors()
    {
        if (noErrors) {
            return;
        }

        generationUtils.logMessage("--- Performing Rollback");

        // Rollback runs before deleteObjects.
        generationUtils.doRollback();
        generationUtils.deleteObjects();

        ClipboardPage appConfigPg = transaction.getConfigurationPage();

        String worstMsg = pegaAPI.getStepStatus().getWorstMessage();

        // The worst message is copied only when the configuration page has no messages of its own
        // and the message is non-empty, so an existing message is never joined by a second one.
        if (!appConfigPg.hasMessages() && !"".equals(worstMsg)) {
            appConfigPg.addMessage(worstMsg);
        }
    }

    /**
     * Shared body of the queue stages. The milestone is written before saving, so its pending
     * count reflects the queue before this stage runs. After an earlier failure no milestone is
     * written, and only a skip line naming the milestone key is logged.
     */
    IGenerateApplicationTransaction create(String milestone, Queue objectQueue, boolean doCommit, boolean doObjSave)
    {
        if (noErrors) {
            trackMilestone(milestone);

            // The boolean result of the save becomes the flag that every later stage checks.
            noErrors = generationUtils.saveObjects(objectQueue, doCommit, doObjSave);
        } else {
            generationUtils.logMessage("# Errors encountered - skipping: " + milestone);
        }

        return this;
    }
}
