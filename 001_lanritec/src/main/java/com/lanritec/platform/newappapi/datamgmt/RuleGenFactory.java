/*
 * Builds the data object generator and each domain manager, handing all of them the same PRThread
 * supplier and a single RuleUtility created in the constructor. Every getter constructs a new
 * object on each call and nothing is cached, so the products share only the supplier and the
 * RuleUtility. The generator, the data page manager and the data model manager also receive this
 * factory, which gives them access to its other getters.
 */
package com.lanritec.platform.newappapi.datamgmt;

import com.lanritec.pegarules.priv.newapplication.datamgmt.IDataObjectGenerator;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IRuleGenFactory;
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
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.newappapi.datamgmt.manager.ApplicationSettingsManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.AuthProfileManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.CategoryManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.ClassManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.ConnectorManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.DataModelManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.DataPageManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.DataTransformManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.IntegrationSystemManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.PropertyManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.RecordsManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.ReportDefinitionManagerImpl;
import com.lanritec.platform.newappapi.datamgmt.manager.ViewManagerImpl;

import java.util.function.Supplier;

public class RuleGenFactory implements IRuleGenFactory {
    /**
     * Stored here without being invoked, so the thread is looked up later by the objects that
     * receive the supplier, as DataObjectGenerator does on each call.
     */
    private final Supplier<PRThread> prThreadSupplier;
    private final RuleUtility ruleUtility;

    /**
     * Creates the RuleUtility once from the same supplier, and every product built by this factory
     * shares that one instance.
     */
    public RuleGenFactory(Supplier<PRThread> prThreadSupplier) {
        this.prThreadSupplier = prThreadSupplier;
        this.ruleUtility = new RuleUtility(this.prThreadSupplier);
    }

    @Override
    public IDataObjectGenerator getDataObjectGenerator() {
        // A new generator on each call, so the cleanup lists kept in one generator's fields are
        // never seen by another generator.
        return new DataObjectGenerator(this,ruleUtility, prThreadSupplier);
    }

    @Override
    public DataPageManager getDataPageManager() {
        // Gets this factory in addition to the supplier and the RuleUtility, giving it the other
        // getters as well.
        return new DataPageManagerImpl(prThreadSupplier, ruleUtility,this);
    }

    @Override
    public PropertyManager getPropertyManager() {
        // The plain managers from here on take only the supplier and the RuleUtility, and each
        // call returns a fresh instance.
        return new PropertyManagerImpl(prThreadSupplier, ruleUtility);
    }

    @Override
    public ClassManager getClassManager() {
        return new ClassManagerImpl(prThreadSupplier, ruleUtility);
    }

    @Override
    public ReportDefinitionManager getReportDefinitionManager() {
        return new ReportDefinitionManagerImpl(prThreadSupplier, ruleUtility);
    }

    @Override
    public ViewManager getViewManager() {
        return new ViewManagerImpl(prThreadSupplier, ruleUtility);
    }

    @Override
    public DataModelManager getDataModelManager() {
        // Like the data page manager, gets this factory as its third argument.
        return new DataModelManagerImpl(prThreadSupplier,ruleUtility,this);
    }

    @Override
    public DataTransformManager getDataTransformManager() {
        return new DataTransformManagerImpl(prThreadSupplier, ruleUtility);
    }

    @Override
    public RecordsManager getRecordsManager() {
        return new RecordsManagerImpl(prThreadSupplier,ruleUtility);
    }

    @Override
    public IntegrationSystemManager getIntegrationSystemManager() {
        return new IntegrationSystemManagerImpl(prThreadSupplier,ruleUtility);
    }

    @Override
    public CategoryManager getCategoryManager() {
        return new CategoryManagerImpl(prThreadSupplier,ruleUtility);
    }

    @Override
    public ApplicationSettingsManager getApplicationSettingsManager() {
        return new ApplicationSettingsManagerImpl(prThreadSupplier,ruleUtility);
    }

    @Override
    public ConnectorManager getConnectorManager() {
        return new ConnectorManagerImpl(prThreadSupplier, ruleUtility);
    }

    @Override
    public AuthProfileManager getAuthProfileManager() {
        return new AuthProfileManagerImpl(prThreadSupplier,ruleUtility);
    }
}
