/*
 * Takes only a message and keeps no cause, and any handler of AsyncProcessorConfigException also
 * catches it.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;

/**
 * A job scheduler rule's configuration cannot be read.
 */
public class JobSchedulerConfigException extends AsyncProcessorConfigException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is passed up unchanged, and no cause can be attached.
     */
    public JobSchedulerConfigException(String aMessage) {
        super(aMessage);
    }
}
