/*
 * One creation method per configuration set: each builds a new set object from the prepared object
 * it will fill plus the values that set needs, forwarding every argument unchanged and keeping no
 * state, so no two calls share a set. Every method returns the ConfigurationSet interface, so
 * callers never depend on the concrete class. Two names are overloaded, and the argument list
 * alone picks between a new-application set and its cloned counterpart:
 * getAccessGroupDefinitionConfig with six arguments or four, and getAccessGroupAdvancedConfig with
 * five or two.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.CasesAndDataConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.DefinitionConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.DocumentationConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.IntegrationSecurityConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.WizardConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.rulesets.RsvPreReqsConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.classes.AdditionalPropertiesConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.classes.ExternalMappingsConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.organization.OperatorProfileConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.organization.OperatorWorkConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.process.CaseTypeCalculationsConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.process.CaseTypeProcessesConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.security.AccessGroupAdvancedConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.security.AccessGroupDefinitionConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.security.ClonedAccessGroupAdvancedConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.security.ClonedAccessGroupDefinitionConfig;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/** Hands out the configuration set that fills each tab of a prepared object's page. */
public class ConfigurationSetFactory {

    /**
     * The built-on application page and both flags go to DefinitionConfig as given; nothing here
     * checks the page for null or reconciles addUIKit with isFwLayer.
     */
    public ConfigurationSet getApplicationDefinitionConfig(PrepareObject object, ClipboardPage builtOnAppPage, boolean addUIKit, boolean isFwLayer) {
        return new DefinitionConfig(object, builtOnAppPage, addUIKit, isFwLayer);
    }

    public ConfigurationSet getApplicationCasesAndDataConfig(PrepareObject object, boolean isFwLayer) {
        return new CasesAndDataConfig(object, isFwLayer);
    }

    public ConfigurationSet getApplicationWizardConfig(PrepareObject object, boolean isFwLayer) {
        return new WizardConfig(object, isFwLayer);
    }

    /**
     * projectMethodology is a plain String passed through without validation, so its accepted
     * values are whatever DocumentationConfig handles.
     */
    public ConfigurationSet getApplicationDocumentationConfig(PrepareObject object, ClipboardPage builtOnAppPage, String projectMethodology) {
        return new DocumentationConfig(object, builtOnAppPage, projectMethodology);
    }

    public ConfigurationSet getApplicationIntegrationSecurityConfig(PrepareObject object) {
        return new IntegrationSecurityConfig(object);
    }

    /**
     * type is forwarded uninterpreted to RsvPreReqsConfig.
     */
    public ConfigurationSet getRsvPreReqsConfig(PrepareObject object, String type) {
        return new RsvPreReqsConfig(object, type);
    }

    public ConfigurationSet getClassAdditionalPropertiesConfig(PrepareObject object, String classGroupIndicator, String classGroupName) {
        return new AdditionalPropertiesConfig(object, classGroupIndicator, classGroupName);
    }

    public ConfigurationSet getClassExternalMappingsConfig(PrepareObject object, String directedParent) {
        return new ExternalMappingsConfig(object, directedParent);
    }

    /**
     * All four trailing parameters are Strings, so the compiler cannot catch a swapped
     * operatorName and emailAddress or primary and secondary access group; the order here must
     * match OperatorProfileConfig's constructor.
     */
    public ConfigurationSet getOperatorProfileConfig(PrepareObject object, String operatorName, String emailAddress,
            String primaryAccessGroup, String secondaryAccessGroup) {
        return new OperatorProfileConfig(object, operatorName, emailAddress, primaryAccessGroup, secondaryAccessGroup);
    }

    /**
     * org, div, unit and workGroup share one type too, so callers must pass them in exactly this
     * order.
     */
    public ConfigurationSet getOperatorWorkConfig(PrepareObject object, String org, String div, String unit, String workGroup) {
        return new OperatorWorkConfig(object, org, div, unit, workGroup);
    }

    /**
     * Same parameters as getCaseTypeCalculationsConfig; only the class built differs, so each call
     * site must pick the right method by name.
     */
    public ConfigurationSet getCaseTypeProcessesConfig(PrepareObject object, String workPool) {
        return new CaseTypeProcessesConfig(object, workPool);
    }

    public ConfigurationSet getCaseTypeCalculationsConfig(PrepareObject object, String workPool) {
        return new CaseTypeCalculationsConfig(object, workPool);
    }

    /** The access group of a new application. */
    public ConfigurationSet getAccessGroupDefinitionConfig(PrepareObject object, String appName, String appVersion,
            String portalsList, String rolesList, boolean manageableInAppStudio) {
        // Reached when the caller supplies portals, roles and the App Studio flag; the four-String
        // overload below builds the cloned variant instead.
        return new AccessGroupDefinitionConfig(object, appName, appVersion, portalsList, rolesList, manageableInAppStudio);
    }

    /** The access group cloned from the built-on application's. */
    public ConfigurationSet getAccessGroupDefinitionConfig(PrepareObject object, String appName, String appVersion, String rulesetName) {
        // Passing only an application name, version and ruleset name routes here, to the cloned
        // definition set.
        return new ClonedAccessGroupDefinitionConfig(object, appName, appVersion, rulesetName);
    }

    public ConfigurationSet getAccessGroupAdvancedConfig(PrepareObject object, String workPool, String designTimeRuleset,
            String designTimeRsv, String type) {
        // The five-argument form carries the work pool, design-time ruleset version and type; the
        // two-argument overload below takes only the ruleset and builds the cloned advanced set.
        return new AccessGroupAdvancedConfig(object, workPool, designTimeRuleset, designTimeRsv, type);
    }

    public ConfigurationSet getAccessGroupAdvancedConfig(PrepareObject object, String designTimeRuleset) {
        return new ClonedAccessGroupAdvancedConfig(object, designTimeRuleset);
    }
}
