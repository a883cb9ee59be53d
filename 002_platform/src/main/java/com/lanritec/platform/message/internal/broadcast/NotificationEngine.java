package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.MessageOutbound;
import com.lanritec.platform.message.broadcast.Subscription;
import com.lanritec.platform.message.internal.broadcast.subscription.SubscriptionManager;
import com.lanritec.platform.message.internal.events.AsyncMonitorEventBus;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;

import java.util.Collection;

/**
 * The core engine for the Notification Solution.
 */
public class NotificationEngine
{
    private static final String VERSION = ModuleVersion.register("$Id: NotificationEngine.java 207255 2016-08-07 10:06:46Z DevAlpha $");
    private static final LogHelper oLog = new LogHelper(NotificationEngine.class);

    private final MessageAPI mCoreMessage;
    private final TopicManager mTopicManager;
    private final SubscriptionManager mSubscriptionManager;
    private final boolean mIsMT;

    /**
     * aIsMT turns on the tenant check in publishMessage; when it is false a blank tenant id is
     * accepted.
     */
    public NotificationEngine(MessageAPI aMessageInterface, TopicManager aTopicManager, SubscriptionManager aSubscriptionManager, boolean aIsMT)
    {
        mCoreMessage = aMessageInterface;
        mTopicManager = aTopicManager;
        mSubscriptionManager = aSubscriptionManager;
        mIsMT = aIsMT;
    }

    /**
     * Publishes the message on the topic of its class.
     *
     * @param aMessage
     *            the message being published
     *
     * @param aTenantId the identifier for the tenant for which the message is being sent
     */
    public void publishMessage(MessageOutbound aMessage, String aTenantId)
    {
        if (aMessage == null)
        {
            throw new IllegalArgumentException("No message was specified to be published.");
        }
        // In multi-tenant mode a blank tenant id is rejected before any topic lookup or size
        // check.
        if (mIsMT)
        {
            if (StringUtils.isBlank(aTenantId))
            {
                throw new IllegalArgumentException("Required argument (aTenantId) was not specified.");
            }
        }
        oLog.debug("Message being pulished is : %s", new Object[]{aMessage.toString()});
        // The topic key comes from the message's own class and tenant. getTopicKey throws
        // IllegalArgumentException for a null or empty class.
        String topicKey = mTopicManager.getTopicKey(aMessage.getClassName(), aMessage.getTenantId());

        // This call sits outside the try, so its exceptions reach the caller. A failure inside
        // publish is logged, posts a PUBLISH_TOPIC_MESSAGE_FAIL event and then returns normally.
        int messageSize = mCoreMessage.validateAndGetMessageSize(topicKey, aMessage, aTenantId);

        try
        {
            mCoreMessage.publish(topicKey, aMessage);
            AsyncMonitorEventBus.getInstace().postEvent(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.PUBLISH_TOPIC_MESSAGE_SUCCESS, aTenantId, topicKey, messageSize));
        }
        catch (Exception e)
        {
            oLog.error("There was an error in publishing the message on topic: " + topicKey, e);
            EventBus.publish(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.PUBLISH_TOPIC_MESSAGE_FAIL, aTenantId,  topicKey));
        }
    }

    /**
     * Create a message from the given context as JSON.
     *
     * @param aJSONContext the JSON context of the message
     * @param aTenantId the identifier of the tenant
     * @return the created message
     */
    public MessageOutbound createMessage(String aJSONContext, String aTenantId)
    {
        // Guarded so the string is only concatenated when debug logging is on.
        if (oLog.isDebugEnabled())
        {
            oLog.debug("JSON context used for creating Message : " + aJSONContext);
        }
        BroadcastMessage m = new BroadcastMessage();
        m.setContext(aJSONContext);
        m.setTenantId(aTenantId);

        return m;
    }

    /**
     * Called when a message is received on a specific topic which is listened on by the given node
     *
     */
    public void onMessage(MessageInbound aMessage)
    {
        oLog.debug("Message being published is [%s]", new Object[]{aMessage});

        // Each callback runs in its own try, so one failing subscriber is logged and the remaining
        // subscriptions still receive the message.
        Collection<Subscription> subscriptions = mSubscriptionManager.getMatchingSubscriptions(aMessage, aMessage.getTenantId());
        for (Subscription subscription : subscriptions)
        {
            try
            {
                subscription.getCallback().onMessage(aMessage, subscription);
            }
            catch (Exception ex)
            {
                oLog.error("There was an error in executing the callback for subscription: " + subscription, ex);
            }
        }
    }

    /**
     * Returns the maximum allowed message size that can be broadcasted.
     *
     * @return the maximum broadcast message size in bytes.
     */
    public int getMaximumMessageSize()
    {
        return mCoreMessage.getMaximumMessageSize();
    }
}
