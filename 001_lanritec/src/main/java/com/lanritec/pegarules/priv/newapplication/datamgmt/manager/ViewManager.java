package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;

import java.util.List;

/**
 * Interface for view manager
 */
public interface ViewManager {
	void initializePrimaryFieldsView(String caseTypeName,RecordAPIConfiguration configuration);

	/**
	 * Both updaters take the primary field list and, unlike initializePrimaryFieldsView, no
	 * configuration.
	 */
	void updatePrimaryFieldsView(String className, List<String> primaryFields);

	void updatePrimaryFieldsViewOAS(String className, List<String> stringPrimaryFields);

	void createDefaultListView(String className, String refMap, String ruleSet);
}
