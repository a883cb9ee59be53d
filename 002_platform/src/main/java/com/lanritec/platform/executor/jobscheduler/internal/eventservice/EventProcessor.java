/*
 * Turns one pulse event into one call on the job scheduler lifecycle manager: the event type picks
 * the call and the event's purpose names the job it acts on. Revalidate alone ignores the purpose
 * and re-registers every job scheduler. The class keeps no state besides the injected manager, so
 * events are handled independently, in whatever order they arrive.
 */
package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;

import javax.inject.Inject;

/**
 * Carries out the job scheduler's pulse events on this node: their type names what to do with the
 * job of their purpose.
 */
public class EventProcessor {
    /**
     * The switch in process matches these strings exactly and is case-sensitive, so senders must
     * use them verbatim.
     */
    public static final String REGISTER = "Register";
    public static final String RUN_NOW = "RunNow";
    public static final String START = "Start";
    public static final String STOP = "Stop";
    public static final String CANCEL = "Cancel";
    public static final String REVALIDATE = "Revalidate";

    private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");
    private final JobSchedulerLifeCycleManager manager;

    @Inject
    public EventProcessor(JobSchedulerLifeCycleManager aManager) {
        manager = aManager;
    }

    public void process(PulseEvent aEvent) {
        String purpose = aEvent.getPurpose();
        // A null event type makes the string switch throw NullPointerException. An unrecognised
        // type is only logged as a warning, and the caller gets no error.
        switch (aEvent.getEventType()) {
            case REGISTER:
                manager.registerJobScheduler(purpose);
                break;
            case RUN_NOW:
                manager.scheduleAdhocJob(purpose);
                break;
            case START:
                manager.startJob(purpose);
                break;
            case STOP:
                manager.stopJob(purpose);
                break;
            case CANCEL:
                manager.cancelJobScheduler(purpose);
                break;
            case REVALIDATE:
                manager.validateAndReRegisterAllJobSchedulers();
                break;
            default:
                oLog.warn("Unknown job scheduler event %s", aEvent);
        }
    }
}
