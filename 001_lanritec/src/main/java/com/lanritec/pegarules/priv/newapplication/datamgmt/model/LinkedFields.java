/*
 * Pairs a fixed parameter name with a changeable storage field and an optional type.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

public class LinkedFields {

   private final String parametersParamName;
   /**
    * Starts as the constructor value and can be replaced later through the setter.
    */
   private String altKeyStorageField;
   /**
    * Has no constructor argument, so it stays null until setType is called.
    */
   private String type;

    public LinkedFields(String parametersParamName,String altKeyStorageField) {
        this.parametersParamName= parametersParamName;
        this.altKeyStorageField = altKeyStorageField;
    }


    public String getParametersParamName() {
        return parametersParamName;
    }
    public String getAltKeyStorageField() {
        return altKeyStorageField;
    }
    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }

    public void setAltKeyStorageField(String altKeyStorageField) {
        this.altKeyStorageField = altKeyStorageField;
    }

}
