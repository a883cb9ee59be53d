/*
 * Checks that health notifications reach their subscribed listeners and that a listener's check
 * result shows up in the aggregated health status. Each test takes the notification service and
 * the status aggregator from one injector. It subscribes listeners for a single event type,
 * publishes one event, then reads both the listeners' received lists and the status JSON.
 * Listeners are removed in a finally block, so a failed assertion does not leave them subscribed.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthNotifications;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatus;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotification;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotificationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HLTH-2: health notifications and their listeners, as the injector gives them. */
class HealthNotificationsImplTest {
    private HealthNotifications notifications;
    private HealthStatusAggregator aggregator;

    /**
     * An event type with no members of its own; every listener below subscribes to it, so one
     * publish reaches all of them.
     */
    static final class DiskNotification extends HealthNotification {
    }

    /** Disk is full: its check fails. */
    static final class DiskListener extends HealthNotificationListener<DiskNotification> {
        /**
         * A copy-on-write list accepts adds and reads from different threads without external
         * locking; the tests only read it after publish returns.
         */
        final List<DiskNotification> received = new CopyOnWriteArrayList<>();

        @Override
        public HealthCheckResponse.Status executeOnEvent(DiskNotification aEvent) {
            received.add(aEvent);
            // Returning FAILURE is what makes the aggregated state UNHEALTHY in the first test.
            return HealthCheckResponse.Status.FAILURE;
        }

        @Override
        public String getTestName() {
            // The status JSON lists this name with an N_ prefix, as the first test asserts with
            // "N_Disk".
            return "Disk";
        }
    }

    /** Its check passes. */
    static final class AuditListener extends HealthNotificationListener<DiskNotification> {
        final List<DiskNotification> received = new CopyOnWriteArrayList<>();

        @Override
        public HealthCheckResponse.Status executeOnEvent(DiskNotification aEvent) {
            received.add(aEvent);
            // A passing check; the second test expects no N_Audit entry, so a success adds nothing
            // to the status JSON.
            return HealthCheckResponse.Status.SUCCESS;
        }

        @Override
        public String getTestName() {
            return "Audit";
        }
    }

    /** Its check throws. */
    static final class NetworkListener extends HealthNotificationListener<DiskNotification> {
        @Override
        public HealthCheckResponse.Status executeOnEvent(DiskNotification aEvent) {
            // Throws instead of returning a status, so the second test can check that publish
            // still reaches the other listeners.
            throw new IllegalStateException("network gone");
        }

        @Override
        public String getTestName() {
            return "Network";
        }
    }

    @BeforeEach
    void build() {
        // Both services come from the same injector, so the status read after publish reflects
        // what these listeners returned.
        Injector injector = Guice.createInjector(new PlatformModule());
        notifications = injector.getInstance(HealthNotifications.class);
        aggregator = injector.getInstance(HealthStatusAggregator.class);
    }

    @Test
    void aListenerIsToldAndItsFailureIsRecorded() {
        DiskListener disk = new DiskListener();
        AuditListener audit = new AuditListener();
        // subscribe returns true when the listener is added.
        assertTrue(notifications.subscribe(DiskNotification.class, disk));
        // A listener told after it, whose check passes, leaves the failure to be recorded.
        notifications.subscribe(DiskNotification.class, audit);
        try {
            DiskNotification event = new DiskNotification();
            notifications.publish(event);
            // Equality with List.of(event) means the same event instance arrived exactly once.
            assertEquals(List.of(event), disk.received);
            HealthStatus status = aggregator.getHealthStatus();
            assertEquals(HealthStatus.State.UNHEALTHY, status.getState());
            // The JSON is passed as the failure message, so a failing run prints it.
            assertTrue(status.getStatusJSON().contains("\"test_name\":\"N_Disk\""), status.getStatusJSON());
        } finally {
            notifications.unsubscribe(DiskNotification.class, disk);
            notifications.unsubscribe(DiskNotification.class, audit);
        }
        // Both listeners have been unsubscribed, so this event must not reach disk and its count
        // stays at 1.
        notifications.publish(new DiskNotification());
        assertEquals(1, disk.received.size());
    }

    @Test
    void aListenerThatThrowsDoesNotStopTheOthers() {
        AuditListener audit = new AuditListener();
        NetworkListener network = new NetworkListener();
        notifications.subscribe(DiskNotification.class, audit);
        notifications.subscribe(DiskNotification.class, network);
        try {
            // Audit is subscribed first and network second; audit's count of 1 shows it was told
            // despite the throw.
            notifications.publish(new DiskNotification());
            assertEquals(1, audit.received.size());
            String json = aggregator.getHealthStatus().getStatusJSON();
            // Audit passed and network threw, so no entry for audit is expected.
            assertFalse(json.contains("N_Audit"), json);
        } finally {
            notifications.unsubscribe(DiskNotification.class, audit);
            notifications.unsubscribe(DiskNotification.class, network);
        }
    }
}
