package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.RequestStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a batch index request and the messages it gathered.
 */
public class BatchStatus
{
    private volatile RequestStatus.State state = RequestStatus.State.INITIALIZED;
    private final List<String> messages = new ArrayList<>();

    public RequestStatus.State getState()
    {
        return state;
    }

    public synchronized List<String> getMessages()
    {
        return new ArrayList<>(messages);
    }

    private int successCount;
    private int failureCount;
    private volatile long estimatedCount;

    /**
     * Starts a new request in the given state (READY): refused (false) while a request is ready or running;
     * the counts and messages of the previous request are cleared.
     */
    public synchronized boolean initialize(RequestStatus.State aState)
    {
        if (state == RequestStatus.State.READY || state == RequestStatus.State.RUNNING)
        {
            return false;
        }
        state = aState;
        successCount = 0;
        failureCount = 0;
        estimatedCount = 0;
        messages.clear();
        return true;
    }

    public synchronized void setState(RequestStatus.State aState)
    {
        state = aState;
    }

    /** The new state with the message that tells why. */
    public synchronized void setStatus(RequestStatus.State aState, String aMessage)
    {
        state = aState;
        messages.add(aMessage);
    }

    public synchronized boolean isFailedOrCancelled()
    {
        return state == RequestStatus.State.FAILED || state == RequestStatus.State.CANCELLED;
    }

    /** Adds a worker's counts of documents indexed and failed. */
    public synchronized void updateStats(int aSuccess, int aFailure)
    {
        successCount += aSuccess;
        failureCount += aFailure;
    }

    public synchronized int getSuccessCount()
    {
        return successCount;
    }

    public synchronized int getFailureCount()
    {
        return failureCount;
    }

    public long getEstimatedCount()
    {
        return estimatedCount;
    }

    public void setEstimatedCount(long aEstimatedCount)
    {
        estimatedCount = aEstimatedCount;
    }
}
