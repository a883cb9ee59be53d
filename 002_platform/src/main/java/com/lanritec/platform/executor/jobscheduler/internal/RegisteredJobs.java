package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Storage of registered jobs
 */
public class RegisteredJobs {
    private static final String VERSION = "$Id$";

	static final String REQUESTED_JOB_IS_MISSING = "Registered job storage is missing requested job configuration \"%s\".\n%s";

	static final String REMOVE_MISSING_JOB = "Registered job storage is missing job configuration \"%s\". Removal has failed.";

	static final String REMOVE_JOB = "Registered job storage removed job configuration \"%s\" = %s.";

	static final String STORE_JOB = "Registered job storage stored job configuration \"%s\" = %s.";

	static final String REPLACE_JOB = "Registered job storage replaced job configuration \"%s\" = %s -> %s.";

	static final String DUMP_STATE = "Registered job storage state:\n%s";

    /**
     * Keys are upper-cased purposes, so lookups ignore case: "myJob" and "MYJOB" share one entry.
     */
    private final ConcurrentMap<String, JobScheduleConfig> registeredJobs = new ConcurrentHashMap<>();

    /**
	 * Finds the configuration element for given purpose.
	 *
	 * @param purpose
	 *            job id
	 * @return job schedule configuration, or null if none is registered
	 */
    public JobScheduleConfig getRegisterJob(String purpose) {
        String key = generateKey(purpose);
        JobScheduleConfig cfg = registeredJobs.get(key);
        if (null == cfg) {
            // Passes this so the warning also lists every registered entry via toString.
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn(REQUESTED_JOB_IS_MISSING, key, this);
        }

		return cfg;
	}


    /**
     * Removes configuration element for given purpose.
     * @param purpose job id
     */
    public void removeRegisterJob(String purpose) {
        String key = generateKey(purpose);
        JobScheduleConfig removed = registeredJobs.remove(key);
        if (null == removed) {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn(REMOVE_MISSING_JOB, key, this);
        } else {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug(REMOVE_JOB ,key, removed);
            // State is dumped only when an entry was actually removed.
            dumpState();
        }
    }

    /**
     * Stores given configuration for given purpose.
     * For existing jobs, the old values will be overwritten.
     * @param purpose job id
     */
    public void store(String purpose, JobScheduleConfig jobScheduleConfig) {
		String key = generateKey(purpose);
		// ConcurrentHashMap rejects null values, so a null configuration throws
		// NullPointerException here and nothing is stored or logged.
		JobScheduleConfig oldValue = this.registeredJobs.put(key, jobScheduleConfig);
        if (null == oldValue) {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug(STORE_JOB, key, jobScheduleConfig);
        } else {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug(REPLACE_JOB, key, oldValue, jobScheduleConfig);
        }
        dumpState();
    }

    /**
     * Utility method to return all resolved job configurations.
     */
    public Map<String, JobScheduleConfig> getAllResolvedJobsInfo() {
        // This is a read-only view, not a copy, so later store and remove calls show through it.
        return Collections.unmodifiableMap(registeredJobs);
    }

    /**
     * @return Return all purposes of registered jobs.
     */
    public Set<String> findAllRegisterJobs() {
		// Live read-only view of the keys, which are the upper-cased purposes, not the purposes as
		// passed in.
		return Collections.unmodifiableSet(registeredJobs.keySet());
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        RegisteredJobs that = (RegisteredJobs) o;
        return Objects.equals(registeredJobs, that.registeredJobs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registeredJobs);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .addValue(registeredJobs)
                .toString();
    }
    
    /**
     * Uses the default locale. A null purpose throws NullPointerException in every public method.
     */
    private String generateKey(String purpose) {
    	return purpose.toUpperCase();
    }

    /**
     * Dump state of the object to log
     */
    private void dumpState() {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace(DUMP_STATE, this);
    }
}
