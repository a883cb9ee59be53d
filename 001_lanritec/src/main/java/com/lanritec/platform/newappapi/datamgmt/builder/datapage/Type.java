package com.lanritec.platform.newappapi.datamgmt.builder.datapage;

/**
 * Type of a data page (read-only, editable or savable).
 */
public enum Type {

    /**
     * Stored values differ from the constant names: READONLY is "normal" and EDITABLE is
     * "loadonly". DataPageBuilder.withType checks for "savable".
     */
    READONLY("normal"),
    EDITABLE("loadonly"),
    SAVABLE("savable");

    private final String dpType;

    Type(String type) {
        this.dpType = type;
    }

    @Override
    public String toString() {
        return dpType;
    }
}
