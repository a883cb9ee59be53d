package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.config.Configuration;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.IGenerateApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObjectFactory;
import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

/**
 * Represent a level/nesting of the new application wizard. This
 * encapsulates common dependencies and standard behaviors to work
 * with the wizard.
 */
public interface INewApplicationTransaction {

    /**
     * @return instance utils for record management
     */
    IRecordManagementUtils getRecordMgmtUtils();

    /**
     * @return instance to the utility object specifically designed for new application
     */
    INewApplicationUtils getUtils();

    /**
     * @return instance to configuration strategy for new application
     * @see com.lanritec.platform.newappapi.internal.config.Configuration
     */
    Configuration getConfiguration();

    /**
     * @return instance to queue strategy for new application
     * @see com.lanritec.platform.newappapi.internal.config.Queues
     */
    Queues getQueues();

    /**
     * @return instance to basic default strategy for new application
     * @see com.lanritec.platform.newappapi.internal.config.BasicDefaults
     */
    BasicDefaults getBasicDefaults();

    /**
     * @return instance to advanced default for various classes/properties during new application
     */
    AdvancedSettings getAdvancedSettings();

    /**
     * @return instance to creator of prepared objects for new application
     */
    PrepareObjectFactory getFactory();

    /**
     * @return instance to creator of configuration sets for new application
     */
    ConfigurationSetFactory getConfigurationSetFactory();

    /**
     * @return instance to current pega api
     */
    PegaAPI getPegaAPI();

    /**
     * Tells whether a prepared object should be prepared in this transaction.
     */
    boolean shouldPrepareObject(IPrepareObject preparedObject);

    void prepareObject(IPrepareObject preparedObject);

    /**
     * Checks the length and unicode content of a prepared object.
     */
    boolean lengthAndUnicodeCheck(IPrepareObject object);

    IGenerateApplicationTransaction getNewGenerationTransaction();

    /**
     * The build treats any message on this page as failure. Messages before the context switch
     * stop the build, and messages afterwards trigger pzHandleError.
     */
    ClipboardPage getConfigurationPage();

    /**
     * Per the utils contract, the configuration page is a sub page of this generation page.
     */
    ClipboardPage getGenerationPage();

    /**
     * When false, BuildApplicationManager skips generating objects entirely.
     */
    boolean didPreparationSucceed();

    /**
     * Records a milestone for a prepared object.
     */
    void trackMilestone(IPrepareObject prepareObject);
}
