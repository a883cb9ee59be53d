/*
 * Mutable carrier for a proposed data object: its label, description, class names, candidate
 * fields, key names, linked fields and a string-to-string map of CRUD URLs. Every field starts
 * null and changes only through its setter. The lists and the map are stored and returned as the
 * same references, so a change a caller makes to a list after setting it shows up here too.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

import java.util.List;
import java.util.Map;

public class CandidateDataObject {

    private String label;
    private String description;
    private String appliesToClass;
    private String parentClassName;
    /**
     * Field definitions for the object, one CandidateField each.
     */
    private List<CandidateField> candidateFields;
    /**
     * Key names held as plain strings; nothing here checks that they match a label in
     * candidateFields.
     */
    private List<String> candidateKeys;
    private List<LinkedFields> linkedFields;
    /**
     * Keyed by plain strings rather than URLKey, so nothing here restricts which keys appear.
     */
    private Map<String,String> crudURLs;

    public String getLabel() {
        return label;
    }
    public String getDescription() {
        return description;
    }
    public String getAppliesToClass() {
        return appliesToClass;
    }
    public String getParentClassName() {
        return parentClassName;
    }
    public List<CandidateField> getCandidateFields() {
        return candidateFields;
    }
    public List<String> getCandidateKeys() {
        return candidateKeys;
    }
    public List<LinkedFields> getLinkedFields() {
        return linkedFields;
    }
    public Map<String, String> getCrudURLs() {
        return crudURLs;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setAppliesToClass(String appliesToClass) {
        this.appliesToClass = appliesToClass;
    }
    public void setParentClassName(String parentClassName) { this.parentClassName = parentClassName; }
    public void setCandidateFields(List<CandidateField> candidateFields) {
        this.candidateFields = candidateFields;
    }
    public void setCandidateKeys(List<String> candidateKeys) {
        this.candidateKeys = candidateKeys;
    }
    public void setLinkedFields(List<LinkedFields> linkedFields) { this.linkedFields = linkedFields; }
    public void setCrudURLs(Map<String, String> crudURLs) {
        this.crudURLs = crudURLs;
    }
}
