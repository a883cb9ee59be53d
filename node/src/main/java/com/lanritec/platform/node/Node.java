package com.lanritec.platform.node;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.cluster.internal.SystemPulse;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.internal.etier.AsyncResource;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.platform.presence.PresenceServiceImpl;
import com.lanritec.platform.presence.listener.PresenceClusterMembershipListener;
import com.lanritec.platform.presence.listener.PresenceEventBusWrapper;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.lifecycle.ShutdownEvent;
import com.lanritec.pegarules.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.message.CoreMessage;
import com.lanritec.platform.message.PRTopic;
import com.lanritec.platform.message.PRTopicConfig;
import com.lanritec.pegarules.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.platform.message.internal.broadcast.NotificationModule;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.newappapi.internal.NewApplicationModule;
import com.lanritec.platform.executor.internal.PulseEventDispatcher;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.JobSchedulerPulseListener;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.pegamanagement.backgroundprocess.TierObservable;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthMonitorServiceImpl;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.stubs.engine.RuleBaseSeed;
import com.lanritec.stubs.engine.EngineDatabase;
import com.lanritec.pegarules.priv.search.nextgen.NodeSettings;
import com.lanritec.pegarules.priv.search.nextgen.Options;
import com.lanritec.platform.pegasearch.indexer.internal.IncrementalIndexWriter;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorMessageManagers;
import com.lanritec.platform.executor.queueprocessor.internal.trace.IQueueProcessorTraceManager;
import com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueConsumer;
import com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueFacade;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.engine.QueueConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;

/**
 * The node: builds the injector from the parts' modules, starts each service that has a start, runs
 * until it is stopped (Ctrl-C or SIGTERM) and then stops the services in reverse order.
 */
public final class Node {
    private static final LogHelper oLog = new LogHelper(Node.class);

    private final Deque<Service> started = new ArrayDeque<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private Injector injector;

    /** A started service: its name and how it stops. */
    private record Service(String name, Runnable stop) {
    }

    public static void main(String[] args) throws InterruptedException {
        Node node = new Node();
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop, "node-stop"));
        try {
            node.start();
        } catch (RuntimeException | Error e) {
            node.stop();
            throw e;
        }
        node.stopped.await();
    }

    public Injector getInjector() {
        return injector;
    }

    public synchronized void start() {
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule(), new NewApplicationModule());
        injector.getInstance(SecurityCore.class);
        started("security core", () -> { });
        SystemSettings settings = injector.getInstance(SystemSettings.class);
        PREngineProvider.setExec(() -> settings);
        ThreadContainer.set(injector.getInstance(PRThread.class));
        // The rule base's shipped records beside the schema (the new application builds on them).
        RuleBaseSeed.install(ThreadContainer.get());
        // The thread runs in the rule base's application and its administrators' access group (a queue
        // processor's message is queued in them).
        ((EngineThread) ThreadContainer.get()).getThreadPage().putString("pxCurrentAccessGroup", "Foundation:Administrators");
        ((EngineThread) ThreadContainer.get()).setApplication("Rule-Application Foundation!01.01.01");
        started("engine thread", () -> {
            ThreadContainer.set(null);
            PREngineProvider.setExec(null);
        });
        ServiceRegistry registry = injector.getInstance(ServiceRegistry.class);
        PegaNode node = injector.getInstance(PegaNode.class);
        register(registry, node);
        started("service registry", () -> {
            try {
                registry.shutdown();
            } catch (RegistryException e) {
                throw new IllegalStateException(e);
            }
        });
        ClusterProvider cluster = injector.getInstance(ClusterProvider.class);
        // The member's alias is the node id, unless the settings name the member otherwise.
        cluster.setNameForLocalMember(node.getNodeUniqueID());
        cluster.start(injector.getInstance(ClusterConfiguration.class));
        started("cluster member " + cluster.getLocalMember(), cluster::shutdown);
        SystemPulse pulse = injector.getInstance(SystemPulse.class);
        pulse.initialize(new LocalUUID(cluster.getLocalMember().getUUID()));
        started("system pulse", pulse::shutdown);
        PRModulesProvider.set(injector.getInstance(PRModulesProvider.class));
        CoreMessage.getInstance();
        NotificationModule.getInstance();
        started("messaging", () -> PRModulesProvider.set(null));
        // The remote changes that other nodes publish reach the remote change consumer.
        RemoteChangeConsumer remoteChanges = injector.getInstance(RemoteChangeConsumer.class);
        PRTopicConfig remoteChangeTopic = CoreMessage.getInstance().getNewBroadcastTopicConfig();
        remoteChangeTopic.setTopicName(RemoteChangeConsumer.TOPIC);
        remoteChangeTopic.setCallback(aChange -> remoteChanges.consumeRemoteChange(aChange, RemoteChangeConsumer.SEPARATOR));
        PRTopic<?> remoteChangeSubscription = CoreMessage.getInstance().createTopic(remoteChangeTopic);
        started("remote change consumer", remoteChangeSubscription::close);
        HealthMonitorServiceImpl healthMonitor = injector.getInstance(HealthMonitorServiceImpl.class);
        healthMonitor.registerHealthCheck(registry.getHealthCheck());
        injector.getInstance(PRSessionProviderForModules.class).getBatchUtils().register(AsyncResource.HEALTH_MONITOR_DAEMON, healthMonitor::runDaemon);
        healthMonitor.initialize();
        started("health monitor", healthMonitor::destroy);
        TierObservable tier = injector.getInstance(TierObservable.class);
        oLog.infoForced("Tier consistent: " + tier.isConsistent());
        tier.listenToConsistencyChanges((was, now) -> oLog.infoForced("Tier consistent: " + now));
        started("tier observable", () -> { });
        PresenceServiceImpl presence = injector.getInstance(PresenceServiceImpl.class);
        presence.start();
        // A member that leaves the cluster has its node's presence sessions cleared.
        cluster.getMembershipManager().addMembershipListener(new PresenceClusterMembershipListener(new PresenceEventBusWrapper()));
        started(presence.isStarted() ? "presence" : "presence (disabled)", presence::stop);
        PREngineProvider.setManagement(() -> healthMonitor::processCriticalError);
        PulseEventDispatcher jobSchedulerPulses = new PulseEventDispatcher(injector.getInstance(JobSchedulerPulseListener.class));
        pulse.addListener(jobSchedulerPulses);
        // The search upgrade's job scheduler rule (pzSearchUpgrade, in the rule base) runs this activity.
        ((EngineThread) injector.getInstance(PRThread.class)).getActivities().register("pzRunSearchUpgrade", (aThread, aPage, aParams) -> {
            injector.getInstance(SearchUpgradeAPI.class).runAutomaticUpgrade();
            ThreadContainer.get().getDatabase().commit();
            return null;
        });
        // The recovery activity that the search service's messages name: it resets the search service's published model.
        ((EngineThread) injector.getInstance(PRThread.class)).getActivities().register("pxResetSearchModel", (aThread, aPage, aParams) -> {
            String outcome = "Reset the search service's data model: " + injector.getInstance(com.lanritec.platform.indexer.internal.publication.facade
                    .ResetDataModelLogic.class).execute(com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl.SEARCH_SERVICE.getPrefix());
            ThreadContainer.get().getDatabase().commit();
            return outcome;
        });
        // As the engine's start does: the upgrade's rule is enabled when the product record says the search is not upgraded yet.
        injector.getInstance(SearchUpgradeAPI.class).enableUpgrade();
        ThreadContainer.get().getDatabase().commit();
        injector.getInstance(JobSchedulerLifeCycleManager.class).registerJobSchedulers();
        oLog.infoForced("Job schedulers registered: " + injector.getInstance(JobInformationProvider.class).getAllResolvedJobsInfo().values());
        started("job schedulers", () -> {
            pulse.removeListener(jobSchedulerPulses);
            injector.getInstance(SchedulerService.class).shutDown();
            PREngineProvider.setManagement(null);
        });
        // The thread's queue messages reach their queues at its commits; each queue processor's
        // consumer (the standard one's, and each registered one's) takes them and its scheduled items.
        injector.getInstance(QueueProcessorMessageManager.class);
        // The search's index writer joins the thread's saves; its indexers' queue processors (batch indexing,
        // incremental indexing) are registered with it, so they get consumers below.
        injector.getInstance(IncrementalIndexWriter.class);
        QueueProcessorRegistrar queueProcessors = injector.getInstance(QueueProcessorRegistrar.class);
        queueProcessors.register("pzStandardProcessor", new QueueProcessorConfig(null, null, false));
        // The batch indexing queue: its messages' requests reach the indexing service's queue item dispatcher.
        IndexingQueueConsumer indexingRequests = injector.getInstance(IndexingQueueConsumer.class);
        ((EngineThread) injector.getInstance(PRThread.class)).getActivities().register(IndexingQueueConsumer.ACTIVITY, (aThread, aMessage, aParameters) -> {
            indexingRequests.consume(aMessage);
            return "";
        });
        queueProcessors.register(IndexingQueueFacade.BATCH_QUEUE, new QueueProcessorConfig(IndexingQueueConsumer.ACTIVITY, null, false));
        IQueueProcessorTraceManager queueTracer = injector.getInstance(IQueueProcessorTraceManager.class);
        queueProcessors.getQueueProcessorConfigs().forEach((name, config) -> {
            // Each consumer runs on a requestor thread of its own, as an async requestor does: its own transaction and queue messages.
            EngineThread consumerThread = (EngineThread) injector.getInstance(Key.get(PRThread.class, Names.named("AsyncRequestor")));
            injector.getInstance(QueueProcessorMessageManagers.class).forThread(consumerThread);
            QueueConsumer consumer = new QueueConsumer(consumerThread, (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class),
                    name, 1000, queueTracer::getSourceRequestorIDToTraceIfApplicable);
            consumer.start();
            started("queue consumer " + name, consumer::stop);
        });
        // The indexing service's registry of data models: the published records, loaded at the start.
        injector.getInstance(com.lanritec.platform.indexer.engine.model.management.DataModelUpdater.class).loadDataModels(
                injector.getInstance(com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade.class).fetchModelPages(
                        java.util.List.of(), com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType.ALL));
        started("data model registry", () -> { });
        // The search node: it starts (the node's record among the system nodes goes STARTING, then ACTIVE) and
        // the pulse's RRFTS entries re-initialize it.
        PegaSearchManager search = injector.getInstance(PegaSearchManager.class);
        search.initializeFTS();
        EngineDatabase.setUpdatesCacheHandler("RRFTS", aParameters -> reinitializeSearch(search, node.getNodeUniqueID(), aParameters));
        started("search node", () -> {
            EngineDatabase.setUpdatesCacheHandler("RRFTS", null);
            search.shutdownFTS();
        });
        node.setRunState(PegaNode.RunState.running);
        oLog.infoForced("Node started: " + started.size() + " services");
    }

    /**
     * An RRFTS pulse entry: its parameters (action=...|nodeId=...|data=...|indexDir=...) re-initialize this node's
     * search node, unless they name another node.
     */
    static void reinitializeSearch(PegaSearchManager aSearch, String aNodeId, String aParameters) {
        java.util.Map<String, String> parameters = new java.util.HashMap<>();
        for (String parameter : aParameters.split("\\|")) {
            int equals = parameter.indexOf('=');
            if (equals > 0) {
                parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
            }
        }
        String nodeId = parameters.get("nodeId");
        if (nodeId != null && !nodeId.equalsIgnoreCase(aNodeId)) {
            return;
        }
        Options.Builder options = new Options.Builder().action(parameters.get("action"));
        if (parameters.containsKey("data")) {
            options.nodeSettings(new NodeSettings.Builder().data(Boolean.parseBoolean(parameters.get("data")))
                    .indexDirectory(parameters.get("indexDir")).build());
        }
        aSearch.reinitializeFTS(options.build());
    }

    /** Registers this node as the "pega" service; its heartbeat keeps the registration alive. */
    private static void register(ServiceRegistry aRegistry, PegaNode aNode) {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        String process = ManagementFactory.getRuntimeMXBean().getName();
        try {
            aRegistry.register(ServiceDefinition.builder("pega").address(host).nodeId(aNode.getNodeUniqueID()).version(aNode.getVersion())
                    .state(() -> "running").meta("process", process).build());
        } catch (RegistryException e) {
            throw new IllegalStateException("Cannot register the node", e);
        }
    }

    private void started(String aName, Runnable aStop) {
        started.push(new Service(aName, aStop));
        oLog.infoForced("Started " + aName);
    }

    public synchronized void stop() {
        if (injector != null) {
            injector.getInstance(PegaNode.class).setRunState(PegaNode.RunState.shuttingDown);
        }
        // Listeners of the engine's shutdown event (the associated-requestor event threads) stop first.
        EventBus.publish(new ShutdownEvent("prepare_to_stop"));
        while (!started.isEmpty()) {
            Service service = started.pop();
            try {
                service.stop().run();
                oLog.infoForced("Stopped " + service.name());
            } catch (RuntimeException e) {
                oLog.error("Failed to stop " + service.name(), e);
            }
        }
        if (injector != null) {
            injector.getInstance(PegaNode.class).setRunState(PegaNode.RunState.stopped);
        }
        stopped.countDown();
    }
}
