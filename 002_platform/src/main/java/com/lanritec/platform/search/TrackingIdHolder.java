package com.lanritec.platform.search;

import java.util.Optional;

/**
 * Carries the tracking id that the log lines of one run share.
 */
public interface TrackingIdHolder
{
	Optional<String> getTrackingId();
}
