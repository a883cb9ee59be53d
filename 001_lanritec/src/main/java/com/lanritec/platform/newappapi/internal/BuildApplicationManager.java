/*
 * Builds a new application in stages that all share one transaction. The public entry first
 * prepares setup and basic defaults and stops if the configuration page then holds messages.
 * Otherwise it opens the built-on application record named by the basic defaults and switches the
 * ruleset context to it through an activity. It then prepares the application, sample, framework
 * and persona objects, and generates them only if preparation succeeded. Failures become a
 * configuration-page message that is passed to an error-handling activity, and the original
 * ruleset list is restored afterwards whenever the record was opened.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.IBuildApplicationManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IDataObjectManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ProcessingStatus;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationManager;
import com.lanritec.platform.newappapi.internal.generate.datamgmt.DataObjectManager;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildApplicationManager implements IBuildApplicationManager {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(BuildApplicationManager.class);
    private final GenerateApplicationManager generate;
    private final NewApplicationUtils utils;
    private final DataObjectManager dataObjectManager;

    @Inject
    public BuildApplicationManager(NewApplicationUtils utils, GenerateApplicationManager generate,
                                   DataObjectManager dataObjectManager) {
        this.utils = utils;
        this.generate = generate;
        this.dataObjectManager = dataObjectManager;
    }

    /**
     * @param params parameter page for building the new application; the build step reads
     *               WorkGroupManager, TestOpsPassword, AdminUserId, AdminUserName and AdminUserEmail
     */
    @Override
    public void buildApplication(ParameterPage params) {
        // Each call acquires a fresh transaction; every later step reads its configuration page,
        // basic defaults and factory.
        INewApplicationTransaction transaction = utils.acquireNewTransaction();
        transaction.getFactory().getSetupGenerator(params).prepareObject();
        transaction.getFactory().getBasicDefaults(params).prepareObject();
        // Messages left by setup or defaults end the build here: there is no context switch, no
        // object preparation and no error-handling activity call.
        if (transaction.getConfigurationPage().hasMessages()) {
            return;
        }
        buildingApplicationInAppropriateContext(transaction, params);
    }

    @Override
    public IDataObjectManager getDataObjectManager() {
        return dataObjectManager;
    }

    void buildingApplicationInAppropriateContext(INewApplicationTransaction transaction,  ParameterPage params) {
        PegaAPI aTools = transaction.getPegaAPI();
        IRecordManagementUtils recordMgmtUtils = transaction.getRecordMgmtUtils();
        ClipboardPage tempApp = null;
        try {
            // The key is the built-on name followed by its version, both taken from the basic
            // defaults prepared just above.
            tempApp = recordMgmtUtils.attemptOpenRecord(NewAppConsts.APPLICATION_CLASS,
                    new String[]{transaction.getBasicDefaults().getBuiltOnApplicationName(),
                            transaction.getBasicDefaults().getBuiltOnApplicationVersion()},
                    true);
            // With no record nothing is switched, so tempApp stays null and the finally block
            // skips the restore as well.
            if (tempApp == null) {
                slf4jLog.error("Failed to get built on application for switching contexts");
                return;
            }
            changeUserContext(transaction, tempApp.getName());
            buildApplicationInner(transaction, params);
        } finally {
            if (tempApp != null) {
                tempApp.removeFromClipboard();
                restoreOriginalRulesetList(aTools);
            }
        }
    }

    void changeUserContext(INewApplicationTransaction transaction, String appPageName) {
        ParameterPage switchParams = transaction.getUtils().getNewParameterPage();
        // The opened record's clipboard page name selects the application whose rulesets are
        // loaded.
        switchParams.putString("SelectedApplication", appPageName);
        switchParams.putString("noFrameworks", "false");
        utils.callActivity(transaction.getConfigurationPage(), "pzSetRuleSets", switchParams);
    }

    void restoreOriginalRulesetList(PegaAPI aTools) {
        try {
            aTools.getThread().getAuthorization().restoreRuleSetList();
        } catch (Exception e) {
            slf4jLog.error("Problem in restoreRuleSetList", e);
        }
    }

    void buildApplicationInner(INewApplicationTransaction transaction,  ParameterPage params) {

        // Set in the catch and read in the finally, where they decide whether a message must be
        // added.
        boolean exceptionEncountered = false;
        String exceptionMessage = "";

        try {
            transaction.getFactory()
                    .getPrepareApplicationObjects(
                            params.getString("WorkGroupManager"),
                            params.getString("TestOpsPassword"),
                            params.getString("AdminUserId"),
                            params.getString("AdminUserName"),
                            params.getString("AdminUserEmail"))
                            .prepareObject();
            transaction.getFactory().getSampleAssets().prepareObject();
            transaction.getFactory().getFrameworkAssets().prepareObject();
            transaction.getFactory().getPersonas().prepareObject();

            // When preparation fails, no objects are generated, but the finally block still checks
            // for messages and reports them.
            if (transaction.didPreparationSucceed()) {
                generate.createObjects(transaction);
            }
        } catch (Exception e) {
            exceptionEncountered = true;
            exceptionMessage = e.toString();
            slf4jLog.error("An error occurred while building application", e);
        } finally {
            PegaAPI aTools = transaction.getPegaAPI();
            ClipboardPage configPage = transaction.getConfigurationPage();
            boolean configPageHasMessages = configPage.hasMessages();
            ProcessingStatus stepStatus = aTools.getStepStatus();
            // 30 is the fatal severity level
            if ( !configPageHasMessages && (exceptionEncountered || stepStatus.getWorstSeverity() == 30) ) {
                configPage.addMessage(exceptionEncountered ? exceptionMessage : stepStatus.getWorstMessage());
                configPageHasMessages = true;
            }
            if ( configPageHasMessages ) {
                // The error activity receives the caller's original parameter page, not a fresh
                // one.
                utils.callActivity(configPage,"pzHandleError",params);
            }
        }
    }
}
