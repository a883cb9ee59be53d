/*
 * Keeps listeners by event type and gives each event to the listeners of its type, in subscription
 * order. A failing listener does not stop the rest: every exception is collected and thrown
 * together at the end as one JobSchedulerNotificationException. An event whose type has no
 * listeners is dropped without error.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands job scheduler events to the listeners of their type.
 */
public class EventDispatcher {
    private final Map<JobSchedulerEventType, List<JobSchedulerEventListener>> listeners = new ConcurrentHashMap<>();

    public void subscribe(JobSchedulerEventType aType, JobSchedulerEventListener aListener) {
        // computeIfAbsent creates each type's list only once, even when subscribes run
        // concurrently. The copy-on-write list lets notify iterate while others subscribe. A
        // listener added twice is called twice.
        listeners.computeIfAbsent(aType, type -> new CopyOnWriteArrayList<>()).add(aListener);
    }

    /** Every listener of the type gets the event; their failures come back together. */
    public void notify(JobSchedulerEvent aEvent) throws JobSchedulerNotificationException {
        List<Exception> failures = new ArrayList<>();
        // Only Exception is caught; an Error from a listener escapes at once and skips the
        // remaining listeners.
        for (JobSchedulerEventListener listener : listeners.getOrDefault(aEvent.getType(), List.of())) {
            try {
                listener.handle(aEvent);
            } catch (Exception e) {
                failures.add(e);
            }
        }
        if (!failures.isEmpty()) {
            throw new JobSchedulerNotificationException(failures);
        }
    }
}
