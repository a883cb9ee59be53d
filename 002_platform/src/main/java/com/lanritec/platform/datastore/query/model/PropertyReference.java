package com.lanritec.platform.datastore.query.model;

import com.lanritec.pegarules.priv.database.sqlgen.constants.PropertyType;

/**
 * The property reference corresponds to a specific property in the database and in the properties 
 * definition system.
 **/
public interface PropertyReference {
    
    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * constant and cannot override it.
     */
    String VERSION = "$Id:$";
    
    /**
     * @return the name of the property in the context of the class
     **/
    String getPropertyName();
    
    /**
     * @return the class name where the property is defined
     **/
    String getClassName();
    
    /**
     * 
     * @return the property type of the property
     **/
    PropertyType getPropertyType();
    
    /**
     * 
     * @return a column type in the database for the property
     **/
    Type getType();
    
    /**
     * 
     * @return the token used to reference the property
     **/
    String getReference();

}
