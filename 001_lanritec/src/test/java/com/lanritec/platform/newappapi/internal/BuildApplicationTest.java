/*
 * Tests buildApplication of IBuildApplicationManager, which takes a ParameterPage describing the
 * organisation, the built-on application and an admin user, and reports problems as messages on
 * the configuration page. setUp makes a new Engine, creates the Data-Application-Configuration
 * page pyNewApplication and pushes a stack frame with it as the step page. A test that builds a
 * second application therefore creates and pushes a new page before building. Tests that expect a
 * successful build install RuleBaseSeed first, then check the saved rules and data records by
 * class through Engine.records.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.newapplication.IBuildApplicationManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.platform.newappapi.datamgmt.Engine;
import com.lanritec.stubs.engine.RuleBaseSeed;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NEWAPP-1: buildApplication creates the application's records; without a name it saves nothing. */
class BuildApplicationTest {
    private Engine engine;
    /**
     * Replaced in buildsAnApplicationOnABuiltApplication, so the asserts there read the second
     * build's page.
     */
    private ClipboardPage config;

    @BeforeEach
    void setUp() throws Exception {
        engine = new Engine();
        // Created here so that setUp can push it as the step page.
        config = engine.thread.createPage("Data-Application-Configuration", "pyNewApplication");
        // The configuration page is the step page, as in the activity step that runs this.
        engine.thread.pushStackFrame(new HashStringMap(), config, false, false, null, "pyNewApplication");
    }

    /** The parameters of an application Acme/Claims/Auto on Foundation (the seed's) with an admin user. */
    private ParameterPage parameters(String aAppName) {
        // Only AppName varies between calls; an empty name makes the build stop with a message, as
        // the last test shows.
        ParameterPage params = new ParameterPage();
        params.putString("AppName", aAppName);
        params.putString("OrgName", "Acme");
        params.putString("DivName", "Claims");
        params.putString("UnitName", "Auto");
        params.putString("BuiltOnApp", "Foundation");
        params.putString("BuiltOnAppVersion", "01.01.01");
        params.putString("AdminUserId", "admin@acme.com");
        params.putString("AdminUserName", "Admin");
        params.putString("AdminUserEmail", "admin@acme.com");
        params.putString("CreateDemoOperators", "true");
        return params;
    }

    @Test
    void buildsTheApplicationOnItsBuiltOnApplication() throws Exception {
        RuleBaseSeed.install(engine.thread);
        // Read before the build, so the last assert can check that the build leaves the thread's
        // authorization as it found it.
        String ruleSets = engine.thread.getAuthorization().getEncodedRuleSetList();

        engine.injector.getInstance(IBuildApplicationManager.class).buildApplication(parameters("Claims"));

        // The messages are passed as the failure text, so a failing run shows why it failed.
        assertFalse(config.hasMessages(), config.getMessagesAll());
        // Rule records live in pr4_rule; at least one of each class must exist.
        for (String recordClass : new String[] { "Rule-RuleSet-Name", "Rule-Obj-Class", "Rule-Access-Role-Name", "Rule-Portal" }) {
            assertFalse(engine.records("pr4_rule", recordClass).isEmpty(), recordClass);
        }
        // The application rule lives in its own table, keyed by name and version.
        assertTrue(engine.records("pr4_rule_application", "Rule-Application").contains("Rule-Application Claims!01.01.01"));
        // Organisation, operator and work records are data and live in pr_data.
        for (String recordClass : new String[] { "Data-Admin-Operator-AccessGroup", "Data-Admin-Organization", "Data-Admin-OrgDivision",
                "Data-Admin-OrgUnit", "Data-Admin-Operator-ID", "Data-Admin-WorkBasket", "Data-Admin-WorkGroup" }) {
            assertFalse(engine.records("pr_data", recordClass).isEmpty(), recordClass);
        }
        // Without user generation the operators are created disabled.
        assertEquals("true", engine.thread.getDatabase().open("Data-Admin-Operator-ID admin@acme.com", false).getString("pyOperatorIsDeactivated"));
        // The list is 1-based, so getPageValue(size) reads the last milestone, whose prefix marks
        // a finished build.
        ClipboardProperty milestones = config.getPage("pyApplicationGenerator").getProperty("pyMilestones");
        assertEquals("pyNewAppFinished", milestones.getPageValue(milestones.size()).getString("pyErrorMessageKeyPrefix"));
        assertEquals(ruleSets, engine.thread.getAuthorization().getEncodedRuleSetList());
    }

    /** Fleet on Foundation, then Yard on Fleet linking a Fleet class: each keeps its own portal and personas. */
    @Test
    void buildsAnApplicationOnABuiltApplication() throws Exception {
        RuleBaseSeed.install(engine.thread);
        engine.injector.getInstance(IBuildApplicationManager.class).buildApplication(parameters("Fleet"));
        ParameterPage yard = parameters("Yard");
        // Yard differs from Fleet only in its name and its built-on application.
        yard.putString("BuiltOnApp", "Fleet");
        // A new configuration page and stack frame, so the second build starts without the first
        // build's messages and milestones.
        config = engine.thread.createPage("Data-Application-Configuration", "pyNewApplication");
        // Asks the Yard build to link the Fleet data class.
        config.getProperty("pyDataTypesToLink.pxResults").getPageValue(-1).putString("pyMetadataKey", "Acme-Fleet-Data");
        engine.thread.pushStackFrame(new HashStringMap(), config, false, false, null, "pyNewApplication");

        engine.injector.getInstance(IBuildApplicationManager.class).buildApplication(yard);

        assertFalse(config.hasMessages(), config.getMessagesAll());
        // The counts cover both applications together: three portals and four personas.
        assertEquals(3, engine.records("pr4_rule", "Rule-Portal").size());
        assertEquals(4, engine.records("pr4_rule", "Rule-Persona").size());
        // Index 1 of the 1-based list holds the linked Fleet data class.
        assertEquals("Acme-Fleet-Data", engine.thread.getDatabase().open("Rule-Application Yard!01.01.01", false).getProperty("pyClassesOfApp").getStringValue(1));
    }

    /** A case type of the built-on application (the seed's) given to the build becomes the new application's. */
    @Test
    void aCaseOfTheBuiltOnApplicationIsClonedIntoTheNewOne() throws Exception {
        RuleBaseSeed.install(engine.thread);
        // The case type to clone is named by its class in the built-on application, with the label
        // for the copy.
        ClipboardPage caseType = config.getProperty("pyCaseTypesToClone.pxResults").getPageValue(-1);
        caseType.putString("pyClassName", "Base-Foundation-Work-Case");
        caseType.putString("pyLabel", "Claim");

        engine.injector.getInstance(IBuildApplicationManager.class).buildApplication(parameters("Claims"));

        assertFalse(config.hasMessages(), config.getMessagesAll());
        // The clone is keyed under the new application's work class with the pyDefault name.
        assertTrue(engine.records("pr4_rule", "Rule-Obj-CaseType").contains("Rule-Obj-CaseType Acme-Claims-Work-Case!pyDefault"));
    }

    @Test
    void missingApplicationNameStopsWithAMessage() throws Exception {
        // No seed is installed, since the build must stop before it reads any rules.
        engine.injector.getInstance(IBuildApplicationManager.class).buildApplication(parameters(""));

        assertTrue(config.hasMessages());
        // Both tables stay empty after Engine cleared them, so nothing was saved.
        assertEquals(List.of(), engine.records("pr4_rule", "Rule-RuleSet-Name"));
        assertEquals(List.of(), engine.records("pr_data", "Data-Admin-Organization"));
    }
}
