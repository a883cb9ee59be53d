/*
 * Builds the Guice injector from the security core, platform and new-application modules, and
 * makes the injector's PRThread the current thread. It then empties the rule and data tables,
 * drops the customerdata schema, and saves and commits a Rule-Application Sales page that becomes
 * the thread's application. Tests create one Engine per test to get this clean start. query and
 * records read the database through their own JDBC connections from the injector's data provider
 * rather than through the thread's database.
 */
package com.lanritec.platform.newappapi.datamgmt;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.newappapi.internal.NewApplicationModule;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The injector as the node builds it, on empty record tables, with the application Sales current. */
public final class Engine {
    /**
     * Record API configuration that the tests hand to their ClassManager calls.
     */
    static final RecordAPIConfiguration CONFIG = new RecordAPIConfiguration("Sales", "01-01-01", "main");
    /**
     * Stored as the application's data class; tests name their data classes under it, as
     * RecordsManagerTest does by adding -Customer.
     */
    static final String DATA_CLASS = "Acme-Sales-Data";

    public final Injector injector;
    public final EngineThread thread;

    public Engine() throws Exception {
        // The thread of an earlier run ends its transaction, which would hold locks on the tables.
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        // A new injector per Engine, so Guice singletons from an earlier test are not reused.
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule(), new NewApplicationModule());
        // The cast holds only when the modules bind PRThread to EngineThread; otherwise
        // construction fails with ClassCastException.
        thread = (EngineThread) injector.getInstance(PRThread.class);
        // Set as current so later lookups through ThreadContainer, including the rollback in the
        // next Engine, find this thread.
        ThreadContainer.set(thread);
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // A single statement text holding several commands; the cascading drop of customerdata
            // removes the tables the tests create for data classes, such as the one
            // RecordsManagerTest reads.
            statement.execute("DELETE FROM pr4_rule; DELETE FROM pr4_rule_application; DELETE FROM pr_data; DELETE FROM pr_data_admin_db_table; DELETE FROM pr_data_admin_authprofile;"
                    + " DELETE FROM pr_sys_activity_runs; DELETE FROM pr_sys_change_log; DROP SCHEMA IF EXISTS customerdata CASCADE");
        }
        ClipboardPage application = thread.createPage("Rule-Application", "");
        application.putString("pyRuleName", "Sales");
        application.putString("pyRuleSetVersion", "01.01.01");
        application.putString("pyProductName", "Sales");
        application.putString("pyProductVersion", "01.01.01");
        // Holds DATA_CLASS, the prefix under which the tests name their data classes.
        application.putString("pyDataClassOfApp", DATA_CLASS);
        application.putString("pyIntClassOfApp", "Acme-Sales-Int");
        application.getProperty("pyRuleSet").add("Sales");
        thread.getDatabase().save(application, false, false);
        // Committed so the application record is stored before the thread is pointed at it by its
        // handle.
        thread.getDatabase().commit();
        thread.setApplication(thread.getDatabase().getHandle(application));
    }

    Connection connect() throws Exception {
        // Each call opens a new connection; the caller must close it, as query and the constructor
        // do with try-with-resources.
        return ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
    }

    /** The first column of the query's rows. */
    public List<String> query(String aSql, String... aValues) throws Exception {
        // Values bind in order to the ? placeholders from JDBC index 1; table names cannot be
        // bound, so records concatenates them into the SQL.
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(aSql)) {
            for (int i = 0; i < aValues.length; i++) {
                statement.setString(i + 1, aValues[i]);
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Only the first column is read, as a string; no rows gives an empty list.
                    rows.add(rs.getString(1));
                }
            }
            return rows;
        }
    }

    /** The keys of the stored records of the class. */
    public List<String> records(String aTable, String aClassName) throws Exception {
        // Ordered by pzinskey so results compare stably; aTable is concatenated into the SQL while
        // the class name is bound.
        return query("SELECT pzinskey FROM " + aTable + " WHERE pxobjclass = ? ORDER BY pzinskey", aClassName);
    }
}
