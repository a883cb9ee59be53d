/*
 * Guice wiring for the new application code. configure maps seven interfaces to concrete classes.
 * The fourteen @Provides methods get the concrete datamgmt managers and the data object generator
 * from whatever IRuleGenFactory is bound, so Guice never constructs those classes itself. A
 * request for ViewManager runs viewManager, which asks RuleGenFactoryAdapter. None of the provider
 * methods carries a scope annotation, so Guice calls one again for every injection point or
 * getInstance call instead of reusing an earlier result; whether that result is a fresh object is
 * up to the factory.
 */
package com.lanritec.platform.newappapi.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.lanritec.pegarules.priv.newapplication.IBuildApplicationManager;
import com.lanritec.pegarules.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.pegarules.priv.newapplication.INewApplicationManager;
import com.lanritec.pegarules.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IDataObjectGenerator;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IDataObjectManager;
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
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationManager;
import com.lanritec.platform.newappapi.internal.generate.datamgmt.DataObjectManager;
import com.lanritec.platform.newappapi.internal.generate.datamgmt.RuleGenFactoryAdapter;
import com.lanritec.platform.newappapi.internal.prepare.PrepareApplicationManager;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RecordManagementUtils;

/**
 * Binds the new application's interfaces to their implementations. The record managers work on
 * the current thread (the one that the node installs in ThreadContainer); the one rule factory
 * (RuleGenFactoryAdapter, a singleton) hands out a new manager or generator on each request, and
 * the data object manager works through it. The new application's managers (prepare, generate,
 * build and their facade) work through NewApplicationUtils over the record lookups of the current thread.
 */
public class NewApplicationModule extends AbstractModule {
    /**
     * No binding here sets a scope, so any sharing of instances comes only from annotations on the
     * target classes themselves.
     */
    @Override
    protected void configure() {
        // Every provider method below takes IRuleGenFactory as its parameter, so rebinding this
        // line changes where all fourteen managers and the generator come from.
        bind(IRuleGenFactory.class).to(RuleGenFactoryAdapter.class);
        bind(IDataObjectManager.class).to(DataObjectManager.class);
        // RecordManagementUtils has only static constants as fields, so whichever instance Guice
        // hands out looks records up through the engine of the thread that calls it.
        bind(IRecordManagementUtils.class).to(RecordManagementUtils.class);
        // The facade and the three phase managers are bound one to one, so code that needs a
        // single phase can inject that interface directly instead of going through
        // INewApplicationManager.
        bind(INewApplicationManager.class).to(NewApplicationManager.class);
        bind(IBuildApplicationManager.class).to(BuildApplicationManager.class);
        bind(IPrepareApplicationManager.class).to(PrepareApplicationManager.class);
        bind(IGenerateApplicationManager.class).to(GenerateApplicationManager.class);
    }

    /**
     * The generator comes from the factory rather than from a constructor, so a class that injects
     * IDataObjectGenerator receives exactly what getDataObjectGenerator returns for that request.
     */
    @Provides
    IDataObjectGenerator dataObjectGenerator(IRuleGenFactory aFactory) {
        return aFactory.getDataObjectGenerator();
    }

    @Provides
    DataPageManager dataPageManager(IRuleGenFactory aFactory) {
        return aFactory.getDataPageManager();
    }

    @Provides
    ClassManager classManager(IRuleGenFactory aFactory) {
        return aFactory.getClassManager();
    }

    @Provides
    PropertyManager propertyManager(IRuleGenFactory aFactory) {
        return aFactory.getPropertyManager();
    }

    @Provides
    ReportDefinitionManager reportDefinitionManager(IRuleGenFactory aFactory) {
        return aFactory.getReportDefinitionManager();
    }

    @Provides
    ViewManager viewManager(IRuleGenFactory aFactory) {
        return aFactory.getViewManager();
    }

    @Provides
    DataModelManager dataModelManager(IRuleGenFactory aFactory) {
        return aFactory.getDataModelManager();
    }

    @Provides
    DataTransformManager dataTransformManager(IRuleGenFactory aFactory) {
        return aFactory.getDataTransformManager();
    }

    @Provides
    RecordsManager recordsManager(IRuleGenFactory aFactory) {
        return aFactory.getRecordsManager();
    }

    @Provides
    IntegrationSystemManager integrationSystemManager(IRuleGenFactory aFactory) {
        return aFactory.getIntegrationSystemManager();
    }

    @Provides
    CategoryManager categoryManager(IRuleGenFactory aFactory) {
        return aFactory.getCategoryManager();
    }

    @Provides
    ApplicationSettingsManager applicationSettingsManager(IRuleGenFactory aFactory) {
        return aFactory.getApplicationSettingsManager();
    }

    @Provides
    ConnectorManager connectorManager(IRuleGenFactory aFactory) {
        return aFactory.getConnectorManager();
    }

    @Provides
    AuthProfileManager authProfileManager(IRuleGenFactory aFactory) {
        return aFactory.getAuthProfileManager();
    }
}
