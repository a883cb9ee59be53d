/*
 * Abstract factory contract: one implementation hands out the data object generator and a manager
 * for each kind of rule, so callers get a matched set from a single object. Every getter takes no
 * arguments. Whether a call returns a new or a shared instance is left to the implementation, so
 * callers should not assume either.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt;

import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.ApplicationSettingsManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.AuthProfileManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.CategoryManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.ClassManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.ConnectorManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.DataModelManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.DataPageManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.DataTransformManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.IntegrationSystemManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.PropertyManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.RecordsManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.ReportDefinitionManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.ViewManager;

/**
 * Abstract Factory Interface class
 */
public interface IRuleGenFactory {

	/**
	 * The only getter whose return type lives in this package rather than the manager package.
	 */
	public IDataObjectGenerator getDataObjectGenerator();

	public DataPageManager getDataPageManager();

	public ClassManager getClassManager();

	public PropertyManager getPropertyManager();

	public ReportDefinitionManager getReportDefinitionManager();

	public ViewManager getViewManager();

	public DataModelManager getDataModelManager();

	public DataTransformManager getDataTransformManager();

	/**
	 * RecordsManager's populateRecords is the only manager method shown here that declares a
	 * thrown type, so callers of this manager must handle it.
	 */
	public RecordsManager getRecordsManager();

	public IntegrationSystemManager getIntegrationSystemManager();

	public CategoryManager getCategoryManager();

	public ApplicationSettingsManager getApplicationSettingsManager();

	public ConnectorManager getConnectorManager();

	public AuthProfileManager getAuthProfileManager();
}
