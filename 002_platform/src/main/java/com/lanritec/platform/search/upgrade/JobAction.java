package com.lanritec.platform.search.upgrade;

/**
 * The work of one job: a regular run checks whether it is due, a forced run always works.
 */
public interface JobAction
{
	JobStatus computeStatus();

	void execute();

	void forcedExecute();

	Job getJob();
}
