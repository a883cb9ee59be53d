/*
 * Contract for creating, optimizing and marking properties on classes. The create methods return
 * the resulting clipboard page, and the list form of optimize returns a list. The single optimize
 * and the mark operations return nothing.
 */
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
	 * Unlike optimizeProperty, this takes a list of property names and returns a list of strings.
	 */
	List<String> optimizeProperties(String appliesToClass, List<String> properties);

	void optimizeProperty(String className, String propertyName);

	/**
	 * ScalarPropertyType supplies the data type. EmbeddedPropertyType below supplies Page or
	 * PageList.
	 */
	ClipboardPage createScalarProperty(String label, String description, String appliesToClass, ScalarPropertyType type, RecordAPIConfiguration configuration);

	/**
	 * structure picks Page or PageList, and embeddedClass names the class of the embedded page.
	 */
	ClipboardPage createEmbeddedProperty(String label, String appliesToClass, EmbeddedPropertyType structure, String embeddedClass, RecordAPIConfiguration configuration);

	/**
	 * Takes a ruleset name rather than the configuration that markAsPrimary uses.
	 */
	void markAsRelevant(String appliesToClass, String propertyName, String ruleSetName);

	void markAsPrimary(String appliesToClass, List<String> properties, RecordAPIConfiguration configuration);
}
