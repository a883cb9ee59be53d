/*
 * Contract for setting up primary-fields and default list views on a class. None of its methods
 * return a value.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;

import java.util.List;

/**
 * Interface for view manager
 */
public interface ViewManager {
	void initializePrimaryFieldsView(String className,RecordAPIConfiguration configuration);

	void updatePrimaryFieldsView(String className, List<String> fields);

	/**
	 * Takes the same arguments as updatePrimaryFieldsView; only the OAS suffix tells them apart.
	 */
	void updatePrimaryFieldsViewOAS(String className, List<String> fields);

	void createDefaultListView(String label, String className, String dpName);
}
