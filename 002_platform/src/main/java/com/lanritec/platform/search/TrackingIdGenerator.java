package com.lanritec.platform.search;

import java.util.UUID;

/**
 * Makes the tracking ids that follow an indexing request through the logs.
 */
public class TrackingIdGenerator
{
    /** A new tracking id, unique across nodes. */
    public String nextTrackingId()
    {
        return UUID.randomUUID().toString();
    }
}
