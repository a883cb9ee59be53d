/*
 * Assembles the platform of one node for Guice. configure links interfaces to implementations, and
 * the provider methods build what needs code, above all the singleton engine thread that most
 * other providers take. That thread's database is where indexing meets saves:
 * incrementalIndexWriter and indexingBatchQueue each add a save hook to it, and each async
 * requestor thread passes its own saves on to it. Several concrete classes are scoped singleton
 * once and then linked to two or three interfaces, so those interfaces share one object. Set and
 * map multibinders gather handlers, generators, property adders and flows that their users receive
 * as whole collections.
 */
package com.lanritec.platform;

import com.lanritec.pegarules.search.external.CheckConflicts;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexer.internal.CheckConflictsImpl;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminImpl;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchTask;
import com.lanritec.platform.pegasearch.indexer.PegaBulkIndexProvider;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searcher.internal.PegaSearchExecutorImpl;
import com.lanritec.platform.search.CapabilityActivator;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.CapabilityCheckerImpl;
import com.lanritec.platform.search.CapabilityToggler;
import com.lanritec.platform.search.SettingCapabilityActivator;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.pegarules.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.pegarules.search.external.dispatcher.RemoteChangeDispatcher;
import com.lanritec.platform.search.dispatcher.internal.CompoundRemoteChangeConsumer;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityAction;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.PegaIndexAdminImpl;
import com.lanritec.platform.pegasearch.indexadmin.internal.PegaIndexAdminInternal;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.IncrementalIndexWriter;
import com.lanritec.platform.pegasearch.indexer.internal.IndexProvider;
import com.lanritec.platform.pegasearch.indexer.internal.PegaIndexManagerImpl;
import com.lanritec.platform.pegasearch.internal.Delayer;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;
import com.lanritec.platform.pegasearch.searchmanager.internal.PegaSearchManagerImpl;
import com.lanritec.platform.pegasearch.searchmanager.internal.PegaSearchProvider;
import com.lanritec.platform.pegasearch.searchmanager.internal.PegaSearchProviderImpl;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexer.internal.IndexExecutorImpl;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.indexmanager.internal.IndexAdminImpl;
import com.lanritec.platform.search.searchmanager.SearchConfig;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.lanritec.pegarules.cluster.internal.SystemPulse;
import com.google.inject.name.Names;
import com.lanritec.bushe.event.EventServiceLocator;
import com.lanritec.bushe.event.ThreadSafeEventService;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.ddlcomp.LegacySchemaChangeUtility;
import com.lanritec.pegarules.data.external.ddlcomp.LegacySchemaChangeUtilityImpl;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.pegarules.generation.external.library.ILibraryRuntime;
import com.lanritec.pegarules.priv.datamodeling.IAppDataModel;
import com.lanritec.pegarules.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.associaterequestor.PassivationBlocker;
import com.lanritec.pegarules.session.security.urltamp.PartitionedQueryParamRegistrar;
import com.lanritec.platform.clipboard.adapters.internal.ComplexQueryResolver;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPageAdapter;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.platform.datamodeling.application.internal.AppDataModel;
import com.lanritec.platform.datamodeling.manage.FieldsDataModelManager;
import com.lanritec.platform.executionengine.declare.trigger.DeclareTriggerStateManagerImpl;
import com.lanritec.platform.executionengine.invokedynamic.IdyConfig;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyManagerImpl;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.internal.SchemaChangeUtilityImpl;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.datagrid.map.internal.HazelcastDistributedMapController;
import com.lanritec.platform.executor.internal.config.ModeConfig;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerDependencies;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerLifeCycleManagerImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerPALService;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.JobSchedulerPulseListener;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.internal.JobInformationProviderImpl;
import com.lanritec.platform.executor.jobscheduler.internal.RegisteredJobs;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.EventDispatcher;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.InMemoryJobStore;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.JobStore;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.SchedulerResourcesAdapter;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.SchedulerServiceImpl;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilities;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.cluster.internal.ClusterRemoteExecutionAdapter;
import com.lanritec.platform.cluster.internal.HazelcastClusterProvider;
import com.lanritec.platform.cluster.internal.HazelcastRemoteExecutor;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.internal.HazelcastMessagingManager;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.pegarules.management.healthmonitor.HealthCheck;
import com.lanritec.pegarules.management.healthmonitor.PRHealthMonitorService;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.pub.context.PRNode;
import com.lanritec.platform.pegamanagement.backgroundprocess.TierObservable;
import com.lanritec.platform.pegamanagement.backgroundprocess.TierObservableProvider;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthCheckRegistry;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthNotifications;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthCheckExecutor;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthCheckRegistryImpl;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthMonitorConfigImpl;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthMonitorDaemon;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthMonitorServiceImpl;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthStatusAggregatorImpl;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.PegaHTMLStreamHealthCheck;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal.HealthNotificationsImpl;
import com.lanritec.platform.pegamanagement.loggermanagement.internal.LogManagerHelper;
import com.lanritec.platform.pegamanagement.loggermanagement.internal.LogManagerHelperImpl;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottlingInfoCache;
import com.lanritec.platform.integrationcore.client.email.internal.EmailClientThrottlingInfoCacheImpl;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.RegistryServiceDiscovery;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;
import com.lanritec.platform.servicediscovery.internal.transformer.MemberTransformer;
import com.lanritec.platform.servicediscovery.internal.transformer.ServiceDefinitionToMember;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.PlatformKeyValueStore;
import com.lanritec.platform.serviceregistry.internal.database.PlatformServiceRegistry;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PlatformKeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PlatformRegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;
import com.lanritec.platform.serviceregistry.internal.database.tasks.EphemeralEntryCleaner;
import com.lanritec.platform.serviceregistry.internal.database.tasks.FailedServiceCleaner;
import com.lanritec.platform.serviceregistry.internal.database.tasks.Heartbeat;
import com.lanritec.platform.serviceregistry.internal.database.tasks.HeartbeatExecutor;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TaskExecutor;
import com.lanritec.platform.systempulse.internal.SystemPulseImpl;
import com.lanritec.platform.ticker.TickerStrategy;
import com.lanritec.platform.ticker.TickerStrategyImpl;
import com.lanritec.platform.web.application.AppAliasCache;
import com.lanritec.platform.web.application.AppAliasCacheImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AssociateRequestorManagerContainerImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.PassivationBlockerImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManagerImpl;
import com.lanritec.platform.web.session.security.urltamp.PartitionedQueryParamRegistrarImpl;
import com.lanritec.platform.web.session.security.urltamp.QueryParamSecuredFeatures;
import com.lanritec.platform.web.session.security.urltamp.QueryParamSecuredFeaturesImpl;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentSessionSettings;
import com.lanritec.pegarules.session.external.presence.PresenceServiceInternal;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterController;
import com.lanritec.platform.presence.PresenceDataGrid;
import com.lanritec.platform.presence.PresenceDataProcessor;
import com.lanritec.platform.presence.PresenceDataProcessorImpl;
import com.lanritec.platform.presence.PresenceLifeCycleEventManager;
import com.lanritec.platform.presence.PresenceServiceImpl;
import com.lanritec.platform.presence.daemon.PresenceSessionStateTracker;
import com.lanritec.platform.presence.datastore.database.DataGridLockController;
import com.lanritec.platform.presence.datastore.database.PresenceDataGridDatabase;
import com.lanritec.platform.presence.datastore.database.PresenceDatabaseDAO;
import com.lanritec.platform.presence.listener.NodeLifeCycleEventListener;
import com.lanritec.platform.presence.listener.PresencePublishEventListener;
import com.lanritec.platform.presence.listener.PresenceStandardLifeCycleListener;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;
import com.lanritec.platform.presence.sessionconcurrency.operator.ConcurrentSessionServiceImpl;
import com.lanritec.platform.presence.sessionconcurrency.operator.ConcurrentSessionSettingsImpl;
import com.lanritec.platform.presence.sessionconcurrency.system.ConcurrentBrowserRequestorStateChangeListener;
import com.lanritec.platform.presence.sessionconcurrency.system.ConcurrentBrowserRequestorsServiceImpl;
import com.lanritec.stubs.engine.EngineDatabase;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorThroughputUtils;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorThroughputUtilsImpl;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorDataSetOperationsImpl;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorManagementOperationsImpl;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorMessageManagers;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.IQueueProcessorTraceManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.QueueProcessorTraceManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.TraceRequestRegistrar;
import com.lanritec.platform.executor.DistributedMapProvider;
import com.lanritec.platform.executor.TracerDistributedMap;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.engine.LibraryRuntime;

import java.time.Clock;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Binds the platform's interfaces to their implementations. The engine thread makes its pages as
 * legacy page adapters over pages of the page factory, and its database is the one of the
 * settings. The service registry keeps its sessions and
 * key-value store in the database that the settings name, whose tables it makes on connecting.
 * The cluster is an embedded Hazelcast member configured by the cluster/* settings; messaging,
 * the system pulse and remote execution run over it.
 */
public class PlatformModule extends AbstractModule {
    static {
        // The engine's event bus delivers on the publishing thread (the default one of the library
        // hands events to the Swing event thread): publishers such as HealthNotificationsImpl read
        // what the subscribers left on the event right after publishing it.
        System.setProperty(EventServiceLocator.EVENT_BUS_CLASS, ThreadSafeEventService.class.getName());
    }

    /**
     * Guice calls this once while it builds the injector. The order of the bind calls does not
     * decide anything, but a key may be bound only once, which is why keys that appear twice here,
     * such as Clock, RegistryPersistence, EntityIndexingRegistry and CancelStrategy, differ by a
     * qualifier annotation.
     */
    @Override
    protected void configure() {
        // One ComplexQueryResolver serves the node: engineThread and asyncRequestorThread hand the
        // injected resolver to every LegacyPageAdapter they create, so pages of both threads
        // resolve queries through the same object.
        bind(ClipboardQueryResolver.class).to(ComplexQueryResolver.class).in(Singleton.class);

        // A single SystemSettings is read by clusterConfiguration, useSystemTickerAlways and the
        // JDBC data provider, so they all see the same settings object.
        bind(SystemSettings.class).in(Singleton.class);
        // Unqualified Clock injections get the UTC system clock. The indexing code takes the
        // separate @Indexing Clock bound near the end of configure, so either clock can be rebound
        // without touching the other.
        bind(Clock.class).toInstance(Clock.systemUTC());
        bind(AdjustingClock.class).in(Singleton.class);
        // The concrete persistence is scoped singleton first. The plain and
        // @PrThreadAwareImplementation RegistryPersistence keys on the next two lines both link to
        // this key, so they resolve to this same instance.
        bind(PlatformRegistryPersistence.class).in(Singleton.class);
        bind(RegistryPersistence.class).to(PlatformRegistryPersistence.class);
        bind(RegistryPersistence.class).annotatedWith(PrThreadAwareImplementation.class).to(PlatformRegistryPersistence.class);
        // Same pattern as the registry persistence: one PlatformKeyValueStorePersistence answers
        // both the plain and the @PrThreadAwareImplementation KeyValueStorePersistence keys.
        bind(PlatformKeyValueStorePersistence.class).in(Singleton.class);
        bind(KeyValueStorePersistence.class).to(PlatformKeyValueStorePersistence.class);
        bind(KeyValueStorePersistence.class).annotatedWith(PrThreadAwareImplementation.class).to(PlatformKeyValueStorePersistence.class);
        bind(KeyValueStore.class).to(PlatformKeyValueStore.class);
        bind(Heartbeat.class).in(Singleton.class);
        bind(EphemeralEntryCleaner.class).in(Singleton.class);
        bind(FailedServiceCleaner.class).in(Singleton.class);
        bind(TaskExecutor.class).in(Singleton.class);
        bind(ServiceRegistry.class).to(PlatformServiceRegistry.class).in(Singleton.class);
        // The anonymous TypeLiteral subclass keeps the generic arguments that a class literal
        // would erase. An injection point must ask for exactly
        // MemberTransformer<ServiceDefinition, Member> to receive ServiceDefinitionToMember.
        bind(new TypeLiteral<MemberTransformer<ServiceDefinition, Member>>() { }).to(ServiceDefinitionToMember.class);
        // Singleton, so every injection point gets the one instance that handles enable, disable
        // and the disabled-trigger query.
        bind(DeclareTriggerStateManager.class).to(DeclareTriggerStateManagerImpl.class).in(Singleton.class);
        // The stub LibraryRuntime also reaches idyManager below, which hands it to the
        // IdyLibraryCallLinkageHandler.
        bind(ILibraryRuntime.class).to(LibraryRuntime.class);
        bind(IAppDataModel.class).to(AppDataModel.class);
        bind(IFieldsDataModelManager.class).to(FieldsDataModelManager.class);
        bind(LegacySchemaChangeUtility.class).to(LegacySchemaChangeUtilityImpl.class);
        bind(SchemaChangeUtility.class).to(SchemaChangeUtilityImpl.class).in(Singleton.class);
        bind(EmailClientThrottlingInfoCache.class).to(EmailClientThrottlingInfoCacheImpl.class).in(Singleton.class);
        bind(PRSessionProviderForModules.class).in(Singleton.class);
        bind(com.lanritec.platform.logicaldatastore.id.IDGenerator.class).to(com.lanritec.platform.logicaldatastore.id.internal.BatchIDGenerator.class);
        bind(com.lanritec.platform.datastore.id.IDGenerationPersistanceService.class).to(com.lanritec.platform.datastore.id.internal.IDGenerationPersistanceServiceImpl.class);
        bind(AppAliasCache.class).to(AppAliasCacheImpl.class).in(Singleton.class);
        // toInstance binds the object that QueryParamSecuredFeaturesImpl.getInstance() returns at
        // configuration time, so Guice never constructs this type itself and every injection gets
        // that object.
        bind(QueryParamSecuredFeatures.class).toInstance(QueryParamSecuredFeaturesImpl.getInstance());
        bind(PartitionedQueryParamRegistrar.class).to(PartitionedQueryParamRegistrarImpl.class);
        // Both associate requestor managers are singletons, so requestors associated on this node
        // share one container and one async event manager.
        bind(AssociateRequestorAsyncEventManager.class).to(AssociateRequestorAsyncEventManagerImpl.class).in(Singleton.class);
        bind(AssociateRequestorManagerContainer.class).to(AssociateRequestorManagerContainerImpl.class).in(Singleton.class);
        bind(PassivationBlocker.class).to(PassivationBlockerImpl.class);

        // PRNode resolves to PegaNode. currentNodeId below takes PegaNode by its concrete type
        // rather than through this key.
        bind(PRNode.class).to(PegaNode.class);
        // The aggregator, config, registry and notifications are singletons, so registered checks
        // and aggregated statuses are kept in one place per injector.
        bind(HealthStatusAggregator.class).to(HealthStatusAggregatorImpl.class).in(Singleton.class);
        bind(HealthMonitorConfig.class).to(HealthMonitorConfigImpl.class).in(Singleton.class);
        // A named binding: only injection points qualified with @Named("DefaultHealthCheck")
        // receive PegaHTMLStreamHealthCheck, and an unqualified HealthCheck has no binding here.
        bind(HealthCheck.class).annotatedWith(Names.named("DefaultHealthCheck")).to(PegaHTMLStreamHealthCheck.class);
        bind(HealthCheckRegistry.class).to(HealthCheckRegistryImpl.class).in(Singleton.class);
        bind(HealthNotifications.class).to(HealthNotificationsImpl.class).in(Singleton.class);
        bind(HealthCheckExecutor.class).in(Singleton.class);
        bind(HealthMonitorDaemon.class).in(Singleton.class);
        // HealthMonitorServiceImpl is scoped here once and linked to both HealthMonitorService and
        // PRHealthMonitorService. Critical errors reported through processCriticalError therefore
        // reach the same monitor instance that the health monitor's other users hold.
        bind(HealthMonitorServiceImpl.class).in(Singleton.class);
        bind(HealthMonitorService.class).to(HealthMonitorServiceImpl.class);
        bind(PRHealthMonitorService.class).to(HealthMonitorServiceImpl.class);
        // TierObservableProvider builds the value, and the singleton scope caches it, so the
        // provider's get runs once per injector.
        bind(TierObservable.class).toProvider(TierObservableProvider.class).in(Singleton.class);
        bind(LogManagerHelper.class).to(LogManagerHelperImpl.class);
        // The Hazelcast provider is one singleton that answers for ClusterProvider, ClusterManager
        // and, further down, Cluster, so all three interfaces reach the same member object.
        bind(HazelcastClusterProvider.class).in(Singleton.class);
        bind(ClusterProvider.class).to(HazelcastClusterProvider.class);
        bind(ClusterManager.class).to(HazelcastClusterProvider.class);
        bind(RemoteExecutor.class).to(HazelcastRemoteExecutor.class).in(Singleton.class);
        bind(ClusterRemoteExecutor.class).to(ClusterRemoteExecutionAdapter.class).in(Singleton.class);
        bind(IMessagingManager.class).to(HazelcastMessagingManager.class).in(Singleton.class);
        bind(SystemPulse.class).to(SystemPulseImpl.class).in(Singleton.class);
        bind(TickerStrategy.class).to(TickerStrategyImpl.class).in(Singleton.class);
        // SettingCapabilityActivator is added to two sets, as a CapabilityActivator and as a
        // CapabilityToggler. Other modules can add more elements to either set with their own
        // newSetBinder calls.
        Multibinder.newSetBinder(binder(), CapabilityActivator.class).addBinding().to(SettingCapabilityActivator.class);
        Multibinder.newSetBinder(binder(), CapabilityToggler.class).addBinding().to(SettingCapabilityActivator.class);
        bind(CapabilityChecker.class).to(CapabilityCheckerImpl.class).in(Singleton.class);
        // One SearchClusterAdminImpl is shared by SearchClusterAdmin and
        // SearchClusterAdminInternal, because both keys link to this scoped class.
        bind(SearchClusterAdminImpl.class).in(Singleton.class);
        bind(SearchClusterAdmin.class).to(SearchClusterAdminImpl.class);
        bind(SearchClusterAdminInternal.class).to(SearchClusterAdminImpl.class);
        // Guice sets SearchTask's static @Inject members once, when the injector is created;
        // without this line those statics stay unset.
        requestStaticInjection(SearchTask.class);
        bind(CheckConflicts.class).to(CheckConflictsImpl.class);
        // The singleton bulk index provider backs BulkIndexProvider. incrementalIndexWriter also
        // fetches it by its concrete class and asks it for a separate instance through
        // createInstance.
        bind(PegaBulkIndexProvider.class).in(Singleton.class);
        bind(BulkIndexProvider.class).to(PegaBulkIndexProvider.class);
        // SearchNodeStatus, and FTSSettings below, are singletons that incrementalIndexWriter
        // fetches from the injector, so the writer shares them with the rest of the search code.
        bind(SearchNodeStatus.class).in(Singleton.class);
        bind(PegaSearcher.class).to(PegaSearchExecutorImpl.class).in(Singleton.class);
        bind(IndexAdmin.class).to(IndexAdminImpl.class);
        bind(FTSSettings.class).in(Singleton.class);
        bind(IndexExecutor.class).to(IndexExecutorImpl.class).in(Singleton.class);
        // PegaIndexAdminImpl is scoped once and linked to both PegaIndexAdmin and
        // PegaIndexAdminInternal, so both views act on one index admin.
        bind(PegaIndexAdminImpl.class).in(Singleton.class);
        bind(PegaIndexAdmin.class).to(PegaIndexAdminImpl.class);
        bind(PegaIndexAdminInternal.class).to(PegaIndexAdminImpl.class);
        bind(QueueProcessorThroughputUtils.class).to(QueueProcessorThroughputUtilsImpl.class);
        // Among the queue processor bindings, only the trace request registrar gets a singleton
        // scope here; the trace manager and the operations classes are linked without a scope of
        // their own.
        bind(TraceRequestRegistrar.class).in(Singleton.class);
        bind(IQueueProcessorTraceManager.class).to(QueueProcessorTraceManager.class);
        bind(QueueProcessorDataSetOperations.class).to(QueueProcessorDataSetOperationsImpl.class);
        bind(QueueProcessorManagementOperations.class).to(QueueProcessorManagementOperationsImpl.class);

        // Presence on the database; the engine's session hands out the one presence service.
        bind(PresenceServiceImpl.class).in(Singleton.class);
        // PresenceServiceImpl is scoped on the line above, so this link gives every
        // PresenceServiceInternal injection that same instance.
        bind(PresenceServiceInternal.class).to(PresenceServiceImpl.class);
        // The presence data grid is the database-backed one. presenceQueryEngine below takes its
        // query engine from this singleton.
        bind(PresenceDataGrid.class).to(PresenceDataGridDatabase.class).in(Singleton.class);
        bind(PresenceDatabaseDAO.class).in(Singleton.class);
        bind(DataGridLockController.class).in(Singleton.class);
        bind(PresenceDataProcessor.class).to(PresenceDataProcessorImpl.class).in(Singleton.class);
        bind(PresenceLifeCycleEventManager.class).in(Singleton.class);
        bind(PresenceSessionStateTracker.class).in(Singleton.class);
        bind(PresenceStandardLifeCycleListener.class).in(Singleton.class);
        bind(PresencePublishEventListener.class).in(Singleton.class);
        bind(NodeLifeCycleEventListener.class).in(Singleton.class);
        // The browser requestors service follows the same pattern: the concrete class is scoped
        // once, and the interface links to it.
        bind(ConcurrentBrowserRequestorsServiceImpl.class).in(Singleton.class);
        bind(ConcurrentBrowserRequestorsService.class).to(ConcurrentBrowserRequestorsServiceImpl.class);
        bind(ConcurrentBrowserRequestorStateChangeListener.class).in(Singleton.class);
        bind(ConcurrentSessionService.class).to(ConcurrentSessionServiceImpl.class).in(Singleton.class);
        bind(ConcurrentSessionSettings.class).to(ConcurrentSessionSettingsImpl.class).in(Singleton.class);
        bind(DistributedAtomicCounterController.class).in(Singleton.class);
        // Sets PREngineProvider's static @Inject members when the injector is created, as with
        // SearchTask above.
        requestStaticInjection(PREngineProvider.class);
        // Cluster joins ClusterProvider and ClusterManager on the singleton
        // HazelcastClusterProvider.
        bind(Cluster.class).to(HazelcastClusterProvider.class);
        // One distributed map controller per injector; tracerDistributedMapProvider below reaches
        // its maps through it.
        bind(DistributedMapController.class).to(HazelcastDistributedMapController.class).in(Singleton.class);
        bind(ServiceDiscovery.class).to(RegistryServiceDiscovery.class);
        bind(Timer.class).in(Singleton.class);
        bind(EventDispatcher.class).in(Singleton.class);
        bind(ClusterUtilities.class).in(Singleton.class);
        // Jobs live in an in-memory store held only by this singleton, so they last as long as the
        // injector does.
        bind(JobStore.class).to(InMemoryJobStore.class).in(Singleton.class);
        bind(SchedulerResourcesAdapter.class).in(Singleton.class);
        // SchedulerServiceImpl answers both SchedulerService and JobRuntimeDetailsProvider, so
        // runtime details come from the same scheduler that runs the jobs.
        bind(SchedulerServiceImpl.class).in(Singleton.class);
        bind(SchedulerService.class).to(SchedulerServiceImpl.class);
        bind(JobRuntimeDetailsProvider.class).to(SchedulerServiceImpl.class);
        bind(RegisteredJobs.class).in(Singleton.class);
        bind(JobInformationProvider.class).to(JobInformationProviderImpl.class);
        bind(ModeConfig.class).in(Singleton.class);
        bind(RecurrencePatternFactory.class).in(Singleton.class);
        bind(JobSchedulerAlertService.class).in(Singleton.class);
        bind(JobSchedulerPALService.class).in(Singleton.class);
        bind(JobSchedulerDependencies.class).in(Singleton.class);
        // The life cycle manager is scoped on its concrete class and linked to its interface, so
        // both keys share it.
        bind(JobSchedulerLifeCycleManagerImpl.class).in(Singleton.class);
        bind(JobSchedulerLifeCycleManager.class).to(JobSchedulerLifeCycleManagerImpl.class);
        bind(JobSchedulerPulseListener.class).in(Singleton.class);

        // The indexing service: its data model registry (entities and groups), its controller with
        // the command handlers of the set.
        bind(com.lanritec.platform.indexer.internal.engine.model.registry.IndexingRegistryImpl.class).in(Singleton.class);
        // EntityIndexingRegistry and GroupIndexingRegistry both link to the singleton
        // IndexingRegistryImpl, so entities and groups are kept in one registry.
        bind(com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry.class)
                .to(com.lanritec.platform.indexer.internal.engine.model.registry.IndexingRegistryImpl.class);
        bind(com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry.class)
                .to(com.lanritec.platform.indexer.internal.engine.model.registry.IndexingRegistryImpl.class);
        // The controller is a singleton. The CommandHandler set it can take is filled in two
        // places below, from the indexing handlers and from the publication handlers.
        bind(com.lanritec.platform.indexer.infrastructure.controller.IndexingController.class)
                .to(com.lanritec.platform.indexer.internal.infrastructure.controller.IndexingControllerImpl.class).in(Singleton.class);
        // The BI server's REST service.
        bind(com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI.class)
                .to(com.lanritec.platform.indexer.internal.storage.pegabi.PegaBIRestConnectImpl.class);
        // The search upgrade, a job scheduler rule (Job.UPGRADE) whose action runs the upgrade tasks.
        bind(com.lanritec.platform.indexer.infrastructure.facade.upgrade.JobSchedulerFacade.class)
                .to(com.lanritec.platform.indexer.internal.infrastructure.facade.upgrade.JobSchedulerFacadeImpl.class);
        bind(com.lanritec.platform.indexer.infrastructure.facade.upgrade.DataAdminProductFacade.class)
                .to(com.lanritec.platform.indexer.internal.infrastructure.facade.upgrade.DataAdminProductFacadeImpl.class);
        bind(com.lanritec.platform.indexer.infrastructure.upgrade.InstallationManager.class)
                .to(com.lanritec.platform.indexer.internal.infrastructure.upgrade.InstallationManagerImpl.class);
        bind(com.lanritec.platform.search.upgrade.JobInfrastructure.class)
                .to(com.lanritec.platform.indexer.internal.infrastructure.upgrade.JobInfrastructureImpl.class);
        // UpgradeTask is a set multibinding with one element here, PublishDefaultDataModelTask;
        // other modules may add their own tasks.
        Multibinder.newSetBinder(binder(), com.lanritec.platform.search.upgrade.UpgradeTask.class).addBinding()
                .to(com.lanritec.platform.indexer.internal.infrastructure.upgrade.PublishDefaultDataModelTask.class);
        // UpgradeAction is scoped singleton before it joins the JobAction set, so the set element
        // and any direct injection of UpgradeAction are one object.
        bind(com.lanritec.platform.indexer.internal.infrastructure.upgrade.UpgradeAction.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), com.lanritec.platform.search.upgrade.JobAction.class).addBinding()
                .to(com.lanritec.platform.indexer.internal.infrastructure.upgrade.UpgradeAction.class);
        bind(com.lanritec.platform.search.upgrade.JobManager.class)
                .to(com.lanritec.platform.indexer.internal.infrastructure.upgrade.JobManagerImpl.class).in(Singleton.class);
        bind(com.lanritec.pegarules.priv.search.nextgen.SearchUpgradeAPI.class)
                .to(com.lanritec.platform.indexer.internal.infrastructure.upgrade.DefaultSearchUpgradeAPI.class);
        // The rule-level indexing commands and status of the search service and of BI, the
        // handlers of the indexing commands, the incremental queue processors.
        bind(com.lanritec.pegarules.priv.biindexing.IndexingCommandAPI.class)
                .to(com.lanritec.platform.indexer.internal.storage.srs.rulebridge.SRSIndexingEngineImpl.class);
        bind(com.lanritec.pegarules.priv.biindexing.IndexingStatusAPI.class)
                .to(com.lanritec.platform.indexer.internal.storage.srs.rulebridge.SRSStatusEngineImpl.class);
        // One BIIndexingEngineImpl answers BIIndexingEngine, BICommandAPI and BIStatusAPI, so
        // commands issued and status read go through the same engine.
        bind(com.lanritec.platform.indexer.internal.storage.pegabi.rulebridge.BIIndexingEngineImpl.class).in(Singleton.class);
        bind(com.lanritec.platform.indexer.storage.pegabi.BIIndexingEngine.class)
                .to(com.lanritec.platform.indexer.internal.storage.pegabi.rulebridge.BIIndexingEngineImpl.class);
        bind(com.lanritec.pegarules.priv.biindexing.BICommandAPI.class)
                .to(com.lanritec.platform.indexer.internal.storage.pegabi.rulebridge.BIIndexingEngineImpl.class);
        bind(com.lanritec.pegarules.priv.biindexing.BIStatusAPI.class)
                .to(com.lanritec.platform.indexer.internal.storage.pegabi.rulebridge.BIIndexingEngineImpl.class);
        // Only injection points qualified @Indexing.Incremental receive
        // IncrementalQueueProcessorManager; an unqualified QueueProcessorManager has no binding
        // here.
        bind(com.lanritec.platform.indexer.engine.facade.queue.QueueProcessorManager.class)
                .annotatedWith(com.lanritec.platform.search.dispatcher.Indexing.Incremental.class)
                .to(com.lanritec.platform.indexer.internal.engine.facade.queue.IncrementalQueueProcessorManager.class);
        // This newSetBinder and the one for publication further down name the same CommandHandler
        // type, so Guice merges them into one set. In this module it holds five indexing handlers
        // and two publication handlers.
        Multibinder<com.lanritec.platform.indexer.infrastructure.controller.CommandHandler> indexingCommandHandlers =
                Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.infrastructure.controller.CommandHandler.class);
        indexingCommandHandlers.addBinding().to(com.lanritec.platform.indexer.internal.infrastructure.controller.IndexingCommandHandlers.StartEntity.class);
        indexingCommandHandlers.addBinding().to(com.lanritec.platform.indexer.internal.infrastructure.controller.IndexingCommandHandlers.StartGroup.class);
        indexingCommandHandlers.addBinding().to(com.lanritec.platform.indexer.internal.infrastructure.controller.IndexingCommandHandlers.CancelEntity.class);
        indexingCommandHandlers.addBinding().to(com.lanritec.platform.indexer.internal.infrastructure.controller.IndexingCommandHandlers.CancelGroup.class);
        indexingCommandHandlers.addBinding().to(com.lanritec.platform.indexer.internal.infrastructure.controller.IndexingCommandHandlers.PurgeEntity.class);
        // Indexing: the remote changes of other nodes reach every remote change dispatcher.
        Multibinder.newSetBinder(binder(), RemoteChangeDispatcher.class);
        // The compound consumer is a singleton, so all remote changes pass through one consumer
        // object.
        bind(RemoteChangeConsumer.class).to(CompoundRemoteChangeConsumer.class).in(Singleton.class);
        // Indexing: the @Indexing event bus, the batch queue (a queue processor whose
        // messages reach the queue item dispatcher), the request handlers, the facades, the cancel
        // strategies, the generators of generated properties and the exception handlers.
        bind(com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade.class)
                .to(com.lanritec.platform.indexer.internal.engine.facade.database.DatabaseFacadeImpl.class);
        bind(com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade.class)
                .to(com.lanritec.platform.indexer.internal.engine.facade.database.attachment.AttachmentFacadeImpl.class);
        // Bound to a provider class without a scope, so each injection calls the provider's get
        // again.
        bind(com.lanritec.platform.indexer.internal.engine.facade.database.attachment.AttachmentLowLevelDatabaseOps.class)
                .toProvider(com.lanritec.platform.indexer.internal.engine.facade.database.attachment.AttachmentLowLevelDatabaseOps.AttachmentLowLevelDatabaseOpsProvider.class);
        bind(com.lanritec.platform.indexer.internal.engine.serializer.AttachmentTranslator.class)
                .toProvider(com.lanritec.platform.indexer.internal.engine.serializer.AttachmentTranslator.AttachmentTranslatorProvider.class);
        // The SRS converter is the one UnstructuredDataConverter, shared as a singleton.
        bind(com.lanritec.platform.indexer.internal.engine.serializer.UnstructuredDataConverter.class)
                .to(com.lanritec.platform.indexer.internal.storage.srs.serializer.SRSUnstructuredDataConverter.class).in(Singleton.class);
        bind(com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade.class)
                .to(com.lanritec.platform.indexer.internal.engine.facade.database.ds.DatabaseIndexingProgressFacadeImpl.class);
        bind(com.lanritec.platform.indexer.engine.processing.CancelStatusUpdater.class)
                .to(com.lanritec.platform.indexer.internal.engine.processing.cancel.CancelStatusUpdaterImpl.class);
        // The same CancelStatusStrategy serves both the @Indexing.BatchDequeue and the
        // @Indexing.EntityDequeue keys. The binding is unscoped, so the two keys need not share an
        // instance.
        bind(com.lanritec.platform.indexer.engine.processing.CancelStrategy.class).annotatedWith(com.lanritec.platform.search.dispatcher.Indexing.BatchDequeue.class)
                .to(com.lanritec.platform.indexer.internal.engine.processing.cancel.CancelStatusStrategy.class);
        bind(com.lanritec.platform.indexer.engine.processing.CancelStrategy.class).annotatedWith(com.lanritec.platform.search.dispatcher.Indexing.EntityDequeue.class)
                .to(com.lanritec.platform.indexer.internal.engine.processing.cancel.CancelStatusStrategy.class);
        // One DefaultQueueItemDispatcher per injector handles the queue items.
        bind(com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher.class)
                .to(com.lanritec.platform.indexer.internal.engine.processing.DefaultQueueItemDispatcher.class).in(Singleton.class);
        // The RequestHandler set gets three handlers here and a fourth, ModelChangeRequestHandler,
        // from the second newSetBinder call further down, which merges into the same set.
        Multibinder<com.lanritec.platform.indexer.infrastructure.processing.RequestHandler> requestHandlers =
                Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.infrastructure.processing.RequestHandler.class);
        requestHandlers.addBinding().to(com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequestHandler.class);
        requestHandlers.addBinding().to(com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkIndexRequestHandler.class);
        requestHandlers.addBinding().to(com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk.BulkAttachmentRequestHandler.class);
        // Six generators go into this set: three bound by class, and three IsExternalGenerator
        // instances added by the loop below.
        Multibinder<com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator> generators =
                Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator.class);
        generators.addBinding().to(com.lanritec.platform.indexer.internal.engine.serializer.generator.ClassGroupGenerator.class);
        generators.addBinding().to(com.lanritec.platform.indexer.internal.engine.serializer.generator.WorkInstanceNameGenerator.class);
        generators.addBinding().to(com.lanritec.platform.indexer.internal.engine.serializer.generator.RuleCollapsePropertyGenerator.class);
        // Each pass adds a separate IsExternalGenerator built with one of the three names. A
        // toInstance element is that very object for every injection of the set.
        for (String external : new String[] {"DataIsExternalGenerator", "WorkIsExternalGenerator", "RuleIsExternalGenerator"}) {
            generators.addBinding().toInstance(new com.lanritec.platform.indexer.internal.engine.serializer.generator.IsExternalGenerator(external));
        }
        // The anonymous TypeLiteral keeps the wildcard generic AbstractExceptionHandler<?> as the
        // element type, which a class literal could not express.
        Multibinder<com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler<?>> exceptionHandlers =
                Multibinder.newSetBinder(binder(), new TypeLiteral<com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler<?>>() { });
        // Fourteen exception handlers are added, one binding per class in List.of order. The first
        // eight come from the engine error package, four are SRS storage handlers and two are BI
        // storage handlers.
        for (Class<? extends com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler<?>> handler : List.of(
                com.lanritec.platform.indexer.internal.engine.error.handler.DefaultExceptionHandler.class,
                com.lanritec.platform.indexer.internal.engine.error.handler.RuntimeExceptionHandler.class,
                com.lanritec.platform.indexer.internal.engine.error.handler.DatabaseIndexingExceptionHandler.class,
                com.lanritec.platform.indexer.internal.engine.error.handler.FailedPurgeExceptionHandler.class,
                com.lanritec.platform.indexer.internal.engine.error.handler.IndexingFailedExceptionHandler.class,
                com.lanritec.platform.indexer.internal.engine.error.handler.IndexingResponseExceptionHandler.class,
                com.lanritec.platform.indexer.internal.engine.error.handler.QueueExceptionHandler.class,
                com.lanritec.platform.indexer.internal.engine.error.handler.TypeConversionExceptionHandler.class,
                com.lanritec.platform.indexer.internal.storage.srs.error.AuthenticationExceptionHandler.class,
                com.lanritec.platform.indexer.internal.storage.srs.error.ConnectionFailedExceptionHandler.class,
                com.lanritec.platform.indexer.internal.storage.srs.error.LargePayloadExceptionHandler.class,
                com.lanritec.platform.indexer.internal.storage.srs.error.StorageFailedExceptionHandler.class,
                com.lanritec.platform.indexer.internal.storage.pegabi.error.PegaBINoResponseExceptionHandler.class,
                com.lanritec.platform.indexer.internal.storage.pegabi.error.PegaBIResponseExceptionHandler.class)) {
            exceptionHandlers.addBinding().to(handler);
        }
        // Data model publication (the API, the controller's publication commands, the flows of the
        // search and reporting service with their property adders and the virtual entities), the
        // registry's updaters by storage, and the capability action that publishes the default model.
        bind(com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.class)
                .to(com.lanritec.platform.indexer.internal.publication.rulebridge.PublicationAPIImpl.class);
        Multibinder<com.lanritec.platform.indexer.infrastructure.controller.CommandHandler> commandHandlers =
                Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.infrastructure.controller.CommandHandler.class);
        commandHandlers.addBinding().to(com.lanritec.platform.indexer.internal.publication.controller.PublicationCommandHandlers.Publish.class);
        commandHandlers.addBinding().to(com.lanritec.platform.indexer.internal.publication.controller.PublicationCommandHandlers.Unpublish.class);
        // PublishDefaultDataModelAction is an element of the CapabilityAction set.
        Multibinder.newSetBinder(binder(), CapabilityAction.class).addBinding()
                .to(com.lanritec.platform.indexer.internal.publication.controller.capability.PublishDefaultDataModelAction.class);
        // The @Named("CapabilityActionIndexingRegistry") key also links to the singleton
        // IndexingRegistryImpl, so the capability action sees the same registry as the rest of
        // indexing.
        bind(com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry.class)
                .annotatedWith(Names.named("CapabilityActionIndexingRegistry"))
                .to(com.lanritec.platform.indexer.internal.engine.model.registry.IndexingRegistryImpl.class);
        // indexingBatchQueue takes this ApplicationFacade to find the application that owns a
        // saved rule's ruleset.
        bind(com.lanritec.platform.indexer.publication.facade.ApplicationFacade.class)
                .to(com.lanritec.platform.indexer.internal.publication.facade.ApplicationFacadeImpl.class);
        // Two ClassRecordReader instances, one per class name (Rule-Obj-CaseType and
        // Rule-DataObject), make up the RelevantInformationReader set.
        Multibinder<com.lanritec.platform.indexer.internal.publication.facade.relevant.RelevantInformationReader> readers =
                Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.internal.publication.facade.relevant.RelevantInformationReader.class);
        readers.addBinding().toInstance(new com.lanritec.platform.indexer.internal.publication.facade.relevant.ClassRecordReader("Rule-Obj-CaseType"));
        readers.addBinding().toInstance(new com.lanritec.platform.indexer.internal.publication.facade.relevant.ClassRecordReader("Rule-DataObject"));
        // Seven property adders fill this set, covering class group, work instance name, the three
        // is-external flags, rule collapse and the case attachment virtual class.
        Multibinder<com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder> adders =
                Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder.class);
        adders.addBinding().to(com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.ClassGroupPropertyAdder.class);
        adders.addBinding().to(com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.WorkInstanceNamePropertyAdder.class);
        adders.addBinding().to(com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.WorkIsExternalPropertyAdder.class);
        adders.addBinding().to(com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.DataIsExternalPropertyAdder.class);
        adders.addBinding().to(com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.RuleIsExternalPropertyAdder.class);
        adders.addBinding().to(com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.RuleCollapsePropertyAdder.class);
        adders.addBinding().to(com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.CaseAttachmentVirtualClassPropertyAdder.class);
        // SearchPropertySource is the ModelPropertySource element added here.
        Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.publication.metadata.ModelPropertySource.class).addBinding()
                .to(com.lanritec.platform.indexer.internal.publication.metadata.SearchPropertySource.class);
        // Maps the search service to its DeploymentLevelUpdater. A storage service without an
        // entry has no StorageLevelUpdater in this map.
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), com.lanritec.platform.search.dispatcher.ExternalStorageService.class,
                com.lanritec.platform.indexer.engine.model.management.DataModelUpdater.StorageLevelUpdater.class)
                .addBinding(com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl.SEARCH_SERVICE)
                .to(com.lanritec.platform.indexer.internal.engine.model.updater.DeploymentLevelUpdater.class);
        // DataModelUpdater resolves to UpdaterSelector, which can be given the StorageLevelUpdater
        // map bound just above.
        bind(com.lanritec.platform.indexer.engine.model.management.DataModelUpdater.class)
                .to(com.lanritec.platform.indexer.internal.engine.model.updater.UpdaterSelector.class);
        bind(com.lanritec.platform.indexer.engine.model.management.DataModelReloader.class)
                .to(com.lanritec.platform.indexer.internal.engine.model.management.DataModelReloaderImpl.class);
        bind(com.lanritec.platform.indexer.engine.model.management.DataModelPublisher.class)
                .to(com.lanritec.platform.indexer.internal.engine.model.management.DataModelPublisherImpl.class);
        // indexingBatchQueue takes this DataModelFacade to fetch an application's model pages.
        bind(com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade.class)
                .to(com.lanritec.platform.indexer.internal.infrastructure.facade.DataModelFacadeImpl.class);
        // The indexing code's own UTC clock; indexingBatchQueue stamps each model change request
        // with its millis.
        bind(Clock.class).annotatedWith(com.lanritec.platform.search.dispatcher.Indexing.class).toInstance(Clock.systemUTC());
        // The handlers of model change requests and of raw queue items (model reload on a stale model).
        bind(com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequestHandler.class).in(Singleton.class);
        // ModelChangeRequestHandler is scoped singleton on the line above, so the element added to
        // the RequestHandler set is that shared instance.
        Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.infrastructure.processing.RequestHandler.class).addBinding()
                .to(com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequestHandler.class);
        bind(com.lanritec.platform.indexer.internal.engine.processing.request.SafeModelUpdaterHandler.class).in(Singleton.class);
        // SafeModelUpdaterHandler is scoped singleton on the line above and is the
        // RawRequestHandler element added here.
        Multibinder.newSetBinder(binder(), com.lanritec.platform.indexer.infrastructure.processing.RawRequestHandler.class).addBinding()
                .to(com.lanritec.platform.indexer.internal.engine.processing.request.SafeModelUpdaterHandler.class);
    }

    /** Legacy pages of the engine thread's page layer. */
    @Provides
    com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory legacyPageAdapterFactory(PRThread aThread) {
        // Creates a page with empty class and name only to reach its adapter factory. The cast
        // expects the thread to make LegacyPageAdapter pages, as the page functions given to
        // EngineThread below do; any other page type throws ClassCastException. The method is
        // unscoped, so each injection creates one such page.
        return ((LegacyPageAdapter) aThread.createPage("", "")).getAdapterFactory();
    }

    /** The search and reporting service's flow of the platform model: the property adders, then the virtual entities. */
    @com.google.inject.multibindings.ProvidesIntoSet
    com.lanritec.platform.indexer.publication.flow.FlowDefinition srsPlatformFlow(
            com.lanritec.platform.indexer.internal.publication.flow.PropertyAdderTransformer aAdders,
            com.lanritec.platform.indexer.internal.storage.srs.flow.AddVirtualEntityTransformer aVirtualEntities,
            com.lanritec.platform.indexer.internal.storage.srs.publisher.SRSSender aSender) {
        // Contributes one element to the FlowDefinition set through @ProvidesIntoSet. This module
        // adds three, all for SEARCH_SERVICE and told apart by the names Platform, Application and
        // Unpublish.
        return new com.lanritec.platform.indexer.publication.flow.FlowDefinition(
                com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl.SEARCH_SERVICE, "Platform",
                java.util.List.of(aAdders, aVirtualEntities), aSender);
    }

    /** The search and reporting service's flow of the applications' models: the property adders. */
    @com.google.inject.multibindings.ProvidesIntoSet
    com.lanritec.platform.indexer.publication.flow.FlowDefinition srsApplicationFlow(
            com.lanritec.platform.indexer.internal.publication.flow.PropertyAdderTransformer aAdders,
            com.lanritec.platform.indexer.internal.storage.srs.publisher.SRSSender aSender) {
        // Uses the same kinds of adders and sender as the platform flow, but without
        // AddVirtualEntityTransformer. This module gives PropertyAdderTransformer and SRSSender no
        // scope, so the flows share them only if those classes scope themselves.
        return new com.lanritec.platform.indexer.publication.flow.FlowDefinition(
                com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl.SEARCH_SERVICE, "Application",
                java.util.List.of(aAdders), aSender);
    }

    /** The search and reporting service's flow that removes models. */
    @com.google.inject.multibindings.ProvidesIntoSet
    com.lanritec.platform.indexer.publication.flow.FlowDefinition srsUnpublishFlow(
            com.lanritec.platform.indexer.internal.storage.srs.publisher.SRSSender aSender) {
        // The transformer list is empty; apart from the name, that is the only difference from the
        // other two flows.
        return new com.lanritec.platform.indexer.publication.flow.FlowDefinition(
                com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl.SEARCH_SERVICE, "Unpublish",
                java.util.List.of(), aSender);
    }

    @Provides
    IPresenceQueryEngine presenceQueryEngine(PresenceDataGrid aDataGrid) {
        // Unscoped: each injection asks the singleton data grid again, so whether callers share
        // one query engine is up to PresenceDataGridDatabase.
        return aDataGrid.getPresenceQueryEngine();
    }

    @Provides
    @Named("CurrentNodeId")
    String currentNodeId(PegaNode aNode) {
        // Each injection of @Named("CurrentNodeId") String reads the id from the node again; a
        // plain String injection does not match this provider.
        return aNode.getNodeUniqueID();
    }

    @Provides
    ClusterConfiguration clusterConfiguration(SystemSettings aSettings) {
        // The port setting is optional: null becomes 0, and any other value is trimmed and parsed.
        // So " 5701 " gives 5701, while "abc" throws NumberFormatException when the configuration
        // is provided.
        String port = aSettings.getDynamic("cluster", "port");
        // The name, members and member-name settings go into ClusterConfiguration unchanged, nulls
        // included. The provider is unscoped, so the settings are read again on every injection.
        return new ClusterConfiguration(aSettings.getDynamic("cluster", "name"), port == null ? 0 : Integer.parseInt(port.trim()),
                aSettings.getDynamic("cluster", "members"), aSettings.getDynamic("cluster", "member-name"));
    }

    @Provides
    @Named("UseSystemTickerAlways")
    boolean useSystemTickerAlways(SystemSettings aSettings) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing setting
        // (null) or a value such as "yes" means false.
        return Boolean.parseBoolean(aSettings.getDynamic("ticker", "UseSystemTickerAlways"));
    }

    // The search's services reach IndexHelper, which needs the security core's JWTAccess (SecurityCoreModule), so
    // they are made on first use from the injector: an injector of this module alone still builds.

    @Provides
    IndexHelperAPI indexHelperAPI(Injector aInjector) {
        // Unscoped, so each IndexHelperAPI injection looks up IndexHelper again; whether that
        // yields a new object depends on IndexHelper's own scope.
        return aInjector.getInstance(IndexHelper.class);
    }

    @Provides
    @Singleton
    PegaIndexManager pegaIndexManager(Injector aInjector) {
        // @Singleton on a provider method caches its result. The injector lookup runs once, at
        // first use, and later injections get the same object; the two providers below behave the
        // same way.
        return aInjector.getInstance(PegaIndexManagerImpl.class);
    }

    @Provides
    @Singleton
    PegaSearchProvider pegaSearchProvider(Injector aInjector) {
        return aInjector.getInstance(PegaSearchProviderImpl.class);
    }

    @Provides
    @Singleton
    PegaSearchManager pegaSearchManager(Injector aInjector) {
        return aInjector.getInstance(PegaSearchManagerImpl.class);
    }

    @Provides
    Delayer delayer() {
        // Unscoped: each Delayer injection gets a new one from Delayer.createActive.
        return Delayer.createActive();
    }

    /**
     * The search's incremental index writer (its direct bulk sends each page at once), joined to the engine
     * thread's database as the engine's save is: each instance of an indexed class (under Rule-, Work- or
     * Data-) saved or deleted through it reaches the writer. The indexers' queue processors are registered with it.
     */
    @Provides
    @Singleton
    IncrementalIndexWriter incrementalIndexWriter(Injector aInjector, PRThread aThread) {
        // The IndexProvider instance is requested and discarded, so it is created before the
        // writer is built.
        aInjector.getInstance(IndexProvider.class);
        IndexHelper indexHelper = aInjector.getInstance(IndexHelper.class);
        // The writer is put together from injector lookups. IndexHelper is fetched once into a
        // local, so the writer and the save hook below use the same object. The bulk provider
        // argument is a new instance made by the singleton PegaBulkIndexProvider.
        IncrementalIndexWriter writer = new IncrementalIndexWriter(aInjector.getInstance(SearchNodeStatus.class),
                aInjector.getInstance(SearchConfig.class), aInjector.getInstance(FTSSettings.class),
                aInjector.getInstance(FTSDataModelCacheImpl.class), aInjector.getInstance(PegaBulkIndexProvider.class).createInstance(1, false),
                aInjector.getInstance(PRSessionProviderForModules.class), indexHelper);
        // The save stands whatever its indexing does: a failure is logged.
        ((EngineDatabase) aThread.getDatabase()).addSaveHook((page, deleted) -> {
            // The hook receives each page saved or deleted through the engine database, together
            // with a deleted flag; the page's class decides whether indexing applies.
            String className = page.getString("pxObjClass");
            try {
                // getIndexType gives null for a class without an index, and such saves are
                // skipped. The lookup is inside the try, so its own failure is logged as well.
                IndexType type = indexHelper.getIndexType(className);
                if (type != null) {
                    // Passes ThreadContainer.get() at save time rather than the injected aThread,
                    // so the writer gets whichever thread is current when the save runs.
                    writer.performIncrementalIndexUpdate(page, deleted, type, page.getString("pzInsKey"), className, null, false, ThreadContainer.get());
                }
            } catch (DatabaseException | RuntimeException e) {
                // Only DatabaseException and RuntimeException are caught, so an Error still
                // propagates into the save. The log message names the instance by its pzInsKey.
                new LogHelper(IncrementalIndexWriter.class).error(e, "Indexing the saved instance %s failed", page.getString("pzInsKey"));
            }
        });
        // The method is @Singleton, so the hook above is added to the engine database once per
        // injector; without the scope, each injection would add another hook.
        return writer;
    }

    /** The engine thread's queue processor messages: its database's commit and rollback reach them. */
    @Provides
    @Singleton
    QueueProcessorMessageManager queueProcessorMessageManager(PRThread aThread, QueueProcessorMessageManagers aManagers) {
        // Singleton, so the manager is looked up once. forThread gets the injected engine thread,
        // not whatever thread is current when the manager is used.
        return aManagers.forThread(aThread);
    }

    /** The queue processor tracer's requests, in the cluster's map QueueProcessorTraceRequests. */
    @Provides
    @TracerDistributedMap
    DistributedMapProvider tracerDistributedMapProvider(DistributedMapController aMaps) {
        // The returned DistributedMapProvider is a lambda, so the controller is asked for the map
        // each time the provider is used rather than once here.
        return () -> aMaps.getOrCreateDistributedMap("QueueProcessorTraceRequests",
                com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo.class, 0);
    }

    /** The indexing service's event bus; the progress of an entity starts and completes with the generation of its bulks. */
    @Provides
    @Singleton
    @com.lanritec.platform.search.dispatcher.Indexing
    com.google.common.eventbus.EventBus indexingEventBus(
            com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkGenerationProgressRecorder aRecorder) {
        // Guava's EventBus calls subscribers on the posting thread. An exception thrown by a
        // subscriber is logged by the bus instead of reaching the poster.
        com.google.common.eventbus.EventBus bus = new com.google.common.eventbus.EventBus("indexing");
        // The recorder is registered before the bus is returned, so no event posted on the
        // injected bus misses it; as a singleton, the bus is one per injector.
        bus.register(aRecorder);
        return bus;
    }

    /**
     * The batch indexing queue: a queue processor whose messages reach the queue item dispatcher. A property or
     * relevant record saved (or deleted) through the engine thread's database queues on it the model change of its
     * ruleset's application, when the search service has that application's model. Its messages are the current
     * thread's (the engine thread's are made here).
     */
    @Provides
    @Singleton
    @com.lanritec.platform.search.dispatcher.Indexing.Batch
    com.lanritec.platform.indexer.engine.facade.queue.QueueFacade indexingBatchQueue(QueueProcessorMessageManager aMessageManager,
            PRThread aThread, com.lanritec.platform.indexer.publication.facade.ApplicationFacade aApplications,
            com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade aModels,
            @com.lanritec.platform.search.dispatcher.Indexing Clock aClock) {
        // One IndexingQueueFacade over BATCH_QUEUE is both returned and captured by the save hook,
        // so model changes from saves and enqueues by callers go through the same facade.
        com.lanritec.platform.indexer.engine.facade.queue.QueueFacade queue = new com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueFacade(
                com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueFacade.BATCH_QUEUE);
        com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl search = com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl.SEARCH_SERVICE;
        ((EngineDatabase) aThread.getDatabase()).addSaveHook((page, deleted) -> {
            String className = page.getString("pxObjClass");
            // Only property rules and relevant records trigger a model change. Their ruleset is in
            // different fields: pyRuleSet for a Rule-Obj-Property page and pyRuleSetName for a
            // Data-Tag-RelevantRecord page.
            if ("Rule-Obj-Property".equals(className) || "Data-Tag-RelevantRecord".equals(className)) {
                String ruleset = page.getString("Rule-Obj-Property".equals(className) ? "pyRuleSet" : "pyRuleSetName");
                // If the ruleset belongs to no application, the Optional is empty and nothing is
                // queued. Otherwise the application's model pages are fetched, and a request is
                // queued only when one of them has pyModelType equal to the search service's
                // prefix. The request carries the instance key, the @Indexing clock's millis and a
                // new tracking id. The deleted flag is not read, so a delete queues the same
                // request as a save.
                aApplications.fetchApplicationOfRuleset(ruleset).filter(application -> aModels.fetchModelPages(List.of(application.getName()),
                        com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType.APPLICATIONS).stream()
                        .anyMatch(model -> search.getPrefix().equals(model.getString("pyModelType"))))
                        .ifPresent(application -> queue.enqueue(com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequest
                                .ofApplication(search, application, ruleset, page.getString("pzInsKey"), aClock.millis(),
                                        new com.lanritec.platform.search.TrackingIdGenerator().nextTrackingId())));
            }
        });
        // The provider is @Singleton, so the save hook above is added once per injector, just as
        // the index writer's is.
        return queue;
    }

    /** The current engine thread. */
    @Provides
    Supplier<PRThread> currentThread() {
        // The method reference reads ThreadContainer on each get, so a caller sees the thread
        // current at that moment, which can differ from the singleton PRThread.
        return ThreadContainer::get;
    }

    /** The database of the engine thread. */
    @Provides
    Database database(PRThread aThread) {
        // Unscoped, but it returns the database of the singleton engine thread, so unqualified
        // Database injections all reach that one database.
        return aThread.getDatabase();
    }

    @Provides
    @Singleton
    IdyManager idyManager(IdyConfig aConfig, ILibraryRuntime aLibraryRuntime) {
        // The manager gets a single linkage handler, built around the injected library runtime,
        // which is the stub LibraryRuntime bound in configure.
        return new IdyManagerImpl(aConfig, List.of(new IdyLibraryCallLinkageHandler(aLibraryRuntime)));
    }

    @Provides
    @Singleton
    PageFactory pageFactory() {
        // One page factory for the node: engineThread and asyncRequestorThread both create their
        // pages with it.
        return new PageFactoryImpl();
    }

    @Provides
    @Singleton
    PRThread engineThread(PageFactory aPageFactory, ClipboardQueryResolver aResolver, PRDataProviderForModules aData) {
        // The page function gives each new page its own empty MapProvider as backing data and
        // wraps it as a LegacyPageAdapter. The cast to PageInternal expects the factory's pages to
        // implement it. Casting the data provider to JdbcDataProvider holds because the
        // dataProvider method returns one.
        EngineThread thread = new EngineThread((className, name) -> LegacyPageAdapter.create(
                (PageInternal) aPageFactory.createPage(className, name, new MapProvider()), aPageFactory, null, aResolver),
                new EngineDatabase((JdbcDataProvider) aData));
        // The archival run's batch activity: runs the service (a manager service or one of their tasks) it is given.
        thread.getActivities().register("pzDataBrokerService", (aThread, aPage, aParameters) -> {
            ((com.lanritec.pegarules.priv.logicaldatastore.archivebroker.DataBrokerService) aParameters.getParameterValue("DataBrokerService")).runService();
            // This line is reached only after runService returns; if runService throws, the
            // activity ends with that exception. The message uses the service's runtime simple
            // name, so a service of class X yields "X ran".
            return aParameters.getParameterValue("DataBrokerService").getClass().getSimpleName() + " ran";
        });
        // Singleton: every unqualified PRThread injection gets this thread, including the
        // Database, legacy adapter factory, index writer and batch queue providers.
        return thread;
    }

    /** The thread of an async requestor: a transaction of its own, the node thread's rules, application and access group. */
    @Provides
    @Named("AsyncRequestor")
    PRThread asyncRequestorThread(PRThread aNodeThread, PageFactory aPageFactory, ClipboardQueryResolver aResolver, PRDataProviderForModules aData) {
        // The cast holds when the unqualified PRThread is the one engineThread builds.
        EngineThread node = (EngineThread) aNodeThread;
        // The new thread has its own EngineDatabase over the same data provider. The third
        // argument shares the node's activity registry, so pzDataBrokerService, registered on the
        // engine thread, runs here too.
        EngineThread thread = new EngineThread((className, name) -> LegacyPageAdapter.create(
                (PageInternal) aPageFactory.createPage(className, name, new MapProvider()), aPageFactory, null, aResolver),
                new EngineDatabase((JdbcDataProvider) aData), node.getActivities());
        // its saves reach what hears the engine thread's (the search's index writer, the model changes)
        ((EngineDatabase) thread.getDatabase()).addSaveHook(((EngineDatabase) node.getDatabase())::saved);
        // The application is set once, when the thread is made, so a later setApplication on the
        // node thread does not reach async threads built before it.
        thread.setApplication(node.getApplication());
        // The access group is likewise a one-time copy of the string on the node's thread page.
        thread.getThreadPage().putString("pxCurrentAccessGroup", node.getThreadPage().getString("pxCurrentAccessGroup"));
        // Unscoped and qualified @Named("AsyncRequestor"): each injection builds a new thread with
        // a new database, and that database gets its own forwarding hook.
        return thread;
    }

    @Provides
    @Singleton
    PRDataProviderForModules dataProvider(SystemSettings aSettings) {
        JdbcDataProvider provider = new JdbcDataProvider(aSettings);
        // The provider is a singleton, so createSchema runs once, before the provider is handed to
        // anyone, and its first consumer already finds the tables made. If createSchema throws,
        // provisioning of the data provider fails with it.
        provider.createSchema();
        return provider;
    }

    private static ThreadFactory daemon(String aName) {
        // Each thread is a daemon, so an idle executor does not keep the JVM from exiting. Every
        // thread from one factory gets the same name; daemon("registry-tasks") names each of its
        // threads registry-tasks.
        return runnable -> {
            Thread thread = new Thread(runnable, aName);
            thread.setDaemon(true);
            return thread;
        };
    }

    @Provides
    @Singleton
    ScheduledExecutorService registryTasks() {
        // A single thread runs all scheduled registry tasks one after another, so a slow task
        // delays the next one.
        return Executors.newSingleThreadScheduledExecutor(daemon("registry-tasks"));
    }

    @Provides
    @Singleton
    @HeartbeatExecutor
    ExecutorService heartbeatExecutor() {
        // The heartbeat gets its own single thread under the @HeartbeatExecutor qualifier, apart
        // from the scheduled executor above, so it is not queued behind the registry tasks.
        return Executors.newSingleThreadExecutor(daemon("registry-heartbeat"));
    }
}
