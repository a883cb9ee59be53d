package com.lanritec.platform.remoteexecution;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * The responses of the members a task applied to, by member id.
 */
public class ResponseBucket<R extends Serializable> {
    private final Map<UUID, ListenableFuture<R>> responses;

    public ResponseBucket(Map<UUID, ListenableFuture<R>> aResponses) {
        responses = aResponses;
    }

    public Map<UUID, ListenableFuture<R>> getResponses() {
        return responses;
    }
}
