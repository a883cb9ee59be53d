/*
 * Finds or creates icons for integration systems of record and looks up existing systems by label,
 * all through the PegaAPI runtime. createIconIfNotExist derives a record ID from the candidate's
 * label, then tries to open a matching png binary file rule. Only when none opens does it fall
 * back to the default icon constant, or to createSorIcon. createSorIcon runs the pxCreateSORIcon
 * activity and reads the icon from the page it filled. checkExistingIntegrationSystem scans the
 * integration system list data page for a label match.
 */
package com.lanritec.platform.newappapi.datamgmt.utils;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateSystemOfRecord;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringUtils;

public class IntegrationSystemUtils {
    private IntegrationSystemUtils() {
    }

    private static final String PY_ACTIVITY_NAME = "pyActivityName";
    private static final String PY_CLASS_NAME = "pyClassName";
    private static final String RULE_FILE_BINARY = "Rule-File-Binary";
    private static final String PY_FILE_NAME = "pyFileName";
    private static final String PY_FILE_TYPE = "pyFileType";
    private static final String PY_APPLICATION_NAME = "pyApplicationName";

    private final static LogHelper logger = new LogHelper(IntegrationSystemUtils.class);

    public static String createIconIfNotExist(CandidateSystemOfRecord candidateSystemOfRecord, PegaAPI pegaAPI, RecordAPIConfiguration recordAPIConfiguration) {
        String sourceIconURL = "";
        //pzMakeRecordID--(String RuleLabel, String RuleClass)
        Object args[] = new Object[] { candidateSystemOfRecord.getLabel(), RULE_FILE_BINARY };
        String sorId;
        try {
            // If the library function cannot be invoked, the default icon is returned at once and
            // no lookup or creation is attempted.
            sorId = (String) pegaAPI.invokeLibraryRuntime("pega_desktop_pxrulemanagement", "pzMakeRecordID--(String,String)", args);
        } catch (RuntimeException e) {
            logger.error("library function not found:", e);
            return Constants.INTEGRATION_SYSTEM_ICON;
        }

        // The application name, file name and file type set below identify which binary file rule
        // open() should load.
        ClipboardPage iconPage = pegaAPI.createPage(RULE_FILE_BINARY, "");
        iconPage.putString(PY_APPLICATION_NAME, "integrationsystem");
        iconPage.putString(PY_FILE_NAME, sorId);
        iconPage.putString(PY_FILE_TYPE, "png");

        try {
            iconPage = pegaAPI.getDatabase().open(iconPage, false);

            if (iconPage != null) {
                sourceIconURL = "integrationsystem/" + iconPage.getString(PY_FILE_NAME) + ".png";
            }
        } catch (DatabaseException e) {
            // A database failure is only logged. The method carries on as though no icon existed
            // and may create one.
            logger.warn("Unable to Open icon binary file:" + e.getMessage(), e);
        }

        if (!sourceIconURL.isEmpty()) {
            return sourceIconURL;
        }

        // The rule set name, version and branch ID from the configuration are passed through to
        // createSorIcon unchanged.
        sourceIconURL = StringUtils.isBlank(candidateSystemOfRecord.getSorIconURL()) ? Constants.INTEGRATION_SYSTEM_ICON
                : createSorIcon(candidateSystemOfRecord.getLabel(), candidateSystemOfRecord.getSorIconURL(), pegaAPI,
                recordAPIConfiguration.getRuleSetName(), recordAPIConfiguration.getRuleSetVersion(), recordAPIConfiguration.getBranchID());

        return sourceIconURL;
    }

    public static String checkExistingIntegrationSystem(String sor, PegaAPI pegaAPI) {
        // Existing instances of the list data page are deleted first, so the findPage below loads
        // it again rather than reusing an earlier copy.
        pegaAPI.getDeclarativePageUtils().deleteAllInstancesOfDeclarativePage(Constants.D_PZ_INTEGRATION_SYSTEM_LIST);

        ClipboardPage pzIntSysListPage = pegaAPI.findPage(Constants.D_PZ_INTEGRATION_SYSTEM_LIST);

        if (pzIntSysListPage == null) {
            return "";
        }

        final ClipboardProperty pxResults = pzIntSysListPage.getProperty(Constants.PX_RESULTS);
        // Clipboard page lists are indexed from 1, hence the loop bounds. The label match is exact
        // and case-sensitive, and the first match's system ID is returned. "" means there was no
        // page or no match.
        for (int i = 1; i <= pxResults.size(); ++i) {
            final ClipboardPage page = pxResults.getPageValue(i);
            final String pySystemName = page.getString(Constants.PY_LABEL);
            if (pySystemName.equals(sor)) {
                return page.getString(Constants.PY_SYSTEMID);
            }
        }

        return "";
    }

    /**
     * Runs pxCreateSORIcon of the integration system class on a new empty page, passing the icon
     * URL, system name and rule set details as parameters. The result is whatever the activity
     * leaves in that page's system icon property.
     */
    public static String createSorIcon(String sor, String sorIconURL, PegaAPI pegaAPI, String ruleSetName, String ruleSetVersion, String branchID) {

        HashStringMap activityKeys = new HashStringMap();
        activityKeys.putString(PY_ACTIVITY_NAME, "pxCreateSORIcon");
        activityKeys.putString(PY_CLASS_NAME, Constants.INTEGRATIONSYSTEM_CLASS_NAME);

        ParameterPage parameterPage = new ParameterPage();
        parameterPage.putParamValue("SorIconURL", 'T', sorIconURL);
        parameterPage.putParamValue("SystemName", sor);
        parameterPage.putString("RuleSetName", ruleSetName);
        parameterPage.putString("RuleSetVersion", ruleSetVersion);
        parameterPage.putString("BranchID", branchID);

        ClipboardPage rulePage = pegaAPI.createPage(Constants.INTEGRATIONSYSTEM_CLASS_NAME, "");

	    pegaAPI.doActivity(activityKeys, rulePage, parameterPage);
        return rulePage.getString(Constants.PY_SYSTEMICON);
    }
}
