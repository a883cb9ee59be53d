// Stand-in for the engine's status of one index: its health and the size of its primary shards.
package com.lanritec.pegarules.priv.search.nextgen;

public class IndexStatus {
    /** The index's health. */
    public enum State { GREEN, YELLOW, RED }

    private final State state;
    private final double primarySize;

    public IndexStatus(State aState, double aPrimarySize) {
        state = aState;
        primarySize = aPrimarySize;
    }

    public State getState() {
        return state;
    }

    /** The size of the index's primary shards, in KB. */
    public double getPrimarySize() {
        return primarySize;
    }
}
