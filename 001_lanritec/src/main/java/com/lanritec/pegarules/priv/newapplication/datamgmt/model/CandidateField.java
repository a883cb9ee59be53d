/*
 * Mutable description of one candidate field: text, data type, source, reference details and two
 * flags. The accessor pairs follow JavaBeans naming, so the two boolean properties are primary and
 * defaultPegaField, read through isPrimary and isDefaultPegaField.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

public class CandidateField {

    private String label;
    private String description;
    private String dataType;
    /**
     * Defaults to false until setPrimary is called.
     */
    private boolean isPrimary;
    private String fieldSource;
    /**
     * Defaults to false until setDefaultPegaField is called.
     */
    private boolean isDefaultPegaField;
    /**
     * Set independently of referenceClass; nothing here requires the two to be set together.
     */
    private String dataReferenceType;
    private String referenceClass;

    public String getLabel() {
        return label;
    }
    public String getDescription() {
        return description;
    }
    public String getDataType() {
        return dataType;
    }
    public boolean isPrimary() {
        return isPrimary;
    }
    public String getFieldSource() {
        return fieldSource;
    }
    public boolean isDefaultPegaField() {
        return isDefaultPegaField;
    }
    public String getDataReferenceType() { return dataReferenceType; }
    public String getReferenceClass() {
        return referenceClass;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }
    public void setFieldSource(String fieldSource) {
        this.fieldSource = fieldSource;
    }
    public void setDefaultPegaField(boolean defaultPegaField) {
        isDefaultPegaField = defaultPegaField;
    }
    public void setDataReferenceType(String dataReferenceType) {this.dataReferenceType = dataReferenceType; }
    public void setReferenceClass(String referenceClass) {
        this.referenceClass = referenceClass;
    }
}
