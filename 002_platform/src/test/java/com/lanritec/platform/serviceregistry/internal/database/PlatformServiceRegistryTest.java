/*
 * Exercises the service registry and its database persistence and key-value store as
 * PlatformModule wires them. Each test gets a fresh injector and emptied registry and key-value
 * tables. Afterwards the heartbeat-failure property is cleared and the registry is shut down. The
 * tests cover registration, lookup and removal, heartbeats refreshing a row or recreating a
 * deleted one, safe mode after failed heartbeats, cleanup of ephemeral entries of timed-out
 * sessions, versioned compare-and-put, and adjusting a clock to database time.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.util.PRDateTimeUtils;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.database.persistence.DatabaseTimeProvider;
import com.lanritec.platform.serviceregistry.internal.database.tasks.EphemeralEntryCleaner;
import com.lanritec.platform.serviceregistry.internal.database.tasks.Heartbeat;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TaskExecutor;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TopologyChangedDetector;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.session.SafeModeListener;
import com.lanritec.platform.serviceregistry.session.Session;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** REG-1..REG-4: the service registry as the node wires it, on PostgreSQL. */
class PlatformServiceRegistryTest {
    private Injector injector;
    private ServiceRegistry registry;
    private RegistryPersistence registryPersistence;
    private KeyValueStorePersistence store;

    @BeforeEach
    void emptyTables() throws Exception {
        injector = Guice.createInjector(new PlatformModule());
        registry = injector.getInstance(ServiceRegistry.class);
        registryPersistence = injector.getInstance(RegistryPersistence.class);
        store = injector.getInstance(KeyValueStorePersistence.class);
        // Both tables are emptied so counts such as getServices().size() == 1 and store.entries()
        // == 1 only see this test's rows.
        registryPersistence.truncate();
        store.truncate();
    }

    @AfterEach
    void shutdown() throws RegistryException {
        // Cleared here as well, in case the safe-mode test fails before clearing the property
        // itself.
        System.clearProperty("service-registry.heartbeat.fail");
        registry.shutdown();
    }

    /**
     * Fixed values for every field, so lookups can check each one. Only the name and the timeout
     * vary.
     */
    private static ServiceDefinition service(String aName, long aTimeoutSeconds) {
        return ServiceDefinition.builder(aName).address("127.0.0.1").port(8080).nodeId("node-1").version("1.0")
                .state(() -> "running").meta("process", "1@node-1").tag("web").timeout(aTimeoutSeconds).build();
    }

    /**
     * Reads the stored last-seen value straight from the table, bypassing the registry. It returns
     * -1 when no row exists for the session.
     */
    private long lastSeen(String aSessionId) throws Exception {
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             PreparedStatement statement = connection.prepareStatement("SELECT pylastseendatetime FROM pr_sys_registry_services WHERE pysessionid = ?")) {
            statement.setString(1, aSessionId);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Test
    void registersLooksUpAndUnregisters() throws Exception {
        // The returned session's id is the one stored on the registered definition.
        Session session = registry.register(service("svc-a", 30));

        ServiceDefinition live = registry.getServicesByName("svc-a").get(0);
        assertEquals(session.getId(), live.getSessionId());
        assertEquals("running", live.getState().get());
        assertEquals(Integer.valueOf(8080), live.getPort().get());
        assertEquals("1@node-1", live.getMeta().get("process"));
        assertEquals(1, registry.getServices().size());
        assertEquals(session, registry.getSessionByName("svc-a").get());
        // Registering the same name a second time throws instead of replacing the entry.
        assertThrows(RegistryException.ServiceAlreadyExistsException.class, () -> registry.register(service("svc-a", 30)));

        registry.unregister(session);
        assertTrue(registry.getServicesByName("svc-a").isEmpty());
        assertFalse(registry.getSessionByName("svc-a").isPresent());
    }

    @Test
    void heartbeatTouchesAndReRegistersTheRow() throws Exception {
        Session session = registry.register(service("svc-b", 30));
        long registered = lastSeen(session.getId());
        // The short pause lets the next stored last-seen value be strictly greater than the one
        // written at registration.
        Thread.sleep(20);

        // Running the TaskExecutor advances last-seen, which shows that it runs a heartbeat.
        injector.getInstance(TaskExecutor.class).execute();
        assertTrue(lastSeen(session.getId()) > registered);

        // Deletes the row behind the registry's back. The next heartbeat then recreates it under
        // the same session id.
        registryPersistence.delete(session.getId());
        assertEquals(-1, lastSeen(session.getId()));
        injector.getInstance(Heartbeat.class).execute();
        assertTrue(lastSeen(session.getId()) > 0);
        assertEquals(session.getId(), registry.getServicesByName("svc-b").get(0).getSessionId());
    }

    @Test
    void entersSafeModeAfterThreeFailedHeartbeats() throws Exception {
        Session session = registry.register(service("svc-c", 30));
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch exited = new CountDownLatch(1);
        // Listener callbacks run on this executor, so the test waits on latches instead of
        // checking right after each execute.
        ExecutorService listenerExecutor = Executors.newSingleThreadExecutor();
        session.addListener(new SafeModeListener() {
            @Override
            public void onSafeMode() {
                entered.countDown();
            }

            @Override
            public void onSafeModeExit() {
                exited.countDown();
            }
        }, listenerExecutor);
        Heartbeat heartbeat = injector.getInstance(Heartbeat.class);

        // While this property is "true", heartbeats fail.
        System.setProperty("service-registry.heartbeat.fail", "true");
        heartbeat.execute();
        heartbeat.execute();
        // Two failed heartbeats have not yet triggered safe mode.
        assertEquals(1, entered.getCount());
        heartbeat.execute();
        // The third failure triggers onSafeMode.
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        heartbeat.execute();
        // A fourth failed heartbeat leaves the health check reporting unhealthy.
        assertFalse(registry.getHealthCheck().isHealthy());

        System.clearProperty("service-registry.heartbeat.fail");
        // One successful heartbeat exits safe mode and restores health.
        heartbeat.execute();
        assertTrue(exited.await(5, TimeUnit.SECONDS));
        assertTrue(registry.getHealthCheck().isHealthy());
        listenerExecutor.shutdown();
    }

    @Test
    void clearsEphemeralEntriesOfTimedOutSessions() throws Exception {
        // Inserting through the persistence returns the new session id. With a timeout of 1, this
        // session lapses unless it sends a heartbeat.
        String lost = registryPersistence.insert(service("svc-d", 1));
        // The ephemeral entry belongs to the lapsing session. The persistent entry belongs to no
        // session.
        store.putEphemeral(lost, "/locks/a", "held");
        store.putPersistent("/config/b", "kept");
        TopologyChangedDetector detector = injector.getInstance(TopologyChangedDetector.class);
        EphemeralEntryCleaner cleaner = injector.getInstance(EphemeralEntryCleaner.class);
        detector.refreshTopology(Collections.emptySet());
        // Before the timeout, the ephemeral entry can still be read.
        assertEquals("held", store.get("/locks/a").get().getValue());

        Thread.sleep(1_200);
        // After waiting 1.2 s, longer than the 1-second timeout, get no longer returns the entry
        // even though the cleaner has not run yet.
        assertFalse(store.get("/locks/a").isPresent());
        detector.refreshTopology(Collections.emptySet());
        // After the topology refresh, shouldExecute returns false twice and true on the third
        // call.
        assertFalse(cleaner.shouldExecute());
        assertFalse(cleaner.shouldExecute());
        assertTrue(cleaner.shouldExecute());
        cleaner.execute();

        // Once the cleaner runs, only the persistent entry is left.
        assertEquals(1, store.entries());
        assertEquals("kept", store.getAll().get(0).getValue());
    }

    @Test
    void putsAndComparesVersions() throws Exception {
        // Each put raises the version, so two puts give version 2.
        store.putPersistent("/config/a", "1");
        store.putPersistent("/config/a", "2");
        assertEquals(2, store.get("/config/a").get().getVersion());

        // Expected version 1 is stale, so the put fails and returns the current value "2".
        PutResult stale = store.compareAndPutPersistent("/config/a", 1, "3");
        assertFalse(stale.isSuccess());
        assertEquals("2", stale.getValue().get().getValue());
        assertFalse(store.compareAndPutPersistent("/config/a", 0, "3").isSuccess());
        PutResult current = store.compareAndPutPersistent("/config/a", 2, "3");
        assertTrue(current.isSuccess());
        assertEquals(3, store.get("/config/a").get().getVersion());
        assertTrue(store.compareAndPutPersistent("/config/b/c", 0, "new").isSuccess());
        // /config/a and /config/b/c both lie under /config, so getAll finds 2 entries.
        assertEquals(2, store.getAll("/config").size());

        Session session = registry.register(service("svc-e", 30));
        // A put through the session's store records the session id. Unregistering the session
        // removes that entry.
        session.getKeyValueStore().put("/config/mine", "x");
        assertEquals(session.getId(), store.get("/config/mine").get().getSessionId());
        registry.unregister(session);
        assertFalse(store.get("/config/mine").isPresent());

        // Removing a path takes its entries and those below it, not a sibling's whose name starts the same.
        store.putPersistent("/configs/d", "4");
        store.removerAll("/config");
        assertFalse(store.get("/config/a").isPresent());
        assertFalse(store.get("/config/b/c").isPresent());
        assertTrue(store.get("/configs/d").isPresent());
    }

    @Test
    void adjustsTheClockToDatabaseTime() throws Exception {
        // The tables were just emptied, and with no row present the provider returns the fixed
        // epoch clock's instant.
        Clock epoch = Clock.fixed(Instant.EPOCH, Clock.systemUTC().getZone());
        DatabaseTimeProvider time = new DatabaseTimeProvider(injector.getInstance(PRDataProviderForModules.class), new PRDateTimeUtils(), epoch);
        assertEquals(Instant.EPOCH, time.get());

        registryPersistence.insert(service("svc-f", 30));
        AdjustingClock clock = new AdjustingClock(Clock.offset(Clock.systemUTC(), Duration.ofHours(1)));
        // Worked example: the clock starts 3,600,000 ms ahead. Adjusting it to the database time,
        // read once a row exists, brings it to within 2,000 ms of system time.
        clock.adjustTo(time.get());
        assertTrue(Math.abs(clock.millis() - System.currentTimeMillis()) < 2_000);
    }
}
