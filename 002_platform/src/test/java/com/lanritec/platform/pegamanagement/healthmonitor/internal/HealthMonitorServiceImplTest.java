/*
 * Tests the health monitor service. Registered health checks run in rounds with a 300 ms time
 * limit, set by a system property before the injector is built, and the results are reported as
 * JSON keyed by test name. A failing or slow check makes the node unhealthy. A critical error
 * alone yields one failing check. Checks named in a disable setting are skipped, and a second
 * check under a name already taken is refused. Each test builds its own monitor and destroys it
 * afterwards, clearing the thread context and the property.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.management.healthmonitor.HealthCheck;
import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.pegarules.pub.context.PRNode;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatus;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.exception.HealthCheckRegistrationException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HLTH-1: the health monitor as the node starts it, with the checks the node registers and three of the test's. */
class HealthMonitorServiceImplTest {
    private Injector injector;
    private HealthMonitorServiceImpl monitor;

    @BeforeEach
    void build() {
        System.setProperty("env/monitor/health/checkTimeout", "300");
        injector = Guice.createInjector(new PlatformModule());
        ThreadContainer.set(injector.getInstance(PRThread.class));
        monitor = injector.getInstance(HealthMonitorServiceImpl.class);
    }

    @AfterEach
    void stop() {
        // Stops the monitor so its rounds do not outlive the test.
        monitor.destroy();
        ThreadContainer.set(null);
        System.clearProperty("env/monitor/health/checkTimeout");
    }

    private static HealthCheck check(String aName, HealthCheckResponse.Status aStatus, long aMillis) {
        return new HealthCheck() {
            @Override
            public String getName() {
                return aName;
            }

            @Override
            public HealthCheckResponse execute() {
                try {
                    // Sleeping past the 300 ms limit is how the slow check is made to time out.
                    Thread.sleep(aMillis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so a cancelled check still ends and the executor
                    // sees the interruption.
                    Thread.currentThread().interrupt();
                }
                // Only a failing check carries a message, "broken"; a successful one has none.
                return new HealthCheckResponse(aStatus, aName, null, aStatus == HealthCheckResponse.Status.FAILURE ? "broken" : null);
            }
        };
    }

    /** The health JSON's checks by test name. */
    private static Map<String, JSONObject> checks(HealthStatus aStatus) throws Exception {
        JSONObject json = (JSONObject) new JSONParser().parse(aStatus.getStatusJSON());
        Map<String, JSONObject> checks = new HashMap<>();
        for (Object check : (JSONArray) json.get("health")) {
            // Keyed by test_name; a repeated name would keep only the last entry.
            checks.put((String) ((JSONObject) check).get("test_name"), (JSONObject) check);
        }
        return checks;
    }

    @Test
    void aRoundRunsTheRegisteredChecksAndReportsThem() throws Exception {
        monitor.registerHealthCheck(injector.getInstance(ServiceRegistry.class).getHealthCheck());
        monitor.registerHealthCheck(check("Healthy-Check", HealthCheckResponse.Status.SUCCESS, 0));
        monitor.registerHealthCheck(check("Unhealthy-Check", HealthCheckResponse.Status.FAILURE, 0));
        monitor.registerHealthCheck(check("Slow-Check", HealthCheckResponse.Status.SUCCESS, 1_500));
        monitor.initialize();

        HealthMonitorService service = injector.getInstance(HealthMonitorService.class);
        Map<String, JSONObject> checks = Map.of();
        // Rounds run in the background, so the test polls up to 50 times 100 ms until five checks
        // appear: the three test checks, the registry check and the node's HTML stream check.
        for (int i = 0; i < 50 && checks.size() < 5; i++) {
            Thread.sleep(100);
            checks = checks(service.getHealthStatus());
        }
        HealthStatus status = service.getHealthStatus();
        // Any failure, here a broken check and a timed-out one, makes the whole state UNHEALTHY.
        assertEquals(HealthStatus.State.UNHEALTHY, status.getState());
        assertEquals("success", checks.get("HTML-Stream-Check").get("status"));
        assertEquals("success", checks.get("Service-Registry-Check").get("status"));
        assertEquals("success", checks.get("Healthy-Check").get("status"));
        assertNull(checks.get("Healthy-Check").get("message"));
        assertEquals("failure", checks.get("Unhealthy-Check").get("status"));
        assertEquals("broken", checks.get("Unhealthy-Check").get("message"));
        assertEquals("failure", checks.get("Slow-Check").get("status"));
        // The slow check slept 1,500 ms against a 300 ms limit, so it is reported as a failure
        // with a timeout message rather than its own success.
        assertEquals("HealthCheck took longer than 300 ms to execute", checks.get("Slow-Check").get("message"));
        JSONObject json = (JSONObject) new JSONParser().parse(status.getStatusJSON());
        assertEquals(injector.getInstance(PRNode.class).getNodeUniqueID(), json.get("node_id"));
        assertEquals("unhealthy", json.get("state"));
    }

    @Test
    void aCriticalErrorMarksTheNodeUnhealthyForGood() throws Exception {
        // Before any round has run the state is UNKNOWN.
        assertEquals(HealthStatus.State.UNKNOWN, monitor.getHealthStatus().getState());

        monitor.processCriticalError(new OutOfMemoryError("test"));
        HealthStatus status = monitor.getHealthStatus();
        assertEquals(HealthStatus.State.UNHEALTHY, status.getState());
        JSONObject check = checks(status).get("N_CriticalError");
        assertEquals("failure", check.get("status"));
        // No round ran, so the critical-error entry is the only check in the report.
        assertEquals(1, checks(status).size());
    }

    @Test
    void aDisabledCheckIsNotRunAndADuplicateNameIsRefused() throws Exception {
        // Names are given in lower case with spaces after commas, yet they still disable
        // "Unhealthy-Check" and the node's HTML stream check.
        System.setProperty("Pega-Engine/monitor/health/disableChecks", "html-stream-check, unhealthy-check");
        try {
            monitor.registerHealthCheck(check("Unhealthy-Check", HealthCheckResponse.Status.FAILURE, 0));
            monitor.registerHealthCheck(check("Healthy-Check", HealthCheckResponse.Status.SUCCESS, 0));
            // A second registration of an existing name is refused even when the check itself is
            // new.
            assertThrows(HealthCheckRegistrationException.class,
                    () -> monitor.registerHealthCheck(check("Healthy-Check", HealthCheckResponse.Status.SUCCESS, 0)));
            HealthCheckExecutor executor = injector.getInstance(HealthCheckExecutor.class);
            // Runs one round directly and synchronously, so the status can be read at once. Only
            // Healthy-Check runs, which leaves the node HEALTHY.
            executor.executeTasks(List.of("WebUser"));
            HealthStatus status = monitor.getHealthStatus();
            assertEquals(HealthStatus.State.HEALTHY, status.getState());
            assertEquals(Set.of("Healthy-Check"), checks(status).keySet());
        } finally {
            System.clearProperty("Pega-Engine/monitor/health/disableChecks");
        }
    }
}
