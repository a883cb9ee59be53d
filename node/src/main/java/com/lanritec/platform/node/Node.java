package com.lanritec.platform.node;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.newappapi.internal.NewApplicationModule;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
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
        node.start();
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop, "node-stop"));
        node.stopped.await();
    }

    public Injector getInjector() {
        return injector;
    }

    public void start() {
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule(), new NewApplicationModule());
        injector.getInstance(SecurityCore.class);
        started("security core", () -> { });
        ThreadContainer.set(injector.getInstance(PRThread.class));
        started("engine thread", () -> ThreadContainer.set(null));
        ServiceRegistry registry = injector.getInstance(ServiceRegistry.class);
        register(registry);
        started("service registry", () -> {
            try {
                registry.shutdown();
            } catch (RegistryException e) {
                throw new IllegalStateException(e);
            }
        });
        oLog.infoForced("Node started: " + started.size() + " services");
    }

    /** Registers this node as the "pega" service; its heartbeat keeps the registration alive. */
    private static void register(ServiceRegistry aRegistry) {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        String process = ManagementFactory.getRuntimeMXBean().getName();
        try {
            aRegistry.register(ServiceDefinition.builder("pega").address(host).nodeId(host).version(Node.class.getPackage().getImplementationVersion())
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
        while (!started.isEmpty()) {
            Service service = started.pop();
            try {
                service.stop().run();
                oLog.infoForced("Stopped " + service.name());
            } catch (RuntimeException e) {
                oLog.error("Failed to stop " + service.name(), e);
            }
        }
        stopped.countDown();
    }
}
