/*
 * Reads and changes job scheduler rule instances and their override records, looking each one up
 * as a clipboard page by class and purpose keys. isEnabled reads the scheduler page first and
 * reads the override page only when the scheduler is not enabled. enableJobScheduler and
 * disableJobScheduler set pyIsEnabled and save the page. deleteJobSchedulerOverride removes the
 * override page if one exists. Every database call gets a fresh thread facade from the supplier,
 * and database errors are rethrown as DatabaseIndexingException.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.JobSchedulerFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.FacadeToolset;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * The default implementation of {@link JobSchedulerFacade} for Platform.
 */
public class JobSchedulerFacadeImpl implements JobSchedulerFacade
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" ); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper( JobSchedulerFacadeImpl.class );
	/**
	 * Caller labels passed, together with the expected page class, to
	 * FacadeToolset.checkPageInstance before a save or a delete.
	 */
	private static final String WRITE_CALLER = JobSchedulerFacade.class.getSimpleName() + ".writeJobSchedulerPage";
	private static final String DELETE_CALLER = JobSchedulerFacade.class.getSimpleName() + ".deleteJobScheduleOverridePage";

	/**
	 * Called once per database operation rather than once per instance, so each open, save or
	 * delete works through the facade the supplier returns at that moment.
	 */
	private final Supplier<PRThreadFacade> threadSupplier;

	@Inject
	public JobSchedulerFacadeImpl()
	{
		// ThreadContainer.get() sits inside the lambda, so it is evaluated on each database call,
		// not when this object is constructed.
		this( () -> new PRThreadFacadeImpl( ThreadContainer.get() ) );
	}

	/**
	 * Hidden constructor responsible for injecting job scheduler page suppliers. Used only for testing.
	 * @param threadSupplier A provider of PRThread instances
	 */
	@VisibleForTesting
	JobSchedulerFacadeImpl( Supplier<PRThreadFacade> threadSupplier )
	{
		this.threadSupplier = threadSupplier;
	}

	@Override
	public boolean isEnabled( final String jobID )
	{
		// The supplier throws instead of returning a value, so a missing scheduler page ends the
		// check with IndexerException before the override page is looked up.
		final Supplier<Boolean> throwException = () -> {
			throw new IndexerException( "Unable to find '" + jobID + "' job scheduler. Checking its status is impossible." );
		};
		// || short-circuits: an enabled scheduler returns true without reading the override. A
		// disabled one falls back to the override page, and a missing override counts as false.
		// Example: scheduler "false" and override "true" gives true.
		return getStatusOrElse( prepareJobSchedulerKeys( jobID ), throwException ) || getStatusOrElse( prepareJobSchedulerOverrideKeys( jobID ), () -> false );
	}

	@Override
	public void enableJobScheduler( final String jobID )
	{
		final ClipboardPage jobSchedulerPage = fetchJobSchedulerPage( prepareJobSchedulerKeys( jobID ) );
		if( null == jobSchedulerPage )
		{
			throw new IndexerException( "Unable to find '" + jobID + "' job scheduler. Enabling is impossible." );
		}
		// Stored as the string "true", which is the exact value getStatusOrElse compares against.
		jobSchedulerPage.putString( "pyIsEnabled", "true" );
		writeJobSchedulerPage( jobSchedulerPage );
	}

	@Override
	public void disableJobScheduler( final String jobID )
	{
		final ClipboardPage jobSchedulerPage = fetchJobSchedulerPage( prepareJobSchedulerKeys( jobID ) );
		if( null == jobSchedulerPage )
		{
			throw new IndexerException( "Unable to find '" + jobID + "' job scheduler. Disabling is impossible." );
		}
		jobSchedulerPage.putString( "pyIsEnabled", "false" );
		writeJobSchedulerPage( jobSchedulerPage );
	}

	@Override
	public void deleteJobSchedulerOverride( final String jobID )
	{
		// Override pages are keyed by pxPurpose, not pyPurpose. See
		// prepareJobSchedulerOverrideKeys.
		final ClipboardPage jobOverridePage = fetchJobSchedulerPage( prepareJobSchedulerOverrideKeys( jobID ) );
		if( null != jobOverridePage )
		{
			try
			{
				deleteJobScheduleOverridePage( jobOverridePage );
			}
			catch( final DatabaseException exception )
			{
				throw new DatabaseIndexingException( "Unable to delete System-JobScheduler-Override instance with name '" + jobID + "' due to a database error.", exception );
			}
		}
		else if( oLog.isWarnEnabled() )
		{
			oLog.warn( "Override job scheduler for '%s' does not exist. Deletion is not necessary.", jobID );
		}
	}

	private ClipboardPage fetchJobSchedulerPage( final StringMap jobSchedulerKeys )
	{
		try
		{
			// Returns null when no instance matches. Callers test for null instead of catching an
			// exception.
			return threadSupplier.get().openByKeys( jobSchedulerKeys );
		}
		catch( final DatabaseException exception )
		{
			throw new DatabaseIndexingException( //
					"Unable to find " + getClassName( jobSchedulerKeys ) + " instance with name '" + getJobName( jobSchedulerKeys ) + "' due to a database error.", //
					exception //
			);
		}
	}

	private void writeJobSchedulerPage( final ClipboardPage jobScheduler )
	{
		try
		{
			// Checks that the page is of class Rule-Async-JobScheduler before it is saved.
			FacadeToolset.checkPageInstance( jobScheduler, "Rule-Async-JobScheduler", WRITE_CALLER );
			threadSupplier.get().savePage( jobScheduler );
		}
		catch( final DatabaseException exception )
		{
			// The purpose is read from the page itself, so the error message names the job that
			// failed to save.
			final String purpose = jobScheduler.getString( "pyPurpose" );
			throw new DatabaseIndexingException( "Unable to write Rule-Async-JobScheduler instance with name '" + purpose + "' due to a database error.",
					exception );
		}
	}

	private void deleteJobScheduleOverridePage( final ClipboardPage overridePage ) throws DatabaseException
	{
		FacadeToolset.checkPageInstance( overridePage, "System-JobScheduler-Override", DELETE_CALLER );
		threadSupplier.get().deletePage( overridePage );
	}

	/**
	 * Any pyIsEnabled value other than exactly "true", including null or "TRUE", reads as
	 * disabled. elseAction decides what a missing page means: a thrown exception or a default
	 * value.
	 */
	private boolean getStatusOrElse( final StringMap key, final Supplier<Boolean> elseAction )
	{
		final ClipboardPage page = fetchJobSchedulerPage( key );
		if( null == page )
		{
			if( oLog.isWarnEnabled() )
			{
				oLog.warn( "Cannot find the instance '%s' of %s.", getJobName( key ), getClassName( key ) );
			}
			return elseAction.get();
		}
		return "true".equals( page.getString( "pyIsEnabled" ) );
	}

	private StringMap prepareJobSchedulerKeys( final String jobSchedulerId )
	{
		final StringMap keys = new HashStringMap();
		keys.put( "pxObjClass", "Rule-Async-JobScheduler" );
		keys.put( "pyPurpose", jobSchedulerId );
		return keys;
	}

	private StringMap prepareJobSchedulerOverrideKeys( final String jobSchedulerId )
	{
		final StringMap keys = new HashStringMap();
		keys.put( "pxObjClass", "System-JobScheduler-Override" );
		// This key name differs from the scheduler key name. getJobName depends on that difference
		// to tell which kind of map it was given.
		keys.put( "pxPurpose", jobSchedulerId );
		return keys;
	}

	private String getJobName( final StringMap jobSchedulerKeys )
	{
		// Override key maps have no pyPurpose, so for them the name comes from pxPurpose.
		if( jobSchedulerKeys.containsKey( "pyPurpose" ) )
		{
			return jobSchedulerKeys.getString( "pyPurpose" );
		}
		else
		{
			return jobSchedulerKeys.getString( "pxPurpose" );
		}
	}

	private String getClassName( final StringMap jobSchedulerKeys )
	{
		return jobSchedulerKeys.getString( "pxObjClass" );
	}
}
