package com.lanritec.platform.indexer.infrastructure.facade.upgrade;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * The product record (Data-Admin-Product) of the running version, and whether the cluster is upgrading.
 */
public interface DataAdminProductFacade
{
	ClipboardPage fetchCurrentDataAdminProductInstance();

	void writePage( ClipboardPage aPage );

	boolean isClusterUpgrading();
}
