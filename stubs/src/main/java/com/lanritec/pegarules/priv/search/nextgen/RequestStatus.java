// Stand-in for the engine's status of an indexing request: its state, the counts of documents indexed and
// failed, the estimated count and the messages gathered.
package com.lanritec.pegarules.priv.search.nextgen;

import java.util.ArrayList;
import java.util.List;

public class RequestStatus {
    public enum State { INITIALIZED, READY, RUNNING, COMPLETED, FAILED, CANCELLED }

    private final State state;
    private final int successCount;
    private final int failureCount;
    private final long estimatedCount;
    private final List<String> messages;

    public RequestStatus(State aState, int aSuccessCount, int aFailureCount, long aEstimatedCount, List<String> aMessages) {
        state = aState;
        successCount = aSuccessCount;
        failureCount = aFailureCount;
        estimatedCount = aEstimatedCount;
        messages = new ArrayList<>(aMessages);
    }

    public State getState() {
        return state;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public long getEstimatedCount() {
        return estimatedCount;
    }

    public List<String> getMessages() {
        return messages;
    }
}
