package com.lanritec.platform.systempulse.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.cluster.internal.SystemPulse;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.PRPulse;
import com.lanritec.pegarules.pub.context.PRPulseMessage;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A system pulse implementation
 *
 */
public class SystemPulseImpl implements SystemPulse {
    private static final String VERSION = ModuleVersion
            .register("$Id:$");

    public static final String SYSTEM_PULSE_LOG = "SystemPulse";
    public static final LogHelper oLog = new LogHelper(SYSTEM_PULSE_LOG);

    private LocalUUID localNodeID;
    private  IMessagingManager messagingManager;

    private IMessenger<PRPulse> messenger;
    private PulseListener pulseListener;

    private PulseConsumerController consumerController;

    // Contains messages pulsed before initialization
    private List<PRPulse> preInitPulses;

    /**
     * volatile so broadcast can test these flags without taking the lock.
     */
    private volatile boolean initialized;
    private volatile boolean isShutdown;


    /**
     * SystemPulse constructor.
     * @param messagingManager an instance of the messaging manager.
     * @param pulseListener the listener for pulses
     * @param controller the pulse consumer controller
     */
    @Inject
    public SystemPulseImpl(
            IMessagingManager messagingManager,
            PulseListener pulseListener,
            PulseConsumerController controller
    ) {

        this.consumerController = controller;
        this.messagingManager = messagingManager;
        this.pulseListener = pulseListener;

        preInitPulses = new ArrayList<>();
    }

    /**
     * Initializes the system pulse module and publishes the pulses queued before initialization.
     *
     * @param localUUID local node uuid
     */
    @Override
    public void initialize(LocalUUID localUUID) {
        // A call made after initialization has finished returns without registering the listener
        // again or restarting the controller.
        if (initialized) return;
        localNodeID = localUUID;

        pulseListener.setLocalNodeID(localNodeID);

        messenger = messagingManager.getTopic("SystemPulse/SystemPulseTopicName", PRPulse.class);
        messenger.registerHandler(this.pulseListener);

        consumerController.start();

        oLog.infoForced("System Pulse module initialized");

        // initialized is set only after the queue is drained, inside the same lock broadcast takes
        // to queue, so no pulse is added to the list once it has been published.
        synchronized (this) {
            if (!preInitPulses.isEmpty()) {
                preInitPulses.forEach(p -> {
                    // Queued pulses were built before the node id was known, so their origin is
                    // filled in here.
                    p.setOriginatingNode(localNodeID.getUUID().toString());
                    messenger.publish(p);
                });
            }
            initialized = true;
        }
    }

    /**
     * Broadcasts the messages without performing them on the originating node.
     * Before initialization the messages are queued and published once the module is initialized.
     *
     * @param pulseMessages pulseMessages the list of messages to execute
     */
    @Override
    public void broadcastToRemoteNodes(Collection<PRPulseMessage> pulseMessages) {
        broadcast(pulseMessages, false);
    }

    /**
     * Same as broadcastToRemoteNodes, but the pulse is flagged to be performed on the originating
     * node too.
     */
    @Override
    public void broadcastToAllNodes(Collection<PRPulseMessage> pulseMessages) {
        broadcast(pulseMessages, true);
    }

    private void broadcast(Collection<PRPulseMessage> pulseMessages, boolean performOnOriginNode) {
        // After shutdown, pulses are dropped, not queued.
        if (isShutdown) {
            return;
        }

        if (oLog.isInfoEnabled())
            oLog.info("Pulsing %d messages", pulseMessages.size());
        if (oLog.isTraceEnabled()) {
            pulseMessages.forEach(m -> oLog.trace(m.toString()));
        }

        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    preInitPulses.add(new PRPulse(pulseMessages, performOnOriginNode));
                    return;
                }
            }
        }
        messenger.publish(new PRPulse(pulseMessages, localNodeID.getUUID().toString(), performOnOriginNode));
    }

    /**
     * The supplied pulse listener will also receive the pulses this node performs: those from peers,
     * and its own when they are for all nodes
     *
     * @param handler listener
     */
    @Override
    public void addListener(MessageHandler<PRPulse> handler) {
        pulseListener.addHandler(handler);
    }

    /**
     * Unregisters the supplied pulse listener
     *
     * @param handler listener
     */
    @Override
    public void removeListener(MessageHandler<PRPulse> handler) {
        pulseListener.removeHandler(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        // Before initialization this only logs, and isShutdown stays false, so later broadcasts
        // keep queueing.
        if (initialized) {
            messenger.unregisterHandler(pulseListener);
            consumerController.shutdown();
            isShutdown = true;
        }
        oLog.infoForced("System Pulse module shutdown");
    }
}
