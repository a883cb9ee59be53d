package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.util.PRDateFormat;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.priv.logicaldatastore.archivebroker.DataBrokerService;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.PlatformModule;
import com.lanritec.stubs.engine.JdbcDataProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ARC-1: the archival run (crawler manager and copy manager on two batch requestors) on PostgreSQL. */
class CaseArchivalTest {
    private static final String CLAIM = "ArcTest-Work-Claim";
    private static final String REVIEW = "ArcTest-Work-Review";

    private Injector injector;
    private SystemSettings settings;
    private Path storage;

    @BeforeEach
    void setUp() throws Exception {
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new PlatformModule());
        settings = injector.getInstance(SystemSettings.class);
        PREngineProvider.setExec(() -> settings);
        ThreadContainer.set(injector.getInstance(PRThread.class));
        storage = Files.createTempDirectory("h12archive");
        settings.setDynamic("node", "cloud", "true");
        settings.setDynamic("archival", "secondaryStorageDirectory", storage.toString());
        settings.setDynamic("archival", "commitSize", "1");
        sql("DELETE FROM pc_work WHERE pzinskey LIKE 'ARCTEST%'; DELETE FROM pc_history_work WHERE pzinskey LIKE 'ARCTEST%';"
                + " DELETE FROM pc_link_attachment WHERE pzinskey LIKE 'ARCTEST%'; DELETE FROM pr_data_retention_policy;"
                + " DELETE FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%';"
                + " DELETE FROM pr_data_archival_classdependency WHERE pyclassname LIKE 'ArcTest%';"
                + " DELETE FROM pr_data_admin_db_table WHERE pyclassname LIKE '%ArcTest%'; DELETE FROM pr4_rule WHERE pyclassname LIKE 'ArcTest%'");
        for (String className : new String[] {CLAIM, REVIEW}) {
            sql("INSERT INTO pr_data_admin_db_table (pzinskey, pxobjclass, pyclassname, pytablename, pydatabasename) VALUES"
                    + " ('DATA-ADMIN-DB-TABLE " + className + "', 'Data-Admin-DB-Table', '" + className + "', 'pc_work', 'public'),"
                    + " ('DATA-ADMIN-DB-TABLE History-" + className + "', 'Data-Admin-DB-Table', 'History-" + className + "', 'pc_history_work', 'public')");
        }
        PRThread thread = ThreadContainer.get();
        ClipboardPage caseType = thread.createPage("Rule-Obj-CaseType", "");
        caseType.putString("pzInsKey", "RULE-OBJ-CASETYPE " + CLAIM + " #20260101T000000.000 GMT");
        caseType.putString("pyClassName", CLAIM);
        caseType.putString("pyRuleName", "pyDefault");
        caseType.getProperty("pyCoverableClasses").getPageValue(1).putString("pyClass", REVIEW);
        ClipboardPage policy = thread.createPage("Data-Retention-Policy", "");
        policy.putString("pzInsKey", "DATA-RETENTION-POLICY " + CLAIM);
        policy.putString("pyClassName", CLAIM);
        policy.putString("pyPolicyEnabled", "true");
        policy.getProperty("pyFilter").getPageValue(1).putString("pyFilterName", ".pyStatusWork");
        policy.getProperty("pyFilter").getPageValue(1).putString("pyFilterValue", "Resolved");
        policy.getProperty("pyFilter").getPageValue(2).putString("pyFilterName", ".pyResolvedTimestamp,DateSubtract(pxNow,'Days')");
        policy.getProperty("pyFilter").getPageValue(2).putString("pyFilterValue", "30");
        thread.getDatabase().save(caseType, false, true);
        thread.getDatabase().save(policy, false, true);
        thread.getDatabase().commit();
        // C1 (with a sub case, history and an attachment link) and C2 are past the policy; C3 is too new, C4 not resolved
        addCase("ARCTEST-C1", CLAIM, null, "Resolved-Completed", 60);
        addCase("ARCTEST-R1", REVIEW, "ARCTEST-C1", "Resolved-Completed", 60);
        addCase("ARCTEST-C2", CLAIM, null, "Resolved-Rejected", 40);
        addCase("ARCTEST-C3", CLAIM, null, "Resolved-Completed", 5);
        addCase("ARCTEST-C4", CLAIM, null, "Open", 90);
        sql("INSERT INTO pc_history_work (pzinskey, pxobjclass, pxhistoryforreference, pymemo) VALUES ('ARCTEST-H1', 'History-" + CLAIM
                + "', 'ARCTEST-C1', 'created')");
        sql("INSERT INTO pc_link_attachment (pzinskey, pxobjclass, pxlinkedreffrom, pxlinkedrefto) VALUES"
                + " ('ARCTEST-L1', 'Link-Attachment', 'ARCTEST-C1', 'DATA-WORKATTACH-FILE ARCTEST-F1')");
    }

    @AfterEach
    void tearDown() throws Exception {
        settings.setDynamic("node", "cloud", null);
        System.clearProperty("node/multiTenant");
        try (java.util.stream.Stream<Path> files = Files.walk(storage)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    void archivesTheCasesPastTheirPolicyAndASecondRunFindsNothingNew() throws Exception {
        runArchival(1);

        assertEquals(List.of("ARCTEST-C1 Archived", "ARCTEST-C1 Archived", "ARCTEST-C2 Archived", "ARCTEST-C2 Archived",
                "ARCTEST-L1 Archived", "ARCTEST-R1 Archived", "ARCTEST-R1 Archived"),
                query("SELECT pyinskey || ' ' || pyarchivestatus FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%' ORDER BY 1"));
        assertEquals(List.of(CLAIM, REVIEW, "History-" + CLAIM, "History-" + REVIEW, "Link-Attachment"),
                query("SELECT pyobjclass FROM pr_data_archival_classdependency WHERE pyclassname = '" + CLAIM + "' ORDER BY 1"));
        StringBuilder copied = new StringBuilder();
        for (String location : query("SELECT DISTINCT pyrootlocation || '|' || pyfilelocation FROM pr_data_archival_metadata"
                + " WHERE pyinskey LIKE 'ARCTEST%'")) {
            copied.append(Files.readString(Path.of(location.substring(0, location.indexOf('|')), location.substring(location.indexOf('|') + 1)),
                    StandardCharsets.UTF_8));
        }
        for (String key : new String[] {"ARCTEST-C1", "ARCTEST-R1", "ARCTEST-H1", "ARCTEST-L1", "ARCTEST-C2"}) {
            assertTrue(copied.toString().contains("\"pzInsKey\":\"" + key + "\""), key + " copied");
        }
        assertTrue(!copied.toString().contains("ARCTEST-C3") && !copied.toString().contains("ARCTEST-C4"));

        runArchival(2);
        assertEquals(7, query("SELECT pzinskey FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%'").size());
    }

    @Test
    void aFailedCopyIsMarkedAndTheNextRunArchivesTheCasesAgain() throws Exception {
        Path file = Files.createFile(storage.resolve("file"));
        settings.setDynamic("archival", "secondaryStorageDirectory", file.resolve("under-a-file").toString());
        runArchival(1);
        assertEquals(List.of("Archive-Failed"), query("SELECT DISTINCT pyarchivestatus FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%'"));

        settings.setDynamic("archival", "secondaryStorageDirectory", storage.toString());
        runArchival(2);
        assertEquals(List.of("Archived"), query("SELECT DISTINCT pyarchivestatus FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%'"));
        assertEquals(7, query("SELECT pzinskey FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%'").size());
    }

    @Test
    void refusesToStartWhereACheckFails() throws Exception {
        CrawlerManagerService crawler = injector.getInstance(CrawlerManagerService.class);
        CopyManagerService copier = injector.getInstance(CopyManagerService.class);
        settings.setDynamic("node", "cloud", null);
        // the copier would otherwise wait for its poison pill
        assertTimeoutPreemptively(Duration.ofSeconds(10), copier::runService);
        assertTimeoutPreemptively(Duration.ofSeconds(10), crawler::runService);

        settings.setDynamic("node", "cloud", "true");
        // the connection broker cannot reach the database (the data provider still can)
        String url = System.getProperty("node/database.url");
        System.setProperty("node/database.url", "jdbc:postgresql://127.0.0.1:1/none");
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(10), copier::runService);
        } finally {
            System.setProperty("node/database.url", url);
        }

        System.setProperty("node/multiTenant", "true");
        ThreadContainer.get().getDatabase().rollback();
        Injector multiTenant = Guice.createInjector(new PlatformModule());
        multiTenant.getInstance(SystemSettings.class).setDynamic("node", "cloud", "true");
        assertTimeoutPreemptively(Duration.ofSeconds(10), multiTenant.getInstance(CrawlerManagerService.class)::runService);
        assertEquals(List.of(), query("SELECT pzinskey FROM pr_data_archival_metadata WHERE pyinskey LIKE 'ARCTEST%'"));
    }

    /** Queues the crawler and copy managers as the batch activity and waits until the copy manager's run (the n-th) ends. */
    private void runArchival(int aRun) throws Exception {
        String copierRuns = "SELECT pzinskey FROM pr_sys_activity_runs WHERE pyactivityname = 'pzDataBrokerService' AND pyresult = 'CopyManagerService ran'";
        int before = query(copierRuns).size();
        PRSessionProviderForModules session = injector.getInstance(PRSessionProviderForModules.class);
        for (Class<? extends DataBrokerService> service : List.of(CopyManagerService.class, CrawlerManagerService.class)) {
            ParameterPage params = session.ctorParameterPage();
            params.put("DataBrokerService", injector.getInstance(service));
            session.getRequestorUtils().queueBatchActivity("Data-ArchivalMetadata", "pzDataBrokerService", params);
        }
        long until = System.currentTimeMillis() + 90_000;
        while (query(copierRuns).size() == before && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(before + 1, query(copierRuns).size(), "copy manager run " + aRun + " ended");
    }

    private void addCase(String aKey, String aClass, String aCover, String aStatus, int aDaysAgo) throws Exception {
        ClipboardPage page = ThreadContainer.get().createPage(aClass, "");
        page.putString("pzInsKey", aKey);
        page.putString("pyStatusWork", aStatus);
        try (Connection connection = data().connect(); PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO pc_work (pzinskey, pxobjclass, pxcoverinskey, pystatuswork, pyresolvedtimestamp, pzpvstream) VALUES (?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, aKey);
            statement.setString(2, aClass);
            statement.setString(3, aCover);
            statement.setString(4, aStatus);
            statement.setString(5, PRDateFormat.formatInternalDateTime(new Date(System.currentTimeMillis() - aDaysAgo * 86_400_000L)));
            statement.setBytes(6, page.getStreamForm());
            statement.execute();
        }
    }

    private JdbcDataProvider data() {
        return (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class);
    }

    private void sql(String aSql) throws Exception {
        try (Connection connection = data().connect()) {
            connection.createStatement().execute(aSql);
        }
    }

    private List<String> query(String aSql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = data().connect(); ResultSet rs = connection.createStatement().executeQuery(aSql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }
}
