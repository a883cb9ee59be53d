/*
 * Looks up a job's override record and reports whether it enables the job. It opens the
 * System-JobScheduler-Override instance keyed by pxPurpose on the injected thread's database and
 * turns that record's pyIsEnabled into a JobState.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.Optional;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.executor.jobscheduler.JobState;

import javax.inject.Inject;

/**
 * A job's override instance (System-JobScheduler-Override, keyed by pxPurpose): its pyIsEnabled
 * overrides the rule's.
 */
public class JobSchedulerOverrideInstanceService {
    private final PRThread thread;

    @Inject
    public JobSchedulerOverrideInstanceService(PRThread aThread) {
        thread = aThread;
    }

    public Optional<JobState> findOverrideInstance(String aJobName) throws DatabaseException {
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "System-JobScheduler-Override");
        keys.putString("pxPurpose", aJobName);
        // A null page means no override exists for this purpose. That case gives absent, not a
        // default state.
        ClipboardPage override = thread.getDatabase().open(keys, false);
        if (override == null) {
            return Optional.absent();
        }
        // Only the exact, case-sensitive string "true" enables the job; "TRUE", an empty value or
        // any other text gives a disabled state.
        boolean enabled = "true".equals(override.getString("pyIsEnabled"));
        // JobState has a single method, so this lambda captures the value read now. Later changes
        // to the record are not reflected in the returned state.
        return Optional.of(() -> enabled);
    }
}
