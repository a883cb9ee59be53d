/*
 * Sends each Job to the one JobAction registered for it. The constructor indexes the injected
 * actions once, by each action's getJob(). Status, execute and forced execute then look the action
 * up and delegate to it. A job with no action logs an error and throws IndexerException, and two
 * actions for the same job make construction fail with IllegalArgumentException.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.search.upgrade.JobAction;
import com.lanritec.platform.search.upgrade.JobManager;
import com.lanritec.platform.search.upgrade.JobStatus;

import java.util.EnumMap;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * The default implementation of {@link JobManager} for Platform.
 */
public class JobManagerImpl implements JobManager
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" ); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper( JobManagerImpl.class );
	private static final String CANNOT_FIND_ACTION_MESSAGE = "[Indexing][Job] Cannot find action for a given indexing job '%s'.";

	/**
	 * Filled only in the constructor and only read afterwards.
	 */
	private final EnumMap<Job, JobAction> indexingJobActions = new EnumMap<>( Job.class );

	@Inject
	public JobManagerImpl( final Set<JobAction> actions )
	{
		// A null set fails here with NullPointerException. An empty set is accepted, but every
		// later lookup then throws.
		initIndexingJobActionMap( Objects.requireNonNull( actions ) );
	}

	@Override
	public JobStatus getJobStatus( final Job indexingJob )
	{
		return findAction( indexingJob ).computeStatus();
	}

	@Override
	public void execute( final Job indexingJob )
	{
		findAction( indexingJob ).execute();
	}

	@Override
	public void forcedExecute( final Job indexingJob )
	{
		findAction( indexingJob ).forcedExecute();
	}

	private JobAction findAction( final Job indexingJob )
	{
		final JobAction action = indexingJobActions.get( indexingJob );
		if( null == action )
		{
			oLog.error( CANNOT_FIND_ACTION_MESSAGE, indexingJob );
			throw new IndexerException( "The action for job '" + indexingJob + "' does not exist." );
		}
		return action;
	}

	private void initIndexingJobActionMap( final Set<JobAction> actions )
	{
		for( final JobAction indexingJobAction : actions )
		{
			final Job indexingJob = indexingJobAction.getJob();
			// Example: if two injected actions both return Job.UPGRADE, the second one reaches
			// this branch, so neither replaces the other silently.
			if( indexingJobActions.containsKey( indexingJob ) )
			{
				throw new IllegalArgumentException( "Duplicate action for indexing job '" + indexingJob + "'" );
			}
			indexingJobActions.put( indexingJob, indexingJobAction );
		}
	}
}
