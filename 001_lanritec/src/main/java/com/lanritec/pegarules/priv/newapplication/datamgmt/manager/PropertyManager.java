package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.EmbeddedPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ScalarPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * Interface for property manager
 */
public interface PropertyManager {
	/**
	 * Returns a list, while optimizeProperty below handles one name and returns nothing.
	 */
	List<String> optimizeProperties(String caseTypeName, List<String> linkedProperties);

	void optimizeProperty(String name, String linkedProperty);

	/**
	 * ScalarPropertyType supplies the data type and size is a String. EmbeddedPropertyType below
	 * supplies Page or PageList.
	 */
	ClipboardPage createScalarProperty(String className, String propertyName, String size, ScalarPropertyType type, RecordAPIConfiguration configuration);

	ClipboardPage createEmbeddedProperty(String className, String propertyName, EmbeddedPropertyType embedType, String embedClass, RecordAPIConfiguration configuration);

	void markAsRelevant(String className, String propertyName, String ruleSet);

	void markAsPrimary(String refMap, List<String> pxPrimaryShortNameList, RecordAPIConfiguration configuration);
}
