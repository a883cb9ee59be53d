/*
 * Immutable value for a system of record, with all four fields set once in the constructor and no
 * checks on them.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

public class CandidateSystemOfRecord {

    private final String label;
    private final String sorIconURL;
    /**
     * When this is blank, DataObjectGenerator skips OpenAPI parsing and takes its linked-fields
     * path.
     */
    private final String swaggerContent;
    private final String baseURL;

    public CandidateSystemOfRecord(String label, String sorIconURL, String swaggerContent, String baseURL) {
        this.label = label;
        this.sorIconURL = sorIconURL;
        this.swaggerContent = swaggerContent;
        this.baseURL = baseURL ;
    }

    public String getLabel() {
        return label;
    }

    public String getSorIconURL() {
        return sorIconURL;
    }

    public String getSwaggerContent() {
        return swaggerContent;
    }

    public String getBaseURL(){ return baseURL;}


}
