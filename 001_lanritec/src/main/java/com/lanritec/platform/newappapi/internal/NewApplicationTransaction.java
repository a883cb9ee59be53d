/*
 * Holds the state for one new-application run and drives the checks applied to each prepare
 * object. The constructor resolves the configuration and generation clipboard pages through the
 * utilities object, builds the settings, queues and configuration views over them, then creates
 * the prepare-object factory with this transaction. Objects pass through shouldPrepareObject,
 * prepareObject, lengthAndUnicodeCheck and trackMilestone. Validation failures are added as
 * messages on the configuration page, which didPreparationSucceed reads back.
 * getNewGenerationTransaction hands this same state on to a generation transaction.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.logging.SLF4JLog;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.config.Configuration;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationTransaction;
import com.lanritec.platform.newappapi.internal.generate.IGenerateApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObjectFactory;
import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

public class NewApplicationTransaction implements INewApplicationTransaction
{

    private static final String VERSION = com.lanritec.pegarules.priv.ModuleVersion.register("$Id:$");

    private static final org.slf4j.Logger slf4jLog = org.slf4j.LoggerFactory.getLogger(NewApplicationTransaction.class);

    private final IRecordManagementUtils recordMgmtUtils;

    private final INewApplicationUtils utils;

    private final PegaAPI aTools;

    private final Configuration configuration;

    private final Queues queues;

    /**
     * This page is shared by every check in this class: lengthAndUnicodeCheck adds its failure
     * messages here, and didPreparationSucceed fails when any message is present.
     */
    private final ClipboardPage configPage;

    private final ClipboardPage genPage;

    private final BasicDefaults basicDefaults;

    private final AdvancedSettings advancedSettings;

    private final PrepareObjectFactory factory;

    private final ConfigurationSetFactory tabFactory;

    /**
     * Fixed once per transaction; when true, lengthAndUnicodeCheck never runs the unicode scan on
     * keys.
     */
    private final boolean isUnicodeAllowed;

    public NewApplicationTransaction(INewApplicationUtils theUtils)
    {
        this.recordMgmtUtils = theUtils.getRecordMgmtUtils();
        this.aTools = this.recordMgmtUtils.getTools();

        this.utils = theUtils;

        // The two pages must be resolved first, because every settings, queues and configuration
        // object below is built over them.
        this.configPage = theUtils.setConfigurationPage();
        this.genPage = theUtils.setGenerationPage();

        this.basicDefaults = theUtils.getBasicDefaults(this.configPage);
        this.advancedSettings = theUtils.getAdvancedSettings(this.configPage);
        this.queues = theUtils.getQueues(this.genPage);
        this.configuration = theUtils.getConfiguration(this.configPage, this.genPage);

        // The factory receives this transaction before the constructor has finished, so tabFactory
        // and isUnicodeAllowed are still unassigned if it reads them during its own construction.
        this.factory = theUtils.getFactory(this);
        this.tabFactory = theUtils.getConfigurationSetFactory();
        // Asked once here rather than per object, so the answer holds for the whole transaction.
        this.isUnicodeAllowed = this.aTools.getRecordGenerationUtils().areUnicodeRuleNamesValid(this.aTools);
    }

    // -- Accessors -----------------

    @Override
    public IRecordManagementUtils getRecordMgmtUtils()
    {
        return recordMgmtUtils;
    }

    @Override
    public INewApplicationUtils getUtils()
    {
        return utils;
    }

    @Override
    public Configuration getConfiguration()
    {
        return configuration;
    }

    @Override
    public Queues getQueues()
    {
        return queues;
    }

    @Override
    public BasicDefaults getBasicDefaults()
    {
        return basicDefaults;
    }

    @Override
    public AdvancedSettings getAdvancedSettings()
    {
        return advancedSettings;
    }

    @Override
    public PrepareObjectFactory getFactory()
    {
        return factory;
    }

    @Override
    public ConfigurationSetFactory getConfigurationSetFactory()
    {
        return tabFactory;
    }

    @Override
    public PegaAPI getPegaAPI()
    {
        return aTools;
    }

    /**
     * Returns whether the given object should be prepared, as decided by the object itself.
     * 
     * @param object the IPrepareObject object
     * @return the object's own decision
     */
    @Override
    public boolean shouldPrepareObject(IPrepareObject object)
    {
        return object.shouldPrepareObject();
    }

    // -- Prepare and validate ------

    /**
     * Prepares the input object.
     * 
     * @param object the object to prepare
     */
    @Override
    public void prepareObject(IPrepareObject object)
    {
        String activityName = object.getActivityName();
        String configObjClass = this.configPage.getString("pxObjClass");
        // The activity route applies only when the object names an activity and the configuration
        // page class is not exactly "Data-Application-Configuration"; a subclass of it still
        // qualifies.
        boolean checkForActivity = StringUtils.isNotBlank(activityName) && !"Data-Application-Configuration".equals(configObjClass);
        if (checkForActivity)
        {
            StringMap keys = new HashStringMap();

            // The lookup key pairs the activity name with the configuration page class, so only an
            // activity defined on that class counts.
            keys.putString("pyActivityName", activityName);
            keys.putString("pyClassName", configObjClass);

            // When the activity exists, it runs on the configuration page with the current
            // parameter page and replaces the object's own prepare; otherwise control falls
            // through to prepare().
            if (recordMgmtUtils.doesObjectExist(keys))
            {
                this.utils.callActivity(this.configPage, activityName, this.aTools.getParameterPage());
                return;
            }
        }

        object.prepare();
    }

    /*
     * Checks the object's key against the maximum length and, when unicode rule names are not
     * allowed, against unicode content; adds a message to the configuration page on failure.
     */
    @Override
    public boolean lengthAndUnicodeCheck(IPrepareObject object)
    {
        String key = object.getKey();
        if (StringUtils.isBlank(key))
        {
            // A blank key has nothing to measure, so it passes without adding any message.
            return true;
        }

        String msg = "";
        int length;
        // The length test runs first, so a too-long key is never checked for unicode and at most
        // one message is added. A 70-character key gives "pyExceedsMaxLength", a tab, and "6".
        if ((length = key.length() - 64) > 0)
        {
            msg = "pyExceedsMaxLength\t" + length;
        }
        else if ( !isUnicodeAllowed && this.aTools.getRecordGenerationUtils().doesRuleDescriptionContainUnicode(this.aTools, key, object.getType()))
        {
            msg = "pzUnicodeRulesNotEnabled";
        }

        if (StringUtils.isNotBlank(msg))
        {
            // The message lands on the shared configuration page, so one failed object is enough
            // to make didPreparationSucceed return false.
            this.configPage.addMessage(msg);
            return false;
        }
        return true;
    }

    // -- Transactions -----------------------------------------------

    @Override
    public IGenerateApplicationTransaction getNewGenerationTransaction()
    {
        // Each call builds a fresh generation transaction over this transaction's pages and
        // settings.
        return new GenerateApplicationTransaction(this);
    }

    @Override
    public ClipboardPage getConfigurationPage()
    {
        return this.configPage;
    }

    @Override
    public ClipboardPage getGenerationPage()
    {
        return this.genPage;
    }

    @Override
    public boolean didPreparationSucceed()
    {
        // Both conditions must hold: the configuration page carries no messages, and the worst
        // step severity is anything other than 30.
        return !getConfigurationPage().hasMessages()
                && getPegaAPI().getStepStatus().getWorstSeverity() != 30;
    }

    /**
     * Logs and traces the object's milestone when verbose mode is enabled.
     * 
     * @param object - the IPrepareObject object
     */
    @Override
    public void trackMilestone(IPrepareObject object)
    {
        // The verbose flag is read from the generation settings on every call, so changing it
        // affects later milestones without rebuilding the transaction.
        if (!getConfiguration().getGenerationSettings().getBoolean(".pyVerboseModeEnabled"))
        {
            return;
        }

        String message = "# Milestone: " + object.getMilestone();
        // The forced marker makes the line appear regardless of the logger's level, and the same
        // text is also sent as a trace event against the current primary and parameter pages.
        slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, message);
        getPegaAPI().logTraceEvent("Debug", "Message", "", "Pega-RulesEngine", message, "", true, getPegaAPI().getPrimaryPage(),
                getPegaAPI().getParameterPage(), null);
    }
}
