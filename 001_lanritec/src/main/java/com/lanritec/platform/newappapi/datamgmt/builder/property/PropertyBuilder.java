/*
 * Builds a Rule-Obj-Property page on the shared BaseBuilder: the with-methods write the property
 * name, the embedded page class and mode, or the scalar string type into the inherited definition
 * page, and initialize runs the default data transform.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.property;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.EmbeddedPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ScalarPropertyType;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

/**
 * Property Builder.
 * Use to build an instance of {@link Rule-Obj-Property}
 */
public class PropertyBuilder extends BaseBuilder<PropertyBuilder> {
    public PropertyBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
    }

    @Override
    protected String getClassName() {
    	return "Rule-Obj-Property";
    }
    
    public PropertyBuilder withName(String name) {
        definition.putString("pyPropertyName", name);

        return this;
    }

    public PropertyBuilder withEmbeddedClass(String className) {
        definition.putString("pyPageClass", className);

        return this;
    }

    public PropertyBuilder withEmbeddedType(EmbeddedPropertyType type) {
        definition.putString("pyPropertyMode", type.toString());

        return this;
    }
    
	/**
	 * Also sets pyPropertyMode to String, so whichever of this and withEmbeddedType runs last
	 * decides the mode; the stream name comes from the scalar type's control.
	 */
	public PropertyBuilder withScalarType(ScalarPropertyType type) {
		definition.putString("pyStringType", type.toString());
		definition.putString("pyPropertyMode", "String");
		definition.putString("pyStreamName", type.getControl());
		return this;
	}

    @Override
    protected void initialize() {
        runDefaultDataTransform();
    }

    @Override
    protected PropertyBuilder self() {
        return this;
    }
}
