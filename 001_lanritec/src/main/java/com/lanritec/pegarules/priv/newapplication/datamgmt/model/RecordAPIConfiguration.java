/*
 * Immutable triple of rule set name, rule set version and branch ID. DataObjectGenerator rejects
 * the whole configuration if any one of them is blank.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

public class RecordAPIConfiguration {

    private final String ruleSetName;
    private final String ruleSetVersion;
    private final String branchID;

    public RecordAPIConfiguration(String ruleSetName, String ruleSetVersion, String branchID) {
        this.ruleSetName = ruleSetName;
        this.ruleSetVersion = ruleSetVersion;
        this.branchID = branchID;
    }

    public String getRuleSetName() {
        return ruleSetName;
    }

    public String getRuleSetVersion() {
        return ruleSetVersion;
    }

    public String getBranchID() {
        return branchID;
    }
}
