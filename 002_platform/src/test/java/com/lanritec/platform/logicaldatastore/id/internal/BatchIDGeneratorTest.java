/*
 * Tests batch ID generation against the database. Each prefix reserves a range of IDs whose size
 * comes from dynamic settings, hands them out with the prefix in front, and records the last
 * reserved ID. A drift between that value and the stored service field is logged to a separate
 * table. setUp rolls back any prior thread's work, rebinds settings and thread for static lookups,
 * and removes rows for the test prefixes. This lets IDs restart at 1 in each test.
 */
package com.lanritec.platform.logicaldatastore.id.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.datastore.id.QueryTargetInformation;
import com.lanritec.platform.logicaldatastore.id.IDGenerator;
import com.lanritec.stubs.engine.JdbcDataProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** ID-1 and ID-2: batch IDs from reserved ranges, and drift between the service field and the last reserved ID. */
class BatchIDGeneratorTest {
    /**
     * Passed to every getID call as the table in which reservations are kept; the helper queries
     * below read that same table.
     */
    private static final QueryTargetInformation TARGET = new QueryTargetInformation("pegadata", "pr_data_uniqueid");

    private Injector injector;
    private SystemSettings settings;

    @BeforeEach
    void setUp() throws Exception {
        // A thread left from an earlier test may hold an open transaction; rolling it back keeps
        // its row locks and changes out of this test.
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new PlatformModule());
        settings = injector.getInstance(SystemSettings.class);
        // Static engine lookups must see the same settings object the test changes, or batch sizes
        // set below would not apply.
        PREngineProvider.setExec(() -> settings);
        ThreadContainer.set(injector.getInstance(PRThread.class));
        // Both tables are cleared for every T12 prefix, so IDs start at 1 and drift counts start
        // at 0.
        sql("DELETE FROM pr_data_uniqueid WHERE pyprefix LIKE 'T12%'");
        sql("DELETE FROM pr_log_batchidgeneration WHERE pxprefix LIKE 'T12%'");
    }

    @Test
    void handsOutPrefixedIdsInOrderAndReservesTheNextRange() throws Exception {
        settings.setDynamic("Pega-RULES", "idGenerator/T12-/batchSize", "3");
        IDGenerator generator = injector.getInstance(IDGenerator.class);
        assertEquals("T12-1", generator.getID("T12-", TARGET));
        assertEquals("T12-2", generator.getID("T12-", TARGET));
        assertEquals("T12-3", generator.getID("T12-", TARGET));
        // The first call reserved the range 1 to 3, so IDs 2 and 3 came without a new reservation.
        assertEquals(3, lastReserved("T12-"));
        assertEquals("T12-4", generator.getID("T12-", TARGET));
        // ID 4 exceeded the range, so the next batch of three was reserved, moving the last
        // reserved ID to 3 + 3 = 6.
        assertEquals(6, lastReserved("T12-"));
        assertThrows(IllegalArgumentException.class, () -> generator.getID("", TARGET));
    }

    @Test
    void batchSizeComesFromThePrefixSettingElseTheDefaultElse1000() {
        IDGeneratorSettings idSettings = injector.getInstance(IDGeneratorSettings.class);
        settings.setDynamic("Pega-RULES", "idGenerator/T12P-/batchSize", "7");
        settings.setDynamic("Pega-RULES", "idGenerator/defaultBatchSize", "20");
        // Lookup order: the prefix setting (7), then the default setting (20), then the fixed
        // 1000. Removing each setting in turn moves down one step.
        assertEquals(7, idSettings.getBatchSize("T12P-"));
        settings.setDynamic("Pega-RULES", "idGenerator/T12P-/batchSize", null);
        assertEquals(20, idSettings.getBatchSize("T12P-"));
        settings.setDynamic("Pega-RULES", "idGenerator/defaultBatchSize", null);
        assertEquals(1000, idSettings.getBatchSize("T12P-"));
        settings.setDynamic("Pega-RULES", "idGenerator/T12P-/batchSize", "zero");
        // A non-numeric size is refused, not ignored in favour of the default.
        assertThrows(IllegalArgumentException.class, () -> idSettings.getBatchSize("T12P-"));
        settings.setDynamic("Pega-RULES", "idGenerator/T12P-/batchSize", null);
    }

    @Test
    void driftBetweenServiceFieldAndLastReservedIdIsLoggedOnce() throws Exception {
        // A batch of one makes every call reserve a range, so each call compares the service field
        // with the last reserved ID.
        settings.setDynamic("Pega-RULES", "idGenerator/T12D-/batchSize", "1");
        IDGenerator generator = injector.getInstance(IDGenerator.class);
        assertEquals("T12D-1", generator.getID("T12D-", TARGET));
        // Overwrites the service field with a value that no longer matches the last reserved ID of
        // 1, while IDs still go on from 2.
        sql("UPDATE pr_data_uniqueid SET pxservicefield = encode(convert_to('9', 'UTF8'), 'base64') WHERE pyprefix = 'T12D-'");
        assertEquals("T12D-2", generator.getID("T12D-", TARGET));
        assertEquals("T12D-3", generator.getID("T12D-", TARGET));
        // The drift row is written asynchronously, so the test polls for up to ten seconds. The
        // extra half second after that gives a second row time to appear before the count is
        // checked.
        long until = System.currentTimeMillis() + 10_000;
        while (driftEntries() == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertEquals(1, driftEntries());
        try (Connection connection = data().connect(); PreparedStatement statement = connection.prepareStatement(
                "SELECT pxlastreservedid, pxservicefield, pymessage FROM pr_log_batchidgeneration WHERE pxprefix = 'T12D-'");
             ResultSet rs = statement.executeQuery()) {
            rs.next();
            // The logged row keeps the last reserved ID at detection time and the service field
            // exactly as the UPDATE above stored it.
            assertEquals(1, rs.getLong(1));
            assertEquals("OQ==", rs.getString(2));
            assertEquals("ID drift detected", rs.getString(3));
        }
        // Clearing the prefix sizes keeps them from reaching later tests through the shared
        // settings.
        settings.setDynamic("Pega-RULES", "idGenerator/T12D-/batchSize", null);
        settings.setDynamic("Pega-RULES", "idGenerator/T12-/batchSize", null);
    }

    private JdbcDataProvider data() {
        return (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class);
    }

    private void sql(String aSql) throws Exception {
        try (Connection connection = data().connect()) {
            // Each helper opens its own connection, separate from the engine thread's transaction.
            connection.createStatement().execute(aSql);
        }
    }

    private long lastReserved(String aPrefix) throws Exception {
        try (Connection connection = data().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT pylastreservedid FROM pr_data_uniqueid WHERE pyprefix = ?")) {
            statement.setString(1, aPrefix);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private int driftEntries() throws Exception {
        try (Connection connection = data().connect();
             ResultSet rs = connection.createStatement().executeQuery("SELECT count(*) FROM pr_log_batchidgeneration WHERE pxprefix = 'T12D-'")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
