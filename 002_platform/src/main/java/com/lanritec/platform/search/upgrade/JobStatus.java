package com.lanritec.platform.search.upgrade;

/**
 * The state of a search job as its action computes it.
 */
public enum JobStatus
{
	READY_TO_START, RUNNING, STOPPED, FINISHED, UNKNOWN
}
