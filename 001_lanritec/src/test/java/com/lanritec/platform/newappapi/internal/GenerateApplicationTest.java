package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.platform.newappapi.datamgmt.Engine;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NEWAPP-3: createObjects saves the queued pages of the generation page, and undoes them when a save fails. */
class GenerateApplicationTest {
    private Engine engine;
    private ClipboardPage config;
    private ClipboardPage generator;

    @BeforeEach
    void setUp() throws Exception {
        engine = new Engine();
        config = engine.thread.createPage("Data-Application-Configuration", "pyNewApplication");
        config.putString(".pyApplicationGenerator.pxObjClass", "Data-Application-Generation");
        generator = config.getPage(".pyApplicationGenerator");
        // The configuration page is the step page, as in the activity step that runs this.
        engine.thread.pushStackFrame(new HashStringMap(), config, false, false, null, "pyNewApplication");
    }

    private ClipboardPage ruleset(String aName, String aLabel) {
        ClipboardPage ruleset = generator.getProperty("pyRulesetsToCreate").getPageValue(-1);
        ruleset.putString("pxObjClass", "Rule-RuleSet-Name");
        ruleset.putString("pyRuleSetName", aName);
        ruleset.putString("pyLabel", aLabel);
        return ruleset;
    }

    @Test
    void generationPageOfAnotherClassCreatesNothing() throws Exception {
        generator.putString("pxObjClass", "Data-Application-Draft");
        ruleset("Fresh", "Fresh RuleSet");

        engine.injector.getInstance(IGenerateApplicationManager.class).createObjects();

        assertEquals(List.of(), engine.records("pr4_rule", "Rule-RuleSet-Name"));
        assertEquals(0, generator.getProperty("pyMilestones").size());
    }

    @Test
    void failedSaveDeletesNewAndRestoresChangedRecords() throws Exception {
        ClipboardPage kept = engine.thread.createPage("Rule-RuleSet-Name", "");
        kept.putString("pyRuleSetName", "Kept");
        kept.putString("pyLabel", "Kept before");
        engine.thread.getDatabase().save(kept, false, false);
        engine.thread.getDatabase().commit();
        ruleset("Fresh", "Fresh RuleSet");
        // A changed record carries the key of the stored one, as a page opened from it does.
        ruleset("Kept", "Kept after").putString("pzInsKey", "Rule-RuleSet-Name Kept");
        // The save of the class reports a failure as a message on its page.
        ClipboardPage broken = generator.getProperty("pyClassesToCreate").getPageValue(-1);
        broken.putString("pxObjClass", "Rule-Obj-Class");
        broken.putString("pyClassName", "Acme-Broken-");
        broken.addMessage("pyLabel: a value is required");

        engine.injector.getInstance(IGenerateApplicationManager.class).createObjects();

        assertNull(engine.thread.getDatabase().open("Rule-RuleSet-Name Fresh", false));
        assertEquals("Kept before", engine.thread.getDatabase().open("Rule-RuleSet-Name Kept", false).getString("pyLabel"));
        assertNull(engine.thread.getDatabase().open("Rule-Obj-Class Acme-Broken-", false));
        assertTrue(config.hasMessages());
        assertEquals("Rule-Obj-Class Acme-Broken-", generator.getString("pyError.pxInsName"));
        // The error names the step that failed (the message key, as no rule message of that key is stored).
        assertEquals("pyNewAppClasses-Error", generator.getString("pyError.pyLabel"));
    }
}
