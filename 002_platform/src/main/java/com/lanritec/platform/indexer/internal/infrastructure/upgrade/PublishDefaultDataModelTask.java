/*
 * Adapts one search capability to the upgrade task contract. Readiness and execution both go to
 * the injected capability checker with the same capability constant, so the task is ready exactly
 * when the checker reports that capability activated.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.pegarules.priv.search.nextgen.ExecutionResult;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.search.TrackingIdHolder;
import com.lanritec.platform.search.upgrade.UpgradeTask;

import javax.inject.Inject;

/**
 * The upgrade's task: publishes the default data model again (the action of the capability
 * SRS_PUBLISH_DEFAULT_DATA_MODEL), ready while that capability is activated.
 */
public class PublishDefaultDataModelTask implements UpgradeTask
{
	private final CapabilityChecker capabilityChecker;

	@Inject
	public PublishDefaultDataModelTask( final CapabilityChecker aCapabilityChecker )
	{
		capabilityChecker = aCapabilityChecker;
	}

	@Override
	public boolean isReady()
	{
		return capabilityChecker.isActivated( SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL );
	}

	@Override
	public String getName()
	{
		return "PublishDefaultDataModel"; //$NON-NLS-1$
	}

	@Override
	public ExecutionResult execute( final TrackingIdHolder aTrackingIdHolder )
	{
		// The tracking id holder is not used; the checker's result, success or failure, is
		// returned unchanged.
		return capabilityChecker.execute( SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL );
	}
}
