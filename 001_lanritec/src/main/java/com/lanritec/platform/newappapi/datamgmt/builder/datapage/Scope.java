package com.lanritec.platform.newappapi.datamgmt.builder.datapage;

/**
 * Scope in which a data page is shared.
 */
public enum Scope {

    /**
     * This data page is shared only within the current thread.
     */
    THREAD("thread"),
    /**
     * This data page is shared only within the current requestor.
     */
    REQUESTOR("requestor"),
    /**
     * This data page is shared with all requestors within a node.
     */
    NODE("node");

    /**
     * Lowercase value that DataPageBuilder.withScope writes into pyScope.
     */
    private final String dpScope;

    Scope(String type) {
        this.dpScope = type;
    }

    /**
     * Returns the stored value, not the constant name: REQUESTOR gives "requestor".
     */
    @Override
    public String toString() {
        return dpScope;
    }
}
