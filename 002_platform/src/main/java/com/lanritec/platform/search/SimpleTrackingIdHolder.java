package com.lanritec.platform.search;

import java.util.Optional;

/**
 * A tracking id given at construction (none when null).
 */
public class SimpleTrackingIdHolder implements TrackingIdHolder
{
	private final String trackingId;

	public SimpleTrackingIdHolder( final String aTrackingId )
	{
		trackingId = aTrackingId;
	}

	@Override
	public Optional<String> getTrackingId()
	{
		return Optional.ofNullable( trackingId );
	}
}
