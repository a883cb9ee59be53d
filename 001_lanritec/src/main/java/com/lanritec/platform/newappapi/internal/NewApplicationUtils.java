/*
 * Supplies the services one new-application run depends on, built from injected record-management
 * and ruleset utilities. It creates the transaction and the configuration objects that the
 * transaction's constructor asks for. It finds the configuration and generation pages from the
 * current step page. It adds ruleset and built-on application prerequisites through named
 * activities. It calls named library functions, falling back to a default value when one throws,
 * and offers small string helpers. The only state it keeps is the workspace portal set, filled
 * once in the constructor.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.BuildInfo;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.config.Configuration;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.utils.GenerateApplicationUtils;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObjectFactory;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NewApplicationUtils implements INewApplicationUtils
{
    private static final String VERSION = com.lanritec.pegarules.priv.ModuleVersion.register("$Id:$");

    private static final org.slf4j.Logger slf4jLog = org.slf4j.LoggerFactory.getLogger(NewApplicationUtils.class);

    private final RulesetUtils rsUtils;

    private final IRecordManagementUtils recordMgmtUtils;

    /**
     * Filled by the constructor with three portal names and handed out by getWorkSpacePortals as
     * this same instance, so every caller shares it and sees any change made to it.
     */
    private final Set<String> workSpacePortals = new HashSet<String>();

    /**
     * Stores the given utilities and initializes the set of workspace portals.
     * 
     * @param recordMgmtUtils
     * @param rsUtils
     * 
     */
    @Inject
    public NewApplicationUtils(IRecordManagementUtils recordMgmtUtils, RulesetUtils rsUtils)
    {
        this.rsUtils = rsUtils;
        this.recordMgmtUtils = recordMgmtUtils;

        this.workSpacePortals.add("pxAdminStudio");
        this.workSpacePortals.add("pxExpress");
        this.workSpacePortals.add("Developer");
    }

    /*
     * Creates a new transaction object bound to this utility instance.
     */
    @Override
    public INewApplicationTransaction acquireNewTransaction()
    {
        // Every call builds a new transaction. Its constructor calls back into
        // setConfigurationPage, setGenerationPage and the factory getters here, so the step page
        // must already be the configuration or generation page when this runs.
        return new NewApplicationTransaction(this);
    }

    @Override
    public Set<String> getWorkSpacePortals()
    {
        return this.workSpacePortals;
    }

    @Override
    public RulesetUtils getRulesetUtils()
    {
        return this.rsUtils;
    }

    @Override
    public IRecordManagementUtils getRecordMgmtUtils()
    {
        return this.recordMgmtUtils;
    }

    @Override
    public GenerateApplicationUtils getGenerateAppUtils(INewApplicationTransaction newAppTransaction)
    {
        return new GenerateApplicationUtils(newAppTransaction);
    }

    @Override
    public ParameterPage getNewParameterPage()
    {
        return new ParameterPage();
    }

    /**
     * Like the other getters below, this builds a new object on every call; the transaction
     * constructor calls each once and keeps the result.
     */
    @Override
    public PrepareObjectFactory getFactory(INewApplicationTransaction transaction)
    {
        return new PrepareObjectFactory(transaction);
    }

    @Override
    public ConfigurationSetFactory getConfigurationSetFactory()
    {
        return new ConfigurationSetFactory();
    }

    @Override
    public BasicDefaults getBasicDefaults(ClipboardPage configPage)
    {
        return new BasicDefaults(configPage);
    }

    @Override
    public AdvancedSettings getAdvancedSettings(ClipboardPage configPage)
    {
        return new AdvancedSettings(configPage);
    }

    @Override
    public Queues getQueues(ClipboardPage genPage)
    {
        return new Queues(genPage);
    }

    @Override
    public Configuration getConfiguration(ClipboardPage configPage, ClipboardPage genPage)
    {
        return new Configuration(configPage, genPage);
    }

    @Override
    public ClipboardPage setConfigurationPage()
    {
        PegaAPI aTools = this.recordMgmtUtils.getTools();
        ClipboardPage stepPage = aTools.getStepPage();
        // Without a step page there is nothing to resolve from, so an empty page is returned after
        // logging and the caller gets a page rather than null.
        if (null == stepPage)
        {
            slf4jLog.error("Step page in setConfigurationPage() was null");
            return aTools.createPage("", "");
        }
        String objClass = stepPage.getString("pxObjClass");

        // The prefix match also accepts subclasses of the configuration class, and the step page
        // is itself the configuration page.
        if (objClass.startsWith("Data-Application-Configuration"))
        {
            return stepPage;
        }

        // A generation page must match exactly; its parent page is taken as the configuration
        // page, so starting from either page yields the configuration side.
        if ("Data-Application-Generation".equals(objClass))
        {
            ClipboardPage parentPg = stepPage.getParentPage();
            if (null == parentPg)
            {
                String err = String.format("Parent page for %s was null", stepPage.getName());
                slf4jLog.error(err);
                return aTools.createPage("", "");
            }

            return parentPg;
        }

        // unsupported page: log and return an empty page
        String err = String.format("Step page %s with class of : %s is not supported for getting configuration page", stepPage.getName(), objClass);
        slf4jLog.error(err);
        // Any other class falls back to an empty page, so later reads of settings from it find no
        // values instead of failing here.
        return aTools.createPage("", "");
    }

    @Override
    public ClipboardPage setGenerationPage()
    {
        PegaAPI aTools = this.recordMgmtUtils.getTools();
        ClipboardPage stepPage = aTools.getStepPage();
        if (null == stepPage)
        {
            slf4jLog.error("Step page in setGenerationPage() was null");
            return aTools.createPage("", "");
        }
        String objClass = stepPage.getString("pxObjClass");

        if (objClass.startsWith("Data-Application-Configuration"))
        {
            // Mirror of setConfigurationPage: from a configuration step page the generation page
            // is its embedded .pyApplicationGenerator page, and a generation step page is returned
            // as is.
            return stepPage.getPage(".pyApplicationGenerator");
        }

        if ("Data-Application-Generation".equals(objClass))
        {
            return stepPage;
        }

        // unsupported page: log and return an empty page
        String err = String.format("Step page %s with class of : %s is not supported for setting generation page", stepPage.getName(), objClass);
        slf4jLog.error(err);
        return aTools.createPage("", "");
    }

    /**
     * Adds the highest version of a given ruleset (or 01-01-01 if none is found) as a prerequisite
     * through the pzAddRuleSetPrerequisite activity.
     * 
     * @param rsvToAddPreReqTo
     * @param rsName
     */
    @Override
    public void addRsPreReqIfNotInDependencies(ClipboardPage rsvToAddPreReqTo, String rsName)
    {
        ParameterPage params = getNewParameterPage();
        params.putString("RuleSet", rsName);

        // An empty answer from the ruleset lookup means no version was found.
        String highestRSV = this.rsUtils.getRuleSetVersion(this.recordMgmtUtils.getTools(), rsName, true, true);

        // For example, a ruleset with no versions gets "01-01-01", while a lookup answer of
        // "01-02-03" is passed on unchanged.
        String chosenRSV = "".equals(highestRSV) ? "01-01-01" : highestRSV;
        params.putString("Version", chosenRSV);

        // The activity runs with the given ruleset version page as its primary page, so the
        // prerequisite is added to that page.
        callActivity(rsvToAddPreReqTo, "pzAddRuleSetPrerequisite", params);
    }

    @Override
    public void appendRsPrereq(ClipboardProperty pyReqRsv, String rsPreReqValue, boolean getHighest)
    {
        PegaAPI aTools = this.recordMgmtUtils.getTools();
        // With getHighest false the lookup is skipped, so the stored version is always "01-01-01".
        String highestRSV = getHighest ? this.rsUtils.getRuleSetVersion(aTools, rsPreReqValue, true, true) : "";

        String chosenRSV = "".equals(highestRSV) ? "01-01-01" : highestRSV;

        ClipboardProperty thePrereq = pyReqRsv.getPropertyValue(-1);
        // The entry is stored as name, colon, version; for example "MyRS" with a found version
        // "01-02-03" becomes "MyRS:01-02-03".
        thePrereq.setValue(rsPreReqValue + ":" + chosenRSV);
    }

    /**
     * Adds the built-on application prerequisites through the pzAddBuiltOnAppPrerequisites activity.
     * 
     * @param configPage
     * @param builtOnAppName
     * @param builtOnAppVersion
     */

    @Override
    public void addBuiltOnAppPrerequisites(ClipboardPage configPage, String builtOnAppName, String builtOnAppVersion)
    {
        ParameterPage params = getNewParameterPage();
        params.putString("BuiltOnApp", builtOnAppName);
        params.putString("BuiltOnVersion", builtOnAppVersion);
        callActivity(configPage, "pzAddBuiltOnAppPrerequisites", params);
    }

    @Override
    public String getHighestApplicationVersion(String appName)
    {

        try
        {
            // Getting the tools instance from record mgmt utils
            PegaAPI aTools = this.recordMgmtUtils.getTools();
            // The function is called by library and signature name. Any exception, including a
            // failed cast of the result, is logged and turned into "", the same value as an empty
            // answer.
            return (String) aTools.invokeLibraryRuntime("pega_appdefinition_utilities", "pxGetHighestVersionOfAnApplication--(String)",
                    new Object[] { appName });
        }
        catch (Exception e)
        {
            slf4jLog.error("Exception while calling pxGetHighestVersionOfAnApplication", e);
            return "";
        }

    }

    @Override
    public String convertToCommaDelimitedList(String originalList, String[] entries)
    {
        // A blank original list counts as empty, so no leading comma appears; for example,
        // original "a,b" with entries {"c", " ", "d"} gives "a,b,c,d".
        String newList = StringUtils.isBlank(originalList) ? "" : originalList;
        StringBuilder builder = new StringBuilder(newList);

        if ((entries != null) && (entries.length > 0))
        {
            // The separating comma is added before blank entries are filtered out, so original "a"
            // with entries {" "} gives "a,".
            if (builder.length() > 0)
            {
                builder.append(',');
            }

            builder.append(Stream.of(entries).filter(StringUtils::isNotBlank).collect(Collectors.joining(",")));
        }
        return builder.toString();
    }

    @Override
    public List<ClipboardPage> findInPageList(String lookFor, String lookAt, ClipboardProperty lookIn)
    {
        try
        {
            // Getting the tools instance from record mgmt utils
            PegaAPI aTools = this.recordMgmtUtils.getTools();
            // The cast sits inside the try, so a result of another type is caught as well, and the
            // caller then gets Collections.emptyList(), which cannot be added to.
            return (ArrayList<ClipboardPage>) aTools.invokeLibraryRuntime("pega_rules_utilities", "findInPageList--(String,String,ClipboardProperty)",
                    new Object[] { lookFor, lookAt, lookIn });
        }
        catch (Exception e)
        {
            slf4jLog.error("Exception while calling findInPageList", e);
            return Collections.emptyList();
        }
    }

    @Override
    public int indexInPageList(String lookFor, String lookAt, ClipboardProperty lookIn)
    {
        try
        {
            // Getting the tools instance from record mgmt utils
            PegaAPI aTools = this.recordMgmtUtils.getTools();
            // Unboxing a null result throws inside the try and is caught, so both a missing result
            // and any failure give -1, which reads as not found.
            return (int) aTools.invokeLibraryRuntime("pega_rules_utilities", "IndexInPageList--(String,String,ClipboardProperty)",
                    new Object[] { lookFor, lookAt, lookIn });
        }
        catch (Exception e)
        {
            slf4jLog.error("Exception while calling IndexInPageList", e);
            return -1;
        }
    }

    /**
     * Parse an input string and return everything from the leftmost chart or beginning of string up to (but not
     * including) the first instance of the token. If token missing, return everything.
     * 
     * @param input
     * @param token
     * @return
     */
    @Override
    public String whatComesBeforeFirst(String input, char token)
    {
        if (input == null)
        {
            // All four substring helpers return "" for null input, even though a missing token
            // makes the two "before" helpers return the whole input.
            return "";
        }

        int leftMostPos = input.indexOf(token);
        if (leftMostPos == -1)
        {
            return input;
        }

        // For example, "a.b.c" with '.' gives "a", and whatComesAfterFirst on the same input gives
        // "b.c".
        return input.substring(0, leftMostPos);
    }

    /**
     * Parse an input string and return everything after the first instance of the token up to the end of the string.
     * If token missing, return an empty string.
     * 
     * @param input
     * @param token
     * @return
     */
    @Override
    public String whatComesAfterFirst(String input, char token)
    {
        if (input == null)
        {
            return "";
        }

        int leftMostPos = input.indexOf(token);
        if (leftMostPos == -1)
        {
            return "";
        }

        // When the token is the last character, substring starts at the string's length and yields
        // "".
        return input.substring(leftMostPos + 1);
    }

    /**
     * Parse an input string and return everything from the leftmost chart or beginning of string up to (but not
     * including) the last instance of the token. If token missing, return everything.
     * 
     * @param input
     * @param token
     * @return
     */
    @Override
    public String whatComesBeforeLast(String input, char token)
    {
        if (input == null)
        {
            return "";
        }

        int rightMostPos = input.lastIndexOf(token);
        if (rightMostPos == -1)
        {
            return input;
        }

        // For example, "a.b.c" with '.' gives "a.b", and whatComesAfterLast on the same input
        // gives "c".
        return input.substring(0, rightMostPos);
    }

    /**
     * Parse an input string and return everything after the last instance of the token up to the end of the string.
     * If token missing, return an empty string.
     * 
     * @param input
     * @param token
     * @return
     */
    @Override
    public String whatComesAfterLast(String input, char token)
    {
        if (input == null)
        {
            return "";
        }

        int rightMostPos = input.lastIndexOf(token);
        if (rightMostPos == -1)
        {
            return "";
        }

        return input.substring(rightMostPos + 1);
    }

    @Override
    public boolean pageExistsWithClass(String strPageName)
    {
        try
        {
            // Getting the tools instance from record mgmt utils
            PegaAPI aTools = this.recordMgmtUtils.getTools();
            // A null result fails on unboxing inside the try, so it is reported as false just like
            // a thrown error.
            return ((Boolean) aTools.invokeLibraryRuntime("pega_rules_page", "PageExistsWithClass--(String,PublicAPI)", new Object[] { strPageName, aTools }));
        }
        catch (Exception e)
        {
            slf4jLog.error("Exception while calling PageExistsWithClass", e);
            return false;
        }

    }

    @Override
    public String generateCaseClassname(String newWorkPool, String originalClass)
    {

        try
        {
            // Getting the tools instance from record mgmt utils
            PegaAPI aTools = this.recordMgmtUtils.getTools();
            return (String) aTools.invokeLibraryRuntime("pega_appdefinition_utilities", "pzGenerateCaseClassname--(String,String)",
                    new Object[] { newWorkPool, originalClass });
        }
        catch (Exception e)
        {
            slf4jLog.error("Exception while calling pzGenerateCaseClassName", e);
            // On any failure the caller receives "" rather than a class name, so an empty result
            // must be treated as no class.
            return "";
        }

    }

    @Override
    public void prependToStringListIfUnique(ClipboardProperty myStringList, String myValue)
    {

        try
        {
            // Getting the tools instance from record mgmt utils
            PegaAPI aTools = this.recordMgmtUtils.getTools();
            aTools.invokeLibraryRuntime("pega_rules_utilities", "pxPrependToStringListIfUnique--(ClipboardProperty,String)",
                    new Object[] { myStringList, myValue });
        }
        catch (Exception e)
        {
            // Failures are only logged; the list is left as the library function left it and the
            // caller is not told.
            slf4jLog.error("Exception while calling pxPrependToStringListIfUnique", e);
        }

    }

    @Override
    public void removePropertiesForSaveAs(ClipboardPage primPage)
    {
        // The activity gets a new, empty parameter page, so it runs with no inputs and its outputs
        // are discarded.
        callActivity(primPage, "pzRemovePropertiesForSaveAs", getNewParameterPage());
    }

    @Override
    public ParameterPage callActivity(ClipboardPage primPage, String activityName, ParameterPage params)
    {
        // The key map is borrowed from a thread-local pool and must go back in the finally block,
        // even when the activity throws.
        StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
        try
        {
            // Only the activity name is set as the key, with no class name, unlike the existence
            // check in the transaction's prepareObject.
            keys.putString("pyActivityName", activityName);

            this.recordMgmtUtils.getTools().doActivity(keys, primPage, params);
        }
        finally
        {

            ThreadLocalStringMapFactoryImpl.getFactory().release(keys);
        }
        // The same parameter page that was passed in is returned, so callers read the activity's
        // outputs from it.
        return params;
    }

    @Override
    public String getCodeSetVersion()
    {
        String codeSetVersionString = BuildInfo.getCodeSetVersion();
        // Every hyphen is removed; for example "01-02-03" becomes "010203".
        return codeSetVersionString.replaceAll("-", "");
    }
}
