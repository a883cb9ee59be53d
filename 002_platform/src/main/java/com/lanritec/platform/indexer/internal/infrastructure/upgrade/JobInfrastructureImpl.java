/*
 * Connects upgrade jobs to job scheduler rules by job name, through JobSchedulerFacade. Activation
 * enables the scheduler. Deactivation disables it and then deletes any override for it.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.JobSchedulerFacade;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.search.upgrade.JobInfrastructure;

import javax.inject.Inject;

/**
 * The default implementation of {@link JobInfrastructure} for Platform.
 */
public class JobInfrastructureImpl implements JobInfrastructure
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" ); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper( JobInfrastructureImpl.class );

	private final JobSchedulerFacade jobFacade;

	@Inject
	public JobInfrastructureImpl(final JobSchedulerFacade jobFacade)
	{
		this.jobFacade = jobFacade;
	}

	@Override
	public boolean isActive( final Job job )
	{
		return jobFacade.isEnabled( job.getJobName() );
	}

	@Override
	public void activate( final Job job )
	{
		jobFacade.enableJobScheduler( job.getJobName() );
		oLog.infoForced( "[Indexer][Upgrade] Job '%s' activated.", job );
	}

	@Override
	public void deactivate( final Job job )
	{
		jobFacade.disableJobScheduler( job.getJobName() );
		// Deleting the override matters because isEnabled falls back to the override once the
		// scheduler is disabled. An override left in place with "true" would still report the job
		// active.
		jobFacade.deleteJobSchedulerOverride( job.getJobName() );
		oLog.infoForced( "[Indexer][Upgrade] Job '%s' deactivated.", job );
	}
}
