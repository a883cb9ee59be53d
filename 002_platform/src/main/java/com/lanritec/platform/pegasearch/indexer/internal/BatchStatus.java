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

    public List<String> getMessages()
    {
        return messages;
    }
}
