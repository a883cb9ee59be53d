package com.lanritec.platform.search.upgrade;

import com.lanritec.pegarules.priv.search.nextgen.ExecutionResult;
import com.lanritec.platform.search.TrackingIdHolder;

/**
 * One step of the search upgrade; the upgrade job runs every task that is ready.
 */
public interface UpgradeTask
{
	boolean isReady();

	String getName();

	ExecutionResult execute( TrackingIdHolder aTrackingIdHolder );
}
