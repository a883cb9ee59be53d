package com.lanritec.platform.search.upgrade;

/**
 * The search jobs that run as job scheduler rules; a job's name is its rule's pyPurpose.
 */
public enum Job
{
	UPGRADE( "pzSearchUpgrade" ); //$NON-NLS-1$

	private final String jobName;

	Job( final String aJobName )
	{
		jobName = aJobName;
	}

	public String getJobName()
	{
		return jobName;
	}
}
