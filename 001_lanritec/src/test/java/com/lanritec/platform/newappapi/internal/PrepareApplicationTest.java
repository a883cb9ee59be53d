/*
 * Walks the stepwise path of an application build on Sales after seeding the rule base and saving
 * two of its classes. The setup generator's prepareObject and setBasicDefaults fill the
 * configuration page from the parameters. prepareRulesets, prepareClasses and prepareAccessGroup
 * then queue pages under pyApplicationGenerator, and createObjects saves them, as the counts in
 * the rule and data tables confirm. The configuration page is pushed as the step page before any
 * of these calls. A final prepareDataAdminDBTable on an undefined base class reports
 * pyRecordAPI-ClassDNE on the configuration page instead of throwing.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.pegarules.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.platform.newappapi.datamgmt.Engine;
import com.lanritec.stubs.engine.RuleBaseSeed;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NEWAPP-2: the stepwise preparation queues pages on the generation page; createObjects saves them. */
class PrepareApplicationTest {

    @Test
    void preparedRulesetsClassesAndAccessGroupAreQueuedThenSaved() throws Exception {
        Engine engine = new Engine();
        RuleBaseSeed.install(engine.thread);
        // The built-on application Sales has its UI pages and link classes.
        for (String name : new String[] { "Acme-Sales-UIPages", "Acme-Sales-Link" }) {
            ClipboardPage builtOnClass = engine.thread.createPage("Rule-Obj-Class", "");
            builtOnClass.putString("pyClassName", name);
            // Both classes derive from Data- and are saved without a commit.
            builtOnClass.putString("pyDerivesFrom", "Data-");
            engine.thread.getDatabase().save(builtOnClass, false, false);
        }
        ClipboardPage config = engine.thread.createPage("Data-Application-Configuration", "pyNewApplication");
        // The configuration page is the step page, as in the activity step that runs this.
        engine.thread.pushStackFrame(new HashStringMap(), config, false, false, null, "pyNewApplication");
        IPrepareApplicationManager prepare = engine.injector.getInstance(IPrepareApplicationManager.class);
        ParameterPage params = new ParameterPage();
        params.putString("AppName", "Claims");
        params.putString("OrgName", "Acme");
        params.putString("BuiltOnApp", "Sales");
        params.putString("BuiltOnAppVersion", "01.01.01");
        // A new transaction from NewApplicationUtils supplies the factory whose setup generator
        // prepares from the same parameters that setBasicDefaults then receives.
        engine.injector.getInstance(NewApplicationUtils.class).acquireNewTransaction().getFactory().getSetupGenerator(params).prepareObject();
        prepare.setBasicDefaults(params);
        // Any message here means the defaults failed, and the failure text lists them.
        assertFalse(config.hasMessages(), config.getMessagesAll());

        prepare.prepareRulesets();
        prepare.prepareClasses();
        // The arguments are positional; the asserts below show the single role Claims:User placed
        // after the role list's entry, with WebPortal as the portal.
        prepare.prepareAccessGroup("Claims", "01.01.01", "Users", "User", "Claims users", "WebPortal", "", "",
                "Claims:User", "", "", "PegaRULES:Auditor", "Claims", "Acme-Claims-Work", false);

        ClipboardPage generator = config.getPage("pyApplicationGenerator");
        assertEquals("Data-Application-Generation", generator.getString("pxObjClass"));
        // At this point the pages are only queued; nothing is saved until createObjects.
        assertTrue(generator.getProperty("pyRulesetsToCreate").size() > 0);
        assertTrue(generator.getProperty("pyClassesToCreate").size() > 0);
        // The single portal and roles join the lists: the list's roles first.
        ClipboardPage group = generator.getProperty("pyAccessgroupsToCreate").getPageValue(1);
        assertEquals("WebPortal", group.getString("pyPortal"));
        assertEquals("PegaRULES:Auditor", group.getString("pyUserRoles(1)"));
        assertEquals("Claims:User", group.getString("pyUserRoles(2)"));

        engine.injector.getInstance(IGenerateApplicationManager.class).createObjects();

        assertFalse(config.hasMessages(), config.getMessagesAll());
        assertNotNull(engine.thread.getDatabase().open("Rule-RuleSet-Name Claims", false));
        assertTrue(engine.records("pr4_rule", "Rule-Obj-Class").contains("Rule-Obj-Class Acme-Claims-Work"));
        // Exactly one access group is saved: the one queued above.
        assertEquals(1, engine.records("pr_data", "Data-Admin-Operator-AccessGroup").size());

        // A table whose base class has no class definition is reported on the configuration page.
        prepare.prepareDataAdminDBTable("Acme-NoSuch-Base", "Acme-Claims-Data-X", "X", "X table", "Claims");
        assertTrue(config.getMessagesAll().contains("pyRecordAPI-ClassDNE"), config.getMessagesAll());
    }
}
