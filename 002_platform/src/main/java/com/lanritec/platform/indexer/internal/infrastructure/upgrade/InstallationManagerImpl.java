/*
 * Keeps the installation type in the pyAccelStatus property of the current data admin product
 * page. Reading returns NORMAL_START when the page has no pyName, and otherwise converts the
 * stored text with InstallationType.fromName. Writing accepts only ONGOING_UPGRADE and
 * NORMAL_START; any other type is logged and not saved. The platform upgrade check comes straight
 * from the facade.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.google.common.base.Strings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.DataAdminProductFacade;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationManager;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationType;

import javax.inject.Inject;

/**
 * The default implementation of {@link InstallationManager} for Platform.
 */
public class InstallationManagerImpl implements InstallationManager
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" ); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper( InstallationManagerImpl.class );

	private static final String ACCEL_STATUS = "pyAccelStatus"; //$NON-NLS-1$
	private static final String PY_NAME = "pyName"; //$NON-NLS-1$

	private final DataAdminProductFacade dataAdminProductFacade;

	@Inject
	public InstallationManagerImpl( final DataAdminProductFacade dataAdminProductFacade )
	{
		this.dataAdminProductFacade = dataAdminProductFacade;
	}

	@Override
	public InstallationType findInstallationType()
	{
		final ClipboardPage daoPage = dataAdminProductFacade.fetchCurrentDataAdminProductInstance();
		return resolveType( daoPage );
	}

	@Override
	public void writeInstallationType( final InstallationType installationType )
	{
		// This class therefore never stores FRESH_START_OR_UPGRADE. A refused type only produces a
		// warning, not an exception.
		if( InstallationType.ONGOING_UPGRADE == installationType || InstallationType.NORMAL_START == installationType )
		{
			final ClipboardPage daoPage = dataAdminProductFacade.fetchCurrentDataAdminProductInstance();
			// The status is changed on the fetched page, and the whole page is then written back.
			daoPage.putString( ACCEL_STATUS, installationType.getName() );
			dataAdminProductFacade.writePage( daoPage );
		}
		else
		{
			oLog.warnForced( "[Indexer][Upgrade] Saving installation status '%s' is forbidden.", installationType );
		}
	}

	@Override
	public boolean isPlatformUpgradeInProgress()
	{
		return dataAdminProductFacade.isClusterUpgrading();
	}

	private InstallationType resolveType( final ClipboardPage daoPage )
	{
		final String accelerationStatus = daoPage.getString( ACCEL_STATUS );
		final String instanceName = daoPage.getString( PY_NAME );
		// A page whose name is null or empty counts as a normal start whatever pyAccelStatus
		// holds, so UpgradeAction will not run the tasks in that case.
		if( Strings.isNullOrEmpty( instanceName ) )
		{
			return InstallationType.NORMAL_START;
		}
		// The stored status decides the type only when the page has a name.
		return InstallationType.fromName( accelerationStatus );
	}
}
