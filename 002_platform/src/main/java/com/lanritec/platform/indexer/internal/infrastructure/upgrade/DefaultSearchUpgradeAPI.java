/*
 * Exposes the search upgrade operations by passing them on to JobManager for running and status,
 * and to JobInfrastructure for switching the job scheduler. Automatic runs go through execute,
 * which can skip work depending on installation state, while manual runs use forcedExecute.
 * enableUpgrade activates the scheduler only when the upgrade job reports READY_TO_START, and
 * returns whether it did so.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.search.upgrade.JobInfrastructure;
import com.lanritec.platform.search.upgrade.JobManager;
import com.lanritec.platform.search.upgrade.JobStatus;

import javax.inject.Inject;

/**
 * The default implementation of {@link SearchUpgradeAPI} for Platform.
 * <b>Important!</b> All public methods must be declared under a corresponding interface.
 * This is the responsibility of this class to manage automatic upgrades.
 */
public class DefaultSearchUpgradeAPI implements SearchUpgradeAPI
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" ); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper( DefaultSearchUpgradeAPI.class );

	private final JobManager jobManager;
	private final JobInfrastructure jobInfrastructure;

	@Inject
	public DefaultSearchUpgradeAPI( final JobManager jobManager, final JobInfrastructure jobInfrastructure )
	{
		this.jobManager = jobManager;
		this.jobInfrastructure = jobInfrastructure;
	}

	@Override
	public void runAutomaticUpgrade()
	{
		jobManager.execute( Job.UPGRADE );
	}

	@Override
	public void runManualUpgrade()
	{
		jobManager.forcedExecute( Job.UPGRADE );
	}

	@Override
	public boolean enableUpgrade()
	{
		final JobStatus status = jobManager.getJobStatus( Job.UPGRADE );
		// Any other status, such as RUNNING or FINISHED, leaves the scheduler untouched and
		// returns false. The status is logged either way.
		if( JobStatus.READY_TO_START == status )
		{
			oLog.infoForced( "[Indexer][Upgrade] Starting upgrade job." );
			jobInfrastructure.activate( Job.UPGRADE );
			return true;
		}
		oLog.infoForced( "[Indexer][Upgrade] The upgrade job is not started. The job status is '%s'.", status );
		return false;
	}

	@Override
	public void disableUpgrade()
	{
		jobInfrastructure.deactivate( Job.UPGRADE );
	}
}
