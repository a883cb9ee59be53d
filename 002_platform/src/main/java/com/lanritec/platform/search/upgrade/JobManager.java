package com.lanritec.platform.search.upgrade;

/**
 * Runs the action registered for a job and answers its status.
 */
public interface JobManager
{
	JobStatus getJobStatus( Job aJob );

	void execute( Job aJob );

	void forcedExecute( Job aJob );
}
