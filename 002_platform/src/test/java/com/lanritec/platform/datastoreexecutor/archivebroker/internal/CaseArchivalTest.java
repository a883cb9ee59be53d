/*
 * Drives the case archival batch run against a PostgreSQL schema. setUp seeds table mappings, a
 * case type with a review sub case class, and an enabled retention policy. It also seeds five work
 * rows, a history row and an attachment link. Each test then queues the copy and crawler managers
 * as batch activities and inspects the archival metadata table and the files written under a
 * temporary directory. Rows are seeded and checked over raw JDBC through the data provider's
 * connection, while rule pages are saved through the engine's database API. tearDown resets the
 * cloud setting and the multi-tenant property and deletes the temporary directory.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.PRDateFormat;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.PlatformModule;
import com.lanritec.stubs.engine.JdbcDataProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ARC-1: the archival run (crawler and copy managers as batch activities) on PostgreSQL. */
class CaseArchivalTest {
    private static final String CLAIM = "ArcTest-Work-Claim";
    private static final String REVIEW = "ArcTest-Work-Review";
    /**
     * Joins key and status into one column so query can return them as single strings. Sorting
     * keeps list comparisons stable, and a key appearing on several rows stays visible as repeated
     * entries.
     */
    private static final String ROWS = "SELECT pyinskey || ' ' || pyarchivestatus FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%' ORDER BY 1";

    private Injector injector;
    private SystemSettings settings;
    private Path storage;

    @BeforeEach
    void setUp() throws Exception {
        // A thread left by an earlier test may hold an open transaction, so it is rolled back
        // before the new injector and thread replace it.
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new PlatformModule());
        settings = injector.getInstance(SystemSettings.class);
        // Points the engine provider at this test's settings object, so the dynamic values set
        // below are the ones the managers read through it.
        PREngineProvider.setExec(() -> settings);
        ThreadContainer.set(injector.getInstance(PRThread.class));
        storage = Files.createTempDirectory("h12archive");
        // The cloud flag set to true is a start condition; refusesToStartWhereACheckFails clears
        // it to show both managers stop without it.
        settings.setDynamic("node", "cloud", "true");
        settings.setDynamic("archival", "secondaryStorageDirectory", storage.toString());
        settings.setDynamic("archival", "commitSize", "1");
        // Removes leftovers by the ARCTEST key prefix and the ArcTest class prefix. All retention
        // policies are removed, so the one saved below is the only policy in force.
        sql("DELETE FROM pc_work WHERE pzinskey LIKE 'ARCTEST%'; DELETE FROM pc_history_work WHERE pzinskey LIKE 'ARCTEST%';"
                + " DELETE FROM pc_link_attachment WHERE pzinskey LIKE 'ARCTEST%'; DELETE FROM pr_data_retention_policy;"
                + " DELETE FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%';"
                + " DELETE FROM pr_data_archival_classdependency WHERE pyclassname LIKE 'ArcTest%';"
                + " DELETE FROM pr_data_admin_db_table WHERE pyclassname LIKE '%ArcTest%'; DELETE FROM pr4_rule WHERE pyclassname LIKE 'ArcTest%'");
        // Maps both work classes to pc_work and both history classes to pc_history_work, the
        // tables the rows seeded below are inserted into.
        for (String name : new String[] {CLAIM, REVIEW, "History-" + CLAIM, "History-" + REVIEW}) {
            sql("INSERT INTO pr_data_admin_db_table (pzinskey, pxobjclass, pyclassname, pytablename, pydatabasename) VALUES ('DATA-ADMIN-DB-TABLE "
                    + name + "', 'Data-Admin-DB-Table', '" + name + "', '" + (name.startsWith("History") ? "pc_history_work" : "pc_work") + "', 'public')");
        }
        PRThread thread = ThreadContainer.get();
        ClipboardPage caseType = thread.createPage("Rule-Obj-CaseType", "");
        caseType.putString("pzInsKey", "RULE-OBJ-CASETYPE " + CLAIM + " PYDEFAULT");
        caseType.putString("pyClassName", CLAIM);
        // Setting pyClass on the first cover-class entry makes the review class coverable by the
        // claim, so R1, whose cover key is C1, is archived with its parent.
        caseType.getProperty("pyCoverableClasses").getPageValue(1).putString("pyClass", REVIEW);
        ClipboardPage policy = thread.createPage("Data-Retention-Policy", "");
        policy.putString("pzInsKey", "DATA-RETENTION-POLICY " + CLAIM);
        policy.putString("pyClassName", CLAIM);
        policy.putString("pyPolicyEnabled", "true");
        // The first filter matches on Resolved. The second compares pyResolvedTimestamp against
        // now minus a number of days, given as 30, so a case resolved 60 or 40 days ago qualifies
        // and one resolved 5 days ago does not.
        policy.getProperty("pyFilter").getPageValue(1).putString("pyFilterValue", "Resolved");
        policy.getProperty("pyFilter").getPageValue(2).putString("pyFilterName", ".pyResolvedTimestamp,DateSubtract(pxNow,'Days')");
        policy.getProperty("pyFilter").getPageValue(2).putString("pyFilterValue", "30");
        // Saved through the engine API and then committed, so the separate connections opened by
        // sql and query can see the rule pages.
        thread.getDatabase().save(caseType, false, true);
        thread.getDatabase().save(policy, false, true);
        thread.getDatabase().commit();
        // C1 (with a sub case, history and an attachment link) and C2 are past the policy; C3 is too new, C4 not resolved
        sql("INSERT INTO pc_work (pzinskey, pxobjclass, pxcoverinskey, pystatuswork, pyresolvedtimestamp, pzpvstream) VALUES"
                + " ('ARCTEST-C1', '" + CLAIM + "', NULL, 'Resolved-Completed', '" + ago(60) + "', '\\x01'),"
                + " ('ARCTEST-R1', '" + REVIEW + "', 'ARCTEST-C1', 'Resolved-Completed', '" + ago(60) + "', NULL),"
                + " ('ARCTEST-C2', '" + CLAIM + "', NULL, 'Resolved-Rejected', '" + ago(40) + "', NULL),"
                + " ('ARCTEST-C3', '" + CLAIM + "', NULL, 'Resolved-Completed', '" + ago(5) + "', NULL),"
                + " ('ARCTEST-C4', '" + CLAIM + "', NULL, 'Open', '" + ago(90) + "', NULL);"
                + " INSERT INTO pc_history_work (pzinskey, pxobjclass, pxhistoryforreference) VALUES ('ARCTEST-H1', 'History-" + CLAIM + "', 'ARCTEST-C1');"
                + " INSERT INTO pc_link_attachment (pzinskey, pxobjclass, pxlinkedreffrom, pxlinkedrefto) VALUES ('ARCTEST-L1', 'Link-Attachment', 'ARCTEST-C1', 'F1')");
    }

    @AfterEach
    void tearDown() throws Exception {
        settings.setDynamic("node", "cloud", null);
        System.clearProperty("node/multiTenant");
        try (var files = Files.walk(storage)) {
            // Deletes in reverse path order, so files go before the directories that hold them.
            // The multiTenant property is cleared here whatever the test did, so it never carries
            // into the next test.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    void archivesTheCasesPastTheirPolicyAndASecondRunFindsNothingNew() throws Exception {
        runArchival();

        // each case and sub case also has its history's row
        List<String> archived = List.of("ARCTEST-C1 Archived", "ARCTEST-C1 Archived", "ARCTEST-C2 Archived", "ARCTEST-C2 Archived",
                "ARCTEST-L1 Archived", "ARCTEST-R1 Archived", "ARCTEST-R1 Archived");
        assertEquals(archived, query(ROWS));
        // The claim's dependency rows list the claim, its sub case class, both history classes and
        // the link class, in sorted order.
        assertEquals(List.of(CLAIM, REVIEW, "History-" + CLAIM, "History-" + REVIEW, "Link-Attachment"),
                query("SELECT pyobjclass FROM pr_data_archival_classdependency WHERE pyclassname = '" + CLAIM + "' ORDER BY 1"));
        StringBuilder copied = new StringBuilder();
        // Each distinct archive file path is root location plus relative location. Their contents
        // are concatenated so the key checks below search across all of them.
        for (String file : query("SELECT DISTINCT pyrootlocation || '/' || pyfilelocation FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%'")) {
            copied.append(Files.readString(Path.of(file)));
        }
        // Each expected record is found by its pzInsKey field in the JSON text. For C1 the match
        // also requires pxObjClass with the claim class to follow the key.
        for (String key : new String[] {"C1\",\"pxObjClass\":\"" + CLAIM, "R1", "H1", "L1", "C2"}) {
            assertTrue(copied.toString().contains("\"pzInsKey\":\"ARCTEST-" + key), key + " copied");
        }
        // C1's binary stream column must appear in its encoded form, and no text for C3 or C4 may
        // appear anywhere. The (?s) flag lets the dot match line breaks.
        assertTrue(copied.toString().contains("\"pzPVStream\":\"AQ==\"") && !copied.toString().matches("(?s).*ARCTEST-C[34].*"));

        runArchival();
        // A second run leaves the metadata exactly as before, so cases that are already archived
        // are not picked up again.
        assertEquals(archived, query(ROWS));
    }

    @Test
    void aFailedCopyIsMarkedAndTheNextRunArchivesTheCasesAgain() throws Exception {
        // A path below a regular file cannot be created as a directory, so every copy fails and
        // each seeded record is marked Archive-Failed.
        settings.setDynamic("archival", "secondaryStorageDirectory", Files.createFile(storage.resolve("file")).resolve("below").toString());
        runArchival();
        assertEquals(List.of("Archive-Failed"), query("SELECT DISTINCT pyarchivestatus FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%'"));

        settings.setDynamic("archival", "secondaryStorageDirectory", storage.toString());
        runArchival();
        // The second run ends with seven rows, the same count as a clean run, so the failed run
        // leaves no extra rows beside the archived ones.
        assertEquals(7, query(ROWS).size());
        assertEquals(List.of("Archived"), query("SELECT DISTINCT pyarchivestatus FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%'"));
    }

    @Test
    void aCaseWhoseLinksShareAnAttachmentIsArchived() throws Exception {
        // L2 and L3 link C2 and C1 to the same attachment F2, so the two cases share one
        // attachment. Every row must still end up Archived.
        sql("INSERT INTO pc_link_attachment (pzinskey, pxobjclass, pxlinkedreffrom, pxlinkedrefto) VALUES"
                + " ('ARCTEST-L2', 'Link-Attachment', 'ARCTEST-C2', 'F2'), ('ARCTEST-L3', 'Link-Attachment', 'ARCTEST-C1', 'F2')");
        runArchival();
        assertEquals(List.of("Archived"),
                query("SELECT DISTINCT pyarchivestatus FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%' ORDER BY 1"));
    }

    @Test
    void refusesToStartWhereACheckFails() throws Exception {
        CopyManagerService copier = injector.getInstance(CopyManagerService.class);
        // With the cloud setting cleared, each runService call must return within ten seconds
        // instead of blocking.
        settings.setDynamic("node", "cloud", null);
        // the copier would otherwise wait for its poison pill
        assertTimeoutPreemptively(Duration.ofSeconds(10), copier::runService);
        assertTimeoutPreemptively(Duration.ofSeconds(10), injector.getInstance(CrawlerManagerService.class)::runService);

        settings.setDynamic("node", "cloud", "true");
        // the connection broker cannot reach the database (the data provider still can)
        String url = System.getProperty("node/database.url");
        // Port 1 on the local host is an address no database is expected to answer. The old value
        // is restored in finally so later tests connect normally.
        System.setProperty("node/database.url", "jdbc:postgresql://127.0.0.1:1/none");
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(10), copier::runService);
        } finally {
            if (url == null) {
                System.clearProperty("node/database.url");
            } else {
                System.setProperty("node/database.url", url);
            }
        }

        // A fresh injector is built with multiTenant set, after rolling back the current thread's
        // transaction. The empty metadata result shows that the crawler archived nothing under
        // this setting.
        System.setProperty("node/multiTenant", "true");
        ThreadContainer.get().getDatabase().rollback();
        Injector multiTenant = Guice.createInjector(new PlatformModule());
        multiTenant.getInstance(SystemSettings.class).setDynamic("node", "cloud", "true");
        assertTimeoutPreemptively(Duration.ofSeconds(10), multiTenant.getInstance(CrawlerManagerService.class)::runService);
        assertEquals(List.of(), query(ROWS));
    }

    /** Queues the copy and crawler managers as the batch activity and waits until the copy manager's run ends. */
    private void runArchival() throws Exception {
        // Counts the copy manager's finished runs in the activity run log. The wait below ends
        // when that count grows past the value taken before queueing.
        String copierRuns = "SELECT pzinskey FROM pr_sys_activity_runs WHERE pyactivityname = 'pzDataBrokerService' AND pyresult = 'CopyManagerService ran'";
        int before = query(copierRuns).size();
        PRSessionProviderForModules session = injector.getInstance(PRSessionProviderForModules.class);
        // The copy manager is queued before the crawler. Both go through the same batch activity,
        // each passed as its DataBrokerService parameter.
        for (Class<?> service : List.of(CopyManagerService.class, CrawlerManagerService.class)) {
            ParameterPage params = session.ctorParameterPage();
            params.put("DataBrokerService", injector.getInstance(service));
            session.getRequestorUtils().queueBatchActivity("Data-ArchivalMetadata", "pzDataBrokerService", params);
        }
        // Polls every 200 ms for up to 90 seconds. The assertion after the loop fails the test if
        // no new copy run was recorded in that time.
        for (long until = System.currentTimeMillis() + 90_000; query(copierRuns).size() == before && System.currentTimeMillis() < until; ) {
            Thread.sleep(200);
        }
        assertEquals(before + 1, query(copierRuns).size(), "the copy manager's run ended");
    }

    private static String ago(int aDays) {
        // A day is 86,400,000 ms, and the long literal keeps the product in long arithmetic. For
        // example, 60 days is 5,184,000,000 ms, which is beyond the int range.
        return PRDateFormat.formatInternalDateTime(new Date(System.currentTimeMillis() - aDays * 86_400_000L));
    }

    private void sql(String aSql) throws Exception {
        // Opens and closes a fresh connection per call. The text may hold several
        // semicolon-separated statements, as in setUp.
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect()) {
            connection.createStatement().execute(aSql);
        }
    }

    private List<String> query(String aSql) throws Exception {
        // Returns column 1 of each row as a string, in result order. An empty result gives an
        // empty list.
        List<String> rows = new ArrayList<>();
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             ResultSet rs = connection.createStatement().executeQuery(aSql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }
}
