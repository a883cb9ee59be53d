package com.lanritec.platform.search.upgrade;

/**
 * Switches the scheduler of a job on and off.
 */
public interface JobInfrastructure
{
	boolean isActive( Job aJob );

	void activate( Job aJob );

	void deactivate( Job aJob );
}
