package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.google.inject.Inject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.internal.config.ModeConfig;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Listener to all pulse messages published by the pulse service
 */
public class JobSchedulerPulseListener implements PulseListener {
    private static final String VERSION = "$Id$";

    private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");

    private final EventProcessor processor;
    private final boolean isAsyncExecutorServiceEnabled;

    @Nonnull
    private final ModeConfig envConfiguration;

    /**
     * Initialize a JobSchedulerPulseListener pulse listener for the async executor instance.
     *
     * @param processor {@link EventProcessor} will process all core lifecycle events
	 * @param envConfiguration environment and state property configuration
     */
    @Inject
    public JobSchedulerPulseListener(EventProcessor processor, ModeConfig envConfiguration) {
        // Fails fast on a null processor. A null envConfiguration fails on the next line.
        this.processor = Objects.requireNonNull(processor);
        // Read once at construction, so later changes to the mode configuration are not seen by
        // this listener.
        isAsyncExecutorServiceEnabled = envConfiguration.isAsyncExecutorEnabled();
        this.envConfiguration = envConfiguration;
    }

    @Override
    public void processPulseEvent(PulseEvent event) {
        if (!isAsyncExecutorServiceEnabled) {
            // Logged at debug for every skipped event, so it can be frequent.
            oLog.debug("Job Scheduler pulse processing is being skipped due to: %s", envConfiguration.getDisableReason());
            return;
        }
        if (null == event.getEventType() || null == event.getPurpose()) {
            // events without type or purpose are ignored
            return;
        }

        processor.process(event);
    }
}
