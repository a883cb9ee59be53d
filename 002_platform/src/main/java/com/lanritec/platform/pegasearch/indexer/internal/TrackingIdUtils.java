package com.lanritec.platform.pegasearch.indexer.internal;

/**
 * Tracking ids of the messages that one indexing request fans out into: the request's id with a suffix.
 */
final class TrackingIdUtils
{
    private TrackingIdUtils()
    {
    }

    /** The id of the request's message for its n-th class. */
    static String trackingIdWithClassCounter(String aTrackingId, int aClassCounter)
    {
        return aTrackingId + "-C" + aClassCounter;
    }

    /** The id of a class message's n-th bulk of keys. */
    static String trackingIdWithBulkCounter(String aTrackingId, int aBulkCounter)
    {
        return aTrackingId + "-B" + aBulkCounter;
    }

    static String trackingIdForDummyDocument(String aTrackingId)
    {
        return aTrackingId + "-DUMMY";
    }

    static String trackingIdForPoisonDocument(String aTrackingId)
    {
        return aTrackingId + "-POISON";
    }
}
