package com.lanritec.platform.indexer.infrastructure.upgrade;

/**
 * Reads and stores how this installation started (in the product record's pyAccelStatus).
 */
public interface InstallationManager
{
	InstallationType findInstallationType();

	void writeInstallationType( InstallationType aInstallationType );

	boolean isPlatformUpgradeInProgress();
}
