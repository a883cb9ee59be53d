package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.config.Configuration;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.utils.GenerateApplicationUtils;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObjectFactory;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils;

import java.util.List;
import java.util.Set;

/**
 * A utility object which encapsulates multiple responsibilities
 * not specific to new application but very use case certain.
 */
public interface INewApplicationUtils {

    /**
     * @return instance to next nested/level in the new application.
     */
    INewApplicationTransaction acquireNewTransaction();

    /**
     * @return A Set of names of workspace portals found on app layer
     */
    Set<String> getWorkSpacePortals();

    /**
     * @return an instance to the reusable class with ruleset information data
     * @see com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils
     */
    RulesetUtils getRulesetUtils();

    /**
     * @return an instance to the reusable record management class with utilities in the domain allowed
     * to reuse in new application.
     * @see com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils
     */
    IRecordManagementUtils getRecordMgmtUtils();

    /**
     * @param transaction new application transaction
     * @return a trivial, new application specific, data container for the context of the generation process
     * @see com.lanritec.platform.newappapi.internal.generate.utils.GenerateApplicationUtils
     */
    GenerateApplicationUtils getGenerateAppUtils(INewApplicationTransaction transaction);

    /**
     * @return a new parameter page which is independent. In other words
     *         adding/removing properties within it will not affect the current clipboard.
     */
    ParameterPage getNewParameterPage();

    /**
     * @param transaction new application transaction to keep levels in sync
     * @return a knife which can create prepared objects.
     * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObjectFactory
     */
    PrepareObjectFactory getFactory(INewApplicationTransaction transaction);

    /**
     * @return a knife which can produce configuration sets
     * @see com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory
     */
    ConfigurationSetFactory getConfigurationSetFactory();

    /**
     * @param configPage Configuration clipboard page to create strategy. Keeping this responsibility
     *                   away from the object keeps prepared objects clean and light in
     *                   configuration dependencies.
     * @return Essential defaults used throughout the entire new application process.
     */
    BasicDefaults getBasicDefaults(ClipboardPage configPage);

    /**
     * @param configPage Configuration clipboard page to create strategy. Keeping this responsibility
     *                   away from the object keeps prepared objects clean and light in
     *                   configuration dependencies.
     * @return Advanced defaults are non-essential configuration options
     */
    AdvancedSettings getAdvancedSettings(ClipboardPage configPage);

    /**
     * @param configPage Configuration clipboard page to create strategy. Keeping this responsibility
     *                   away from the object keeps prepared objects clean and light in
     *                   configuration dependencies.
     * @return a tuple between a queue name and queue object/data page.
     */
    Queues getQueues(ClipboardPage configPage);

    /**
     * @param configPage     Configuration clipboard page to create strategy. Keeping this responsibility
     *                       away from the object keeps prepared objects clean and light in
     *                       configuration dependencies.
     * @param generationPage Generation clipboard page to create strategy. Keeping this responsibility
     *                       away from the object keeps prepared objects clean and light in
     *                       generation dependencies.
     * @return configuration uses configuration page instead of ClipboardPage
     */
    Configuration getConfiguration(ClipboardPage configPage, ClipboardPage generationPage);

    /**
     * @return set the configuration page which is a sub page of  the generation page.
     */
    ClipboardPage setConfigurationPage();

    /**
     * @return set the generation page which keeps objects cached which will be built in the domain.
     */
    ClipboardPage setGenerationPage();

    /**
     * @param prereqPage  Clipboard page to add prereqisite
     * @param prereqRsset PRS to add/update to pyRuleSet
     *                    Check to see if prereqRset exists in current prereq list
     *                    if the prereqRset does not exist, then add it
     */
    void addRsPreReqIfNotInDependencies(ClipboardPage prereqPage, String prereqRsset);

    /**
     * @param propertyList   Clipboard property to append/prepend to
     * @param propertyValue  proerty value to append as unique value
     * @param getHighest     when true, use the highest version of the ruleset, else 01-01-01
     */
    void appendRsPrereq(ClipboardProperty propertyList, String propertyValue, boolean getHighest);

    /**
     * @param obj     Clipboard page to add prereqisite
     * @param appName new built on application name
     * @param appVer  new built on application version
     */
    void addBuiltOnAppPrerequisites(ClipboardPage obj, String appName, String appVer);

    /**
     * @param appName name of the application
     * @return the highest open version of the app passed in otherwise,  highest locked version
     */
    String getHighestApplicationVersion(String appName);

    /**
     * @param originalList Comma-delimited list to append to, possibly blank
     * @param entries      Any string array which is commonly used for queues, roles, etc
     * @return A delimited string using a common delimiter
     */
    String convertToCommaDelimitedList(String originalList, String[] entries);

    /**
     * @param pxResultPropertyName pxObjClass most often
     * @param valueToFind          name of class, etc
     * @param pageList             pxResults (the page list holder)
     * @return Going through pageList to find pages satisfying condition.
     */
    List<ClipboardPage> findInPageList(String pxResultPropertyName, String valueToFind, ClipboardProperty pageList);

    /**
     * @param pxResultPropertyName pxObjClass most often
     * @param valueToFind          name of class, etc
     * @param pageList             pxResults (the page list holder)
     * @return finding index in a page list satisfying condition
     */
    int indexInPageList(String pxResultPropertyName, String valueToFind, ClipboardProperty pageList);

    /**
     * @param sourceString given string
     * @param delimiter    delimiter such as -
     * @return the part before the first delimiter
     */
    String whatComesBeforeFirst(String sourceString, char delimiter);

    /**
     * @param sourceString given string
     * @param delimiter    delimiter such as -
     * @return the part after the first delimiter
     */
    String whatComesAfterFirst(String sourceString, char delimiter);

    /**
     * @param sourceString given string
     * @param delimiter    delimiter such as -
     * @return the part before the last delimiter
     */
    String whatComesBeforeLast(String sourceString, char delimiter);

    /**
     * @param sourceString given string
     * @param delimiter    delimiter such as -
     * @return the part after the last delimiter
     */
    String whatComesAfterLast(String sourceString, char delimiter);

    /**
     * @param className class name to check if it exists or not through shouldGenerate
     * @return convience method to check if exists or not
     */
    boolean pageExistsWithClass(String className);

    /**
     * @param newWorkPool work pool of the case class
     * @param className  name of the class
     * @return proper naming
     */
    String generateCaseClassname(String newWorkPool, String className);

    /**
     * @param myStringList  string list to prepend to
     * @param propertyValue value() to store
     */
    void prependToStringListIfUnique(ClipboardProperty myStringList, String propertyValue);

    /**
     * @param prereqPage prereq page
     */
    void removePropertiesForSaveAs(ClipboardPage prereqPage);

    /**
     * @param clipboardPage The generation page - domain SoC
     * @param activityName  name of activity
     * @param params  activity parameters
     * @return The result parameters from the activity called
     */
    ParameterPage callActivity(ClipboardPage clipboardPage, String activityName, ParameterPage params);

    String getCodeSetVersion();

}
