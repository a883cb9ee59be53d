/*
 * Runs the upgrade tasks for Job.UPGRADE and keeps the stored installation type in step with them.
 * computeStatus reports RUNNING while the scheduler is active; otherwise it maps the installation
 * type to a job status. execute waits out a platform upgrade, runs the tasks only on
 * FRESH_START_OR_UPGRADE, and otherwise deactivates the job. forcedExecute runs the tasks without
 * these checks. Both paths are synchronized on this instance and share executeSafely, which marks
 * the upgrade as ongoing, runs the tasks, marks a normal start and always deactivates the job.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationManager;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationType;
import com.lanritec.platform.search.SimpleTrackingIdHolder;
import com.lanritec.platform.search.TrackingIdGenerator;
import com.lanritec.platform.search.TrackingIdHolder;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.search.upgrade.JobAction;
import com.lanritec.platform.search.upgrade.JobInfrastructure;
import com.lanritec.platform.search.upgrade.JobStatus;
import com.lanritec.platform.search.upgrade.UpgradeTask;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * The class works with automatic upgrade job. The main responsibility of this class is running upgrade tasks and
 * managing a state of the job. A regular execution runs the tasks only when the installation status indicates a
 * fresh installation or upgrade; for other statuses the job is deactivated. A forced execution always runs the tasks.
 */
public class UpgradeAction implements JobAction
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" ); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper( UpgradeAction.class );
	/**
	 * A type missing from this map gives UNKNOWN. STOPPED is what a run that threw leaves behind:
	 * the type stays ONGOING_UPGRADE and the scheduler has been deactivated.
	 */
	private static final Map<InstallationType, JobStatus> STATUS_CONVERTER_MAP = ImmutableMap.of( //
			InstallationType.FRESH_START_OR_UPGRADE, JobStatus.READY_TO_START, //
			InstallationType.ONGOING_UPGRADE, JobStatus.STOPPED, //
			InstallationType.NORMAL_START, JobStatus.FINISHED );

	private final JobInfrastructure jobInfrastructure;
	private final InstallationManager installationManager;
	private final Set<UpgradeTask> tasks;
	private final TrackingIdGenerator trackingIdGenerator;

	@Inject
	public UpgradeAction( //
			final JobInfrastructure jobInfrastructure, //
			final InstallationManager installationManager, //
			final Set<UpgradeTask> tasks //
	)
	{
		this.jobInfrastructure = Objects.requireNonNull( jobInfrastructure );
		this.installationManager = installationManager;
		// Task order is whatever order the injected set iterates in when it is copied.
		this.tasks = ImmutableSet.copyOf( tasks );
		this.trackingIdGenerator = new TrackingIdGenerator();
	}

	@Override
	public JobStatus computeStatus()
	{
		try
		{
			// An IndexerException here, for example from a failed scheduler lookup, is reported as
			// UNKNOWN instead of being propagated.
			final boolean isRunning = jobInfrastructure.isActive( getJob() );
			if( isRunning )
			{
				return JobStatus.RUNNING;
			}
		}
		catch( final IndexerException exception )
		{
			oLog.warnForced( "[Indexer][Upgrade] Cannot determine upgrade status. Will retry in the next time.", exception );
			return JobStatus.UNKNOWN;
		}

		final InstallationType installationType = installationManager.findInstallationType();
		// Example: scheduler inactive and stored type NORMAL_START gives FINISHED.
		return STATUS_CONVERTER_MAP.getOrDefault( installationType, JobStatus.UNKNOWN );
	}

	@Override
	public synchronized void execute()
	{
		// Returns without deactivating, so the scheduler stays enabled and a later scheduled run
		// can try again.
		if( installationManager.isPlatformUpgradeInProgress() )
		{
			oLog.infoForced( "[Indexer][Upgrade] Search upgrade is postponed since platform upgrade is in progress. Will retry in the next time." );
			return;
		}
		final String trackingId = this.trackingIdGenerator.nextTrackingId();
		oLog.infoForced( "[Indexer][Upgrade][Track: '%s'] Starting execution of upgrade job.", trackingId );
		final InstallationType installationType = installationManager.findInstallationType();
		// Any other type deactivates the job. After a failed run the stored type stays
		// ONGOING_UPGRADE, so later regular runs skip, and only forcedExecute will rerun the
		// tasks.
		if( InstallationType.FRESH_START_OR_UPGRADE == installationType )
		{
			oLog.infoForced( "[Indexer][Upgrade][Track: '%s'] Detected fresh start or upgrade.", trackingId );
			executeSafely( trackingId );
		}
		else
		{
			jobInfrastructure.deactivate( getJob() );
			oLog.infoForced( "[Indexer][Upgrade][Track: '%s'] Detected '%s' installation type. Skipping execution.", trackingId, installationType );
		}
	}

	@Override
	public synchronized void forcedExecute()
	{
		// No platform upgrade or installation type check is made here.
		final String trackingId = this.trackingIdGenerator.nextTrackingId();
		oLog.infoForced( "[Indexer][Upgrade][Track '%s'] Starting forced execution of upgrade job.", trackingId );
		executeSafely( trackingId );
	}

	@Override
	public Job getJob()
	{
		return Job.UPGRADE;
	}

	private void executeSafely( final String trackingId )
	{
		try
		{
			// ONGOING_UPGRADE is written first, so a task that throws leaves that type in place.
			// NORMAL_START is reached only if no task threw, even when some tasks returned
			// unsuccessful results.
			installationManager.writeInstallationType( InstallationType.ONGOING_UPGRADE );
			runTasks( trackingId );
			installationManager.writeInstallationType( InstallationType.NORMAL_START );
		}
		finally
		{
			// Runs whether the tasks succeeded or threw, so the job is deactivated either way. An
			// exception still propagates after this block.
			jobInfrastructure.deactivate( getJob() );
			oLog.infoForced( "[Indexer][Upgrade][Track: '%s'] Finished execution of all tasks for upgrade job.", trackingId );
		}
	}

	private void runTasks( final String trackingId )
	{
		// Gives each task a sub-id built from the run id. Example: run "abc" gives "abc-1",
		// "abc-2". Tasks that are not ready still use up a number.
		int idIndex = 0;
		for( final UpgradeTask task : tasks )
		{
			final TrackingIdHolder idHolder = new SimpleTrackingIdHolder( trackingId + "-" + (++idIndex) );
			runTaskInVerboseMode( task, idHolder );
		}
	}

	private void runTaskInVerboseMode( final UpgradeTask task, final TrackingIdHolder idHolder )
	{
		// A task that is not ready is skipped with a log entry and does not count as a failure.
		if( !task.isReady() )
		{
			oLog.infoForced( "[Indexer][Upgrade][Track: '%s'] Upgrade task '%s' is not available to start.", idHolder.getTrackingId().orElse( "" ), task.getName() );
			return;
		}
		try
		{
			oLog.infoForced( "[Indexer][Upgrade][Track: '%s'] Upgrade task '%s' started.", idHolder.getTrackingId().orElse( "" ), task.getName() );
			// An unsuccessful result is only logged. It stops neither the remaining tasks nor the
			// later NORMAL_START write.
			final boolean status = task.execute( idHolder ).isSuccessful();
			oLog.infoForced( "[Indexer][Upgrade][Track: '%s'] Upgrade task '%s' finished with status '%b'", idHolder.getTrackingId().orElse( "" ), task.getName(), status );
		}
		catch( final Exception exception )
		{
			oLog.error( "[Indexer][Upgrade][Track: '" + idHolder.getTrackingId().orElse( "" ) + "'] Error in execution of task '" + task.getName() + "'", exception );
			throw new IndexerException( "Error in task execution for the upgrade.", exception ).setTrackingId( idHolder.getTrackingId().orElse( "" ) );
		}
	}
}
