/*
 * Receives inbound messages from the message bus and hands each one, wrapped in an
 * ImmutableMessage, to the NotificationEngine set through registerNotificationEngine. An engine
 * must be registered before the first message arrives, or onMessage throws IllegalStateException.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

public class NotificationListener implements MessageHandler<MessageInbound>
{
    private static final String VERSION = ModuleVersion.register("$Id: NotificationListener.java 205764 2016-07-28 11:42:33Z DevBeta $");
    private static final LogHelper oLog = new LogHelper(NotificationListener.class);

    private NotificationEngine mNotificationEngine;
    /**
     * The engine field is written before this volatile flag. A bus thread that reads true
     * therefore also sees the engine reference.
     */
    private volatile boolean mRegistered;

    /**
     * Registers the notification engine instance
     */
    public void registerNotificationEngine(NotificationEngine aNotificationEngine)
    {
        mNotificationEngine = aNotificationEngine;
        mRegistered = true;
    }

    @Override
    public void onMessage(MessageInbound msg)
    {
        oLog.debug("Message being published is [%s]", new Object[]{msg});

        if(!mRegistered)
        {
            throw new IllegalStateException("A notification engine instance is not associated with this listener.");
        }

        // Subscription callbacks receive the immutable wrapper rather than the bus's own message
        // object.
        mNotificationEngine.onMessage(new ImmutableMessage(msg));
    }
}
