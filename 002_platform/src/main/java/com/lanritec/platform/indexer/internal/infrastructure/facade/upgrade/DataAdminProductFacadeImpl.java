/*
 * Reads, builds and saves the product record on whatever thread the supplier gives at each call.
 * The fetch returns the page stored through DataAdminProductDAO. When no page is stored, it builds
 * an unsaved Data-Admin-Product page for the running build. writePage saves and commits a page,
 * and the upgrade check asks the job scheduler's eligibility service.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade.upgrade;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.util.BuildInfo;
import com.lanritec.platform.executor.jobscheduler.internal.RegistrationEligibilityService;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.DataAdminProductFacade;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * The product record of the running version through {@link DataAdminProductDAO} (a new record of that
 * version when none is stored); the cluster is upgrading while its jobs are disabled for an upgrade.
 */
public class DataAdminProductFacadeImpl implements DataAdminProductFacade
{
	private final Supplier<PRThread> threadSupplier;
	private final RegistrationEligibilityService registrationEligibilityService;

	@Inject
	public DataAdminProductFacadeImpl( final Supplier<PRThread> aThreadSupplier, final RegistrationEligibilityService aRegistrationEligibilityService )
	{
		threadSupplier = aThreadSupplier;
		registrationEligibilityService = aRegistrationEligibilityService;
	}

	@Override
	public ClipboardPage fetchCurrentDataAdminProductInstance()
	{
		// The thread is taken per call, so the page belongs to the caller's thread.
		final PRThread thread = threadSupplier.get();
		final ClipboardPage page = DataAdminProductDAO.get().getProductPage( thread );
		if( null != page )
		{
			return page;
		}
		// The new page is not stored here; it persists only if the caller passes it to writePage.
		final ClipboardPage created = thread.createPage( "Data-Admin-Product", "" ); //$NON-NLS-1$
		created.putString( "pxProductName", "PegaRULES Process Commander" ); //$NON-NLS-1$ //$NON-NLS-2$
		final String label = BuildInfo.getLabel();
		// The label is appended after a space only when it holds non-blank text. A display version
		// V with label L gives "V L", and a blank label leaves just V.
		created.putString( "pxProductVersion", BuildInfo.getDisplayVersion() + (label.trim().length() > 0 ? " " + label : "") ); //$NON-NLS-1$
		return created;
	}

	@Override
	public void writePage( final ClipboardPage aPage )
	{
		final PRThread thread = threadSupplier.get();
		thread.getDatabase().save( aPage, false, true, true );
		// The commit follows the save at once, so the record is committed on the thread's database
		// before the method returns.
		thread.getDatabase().commit();
	}

	@Override
	public boolean isClusterUpgrading()
	{
		// Upgrading is true exactly when all jobs except startup jobs are disabled.
		return registrationEligibilityService.areJobsDisabledExceptStartUpJobs();
	}
}
