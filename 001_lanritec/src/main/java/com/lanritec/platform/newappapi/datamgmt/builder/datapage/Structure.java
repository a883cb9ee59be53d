package com.lanritec.platform.newappapi.datamgmt.builder.datapage;

/**
 * Defined structure of Data Page (SinglePage or List)
 */
public enum Structure {
    PAGE("page"),
    LIST("list");

    /**
     * Value written into pyStructure, "page" or "list".
     */
    private final String dpStructure;

    Structure(String structure) {
        this.dpStructure = structure;
    }

    @Override
    public String toString() {
        return dpStructure;
    }
}
