/*
 * Starts the platform for scheduler tests: a Guice injector built on PlatformModule plus any extra
 * modules, a started cluster member, and a "pega" service registration for node NODE. Tests fetch
 * services through get, and close shuts down the scheduler, then the registry, then the cluster.
 * CountingJob records the time of each run and can be told to throw on every run.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.Job;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The platform as the node starts it for the job scheduler: the cluster member and this node's "pega" registration. */
public final class SchedulerRig implements AutoCloseable {
    /**
     * The node id under which jobs are published; the scheduler store upper-cases it to
     * "JOB-NODE".
     */
    public static final String NODE = "job-node";
    public final Injector injector;
    private final ClusterProvider cluster;
    private final ServiceRegistry registry;

    /**
     * PlatformModule always comes first, and any extra modules follow it in the order given.
     */
    public SchedulerRig(Module... aMore) throws Exception {
        Module[] modules = new Module[aMore.length + 1];
        modules[0] = new PlatformModule();
        System.arraycopy(aMore, 0, modules, 1, aMore.length);
        injector = Guice.createInjector(modules);
        cluster = injector.getInstance(ClusterProvider.class);
        // The cluster starts before the registration below, which is made through the same
        // injector.
        cluster.start(injector.getInstance(ClusterConfiguration.class));
        registry = injector.getInstance(ServiceRegistry.class);
        // Registers this node as a running "pega" service at the loopback address.
        registry.register(ServiceDefinition.builder("pega").address("127.0.0.1").nodeId(NODE).version("1").state(() -> "running").build());
    }

    public <T> T get(Class<T> aType) {
        return injector.getInstance(aType);
    }

    @Override
    public void close() throws Exception {
        // A test may already have shut the scheduler down, so it is shut down only if still
        // running.
        SchedulerServiceImpl scheduler = injector.getInstance(SchedulerServiceImpl.class);
        if (!scheduler.isShutdown()) {
            scheduler.shutDown();
        }
        // Shutdown goes in the reverse order of startup: the registry before the cluster it was
        // built after.
        registry.shutdown();
        cluster.shutdown();
    }

    /** A job that records its runs and fails when told to. */
    public static class CountingJob implements Job {
        public final List<Long> runs = new CopyOnWriteArrayList<>();
        private final String id;
        private final RuntimeException failure;

        public CountingJob(String aId, RuntimeException aFailure) {
            id = aId;
            failure = aFailure;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void execute() {
            runs.add(System.currentTimeMillis());
            if (failure != null) {
                throw failure;
            }
        }
    }
}
