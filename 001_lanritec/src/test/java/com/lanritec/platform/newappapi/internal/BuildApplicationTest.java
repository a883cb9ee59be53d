package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.newapplication.IBuildApplicationManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.platform.newappapi.datamgmt.Engine;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NEWAPP-1: buildApplication refuses an application without a name before it saves anything. */
class BuildApplicationTest {
    private Engine engine;
    private ClipboardPage config;

    @BeforeEach
    void setUp() throws Exception {
        engine = new Engine();
        config = engine.thread.createPage("Data-Application-Configuration", "pyNewApplication");
        // The configuration page is the step page, as in the activity step that runs this.
        engine.thread.pushStackFrame(new HashStringMap(), config, false, false, null, "pyNewApplication");
    }

    /** The parameters of an application Acme/Claims/Auto on Sales with an admin user. */
    private ParameterPage parameters(String aAppName) {
        ParameterPage params = new ParameterPage();
        params.putString("AppName", aAppName);
        params.putString("OrgName", "Acme");
        params.putString("DivName", "Claims");
        params.putString("UnitName", "Auto");
        params.putString("BuiltOnApp", "Sales");
        params.putString("BuiltOnAppVersion", "01.01.01");
        params.putString("AdminUserId", "admin@acme.com");
        params.putString("AdminUserName", "Admin");
        params.putString("AdminUserEmail", "admin@acme.com");
        return params;
    }

    @Test
    void missingApplicationNameStopsWithAMessage() throws Exception {
        engine.injector.getInstance(IBuildApplicationManager.class).buildApplication(parameters(""));

        assertTrue(config.hasMessages());
        assertEquals(List.of(), engine.records("pr4_rule", "Rule-RuleSet-Name"));
        assertEquals(List.of(), engine.records("pr_data", "Data-Admin-Organization"));
    }
}
