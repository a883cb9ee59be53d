package com.lanritec.platform.indexer.infrastructure.facade.upgrade;

/**
 * The enabled state of a job scheduler rule (by its pyPurpose) and of its override.
 */
public interface JobSchedulerFacade
{
	boolean isEnabled( String aJobID );

	void enableJobScheduler( String aJobID );

	void disableJobScheduler( String aJobID );

	void deleteJobSchedulerOverride( String aJobID );
}
