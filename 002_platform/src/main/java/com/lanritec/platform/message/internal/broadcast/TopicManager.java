package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages interaction with {@code MessageAPI} for creating/deleting topics
 * related to broadcasting messages.
 */
public class TopicManager
{
    private static final String VERSION = ModuleVersion.register("$Id: TopicManager.java 207069 2016-08-05 10:16:55Z DevGamma $");
    private static final LogHelper oLog = new LogHelper(TopicManager.class);

    private static final String TOPIC_NAMESPACE_PREFIX = "NM-";
    private final MessageAPI mCoreMessage;

    private final NotificationListener mNotificationListener;
    /**
     * Holds one channel per topic key. Entries are added by openTopic and removed by closeTopic.
     */
    private final ConcurrentMap<String, DistributedCommunication> mSubscribedTopics;
    private final boolean mIsMT;

    /**
     * Constructor.
     * 
     * @param aCoreMessage
     *            the message API
     *
     * @param aNotificationListener
     *            the notification listener to be used for channels opening
     */
    public TopicManager(MessageAPI aCoreMessage, NotificationListener aNotificationListener, boolean aIsMT)
    {
        mCoreMessage = aCoreMessage;
        mNotificationListener = aNotificationListener;
        mSubscribedTopics = new ConcurrentHashMap<String, DistributedCommunication>();
        mIsMT = aIsMT;
    }

    /**
     * Open a topic to listen on messages published for the class.
     *
     * @param aClass
     *            the class for which the topic must be opened for receiving the
     *            broadcasts.
     * @param aTenantId
     *            the identifier of the tenant
     * @throws IllegalArgumentException
     *             is thrown when a {@code null} or empty class is passed
     */
    public void openTopicForClass(String aClass, String aTenantId)
    {
        oLog.debug("Opening topic for class : %s", new Object[]{aClass});

        String topicKey = getTopicKey(aClass, aTenantId);
        // Opening a topic that is already open keeps the existing channel, but the OPEN_TOPIC
        // event is still posted on every call.
        openTopic(topicKey);
        
        //Posting a monitor event.
        EventBus.publish(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.OPEN_TOPIC, aTenantId, topicKey));
    }

    /**
     * Closes the topic opened for the class.
     *
     * @param aClass
     *            the class for which the topic would be closed
     * @param aTenantId
     *            the identifier of the tenant
     * @throws IllegalArgumentException
     *             when a {@code null} or empty class is passed as argument
     */
    public void closeTopicForClass(String aClass, String aTenantId)
    {
        oLog.debug("Closing topic for class : %s", new Object[]{aClass});
        
        String topicKey = getTopicKey(aClass, aTenantId);
        closeTopic(topicKey);
        
        //Posting a monitor event.
        EventBus.publish(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.CLOSE_TOPIC, aTenantId, topicKey));
    }

    /**
     * Constructs the topic key for the given class and given tenant identifier
     *
     * @param aClass
     *            the name of the class
     * @param aTenantId
     *            the identifier of the tenant for which topic key has to be constructed
     * @return the topic key
     * @throws IllegalArgumentException
     *             Thrown when the class name is invalid
     */
    public String getTopicKey(String aClass, String aTenantId)
    {
        // Only null and "" are rejected. The tenant id is not checked, so in multi-tenant mode a
        // null tenant makes toUpperCase throw NullPointerException.
        if ((aClass == null) || "".equals(aClass))
        {
            throw new IllegalArgumentException("The associated class for the passed message is invalid. Class: " + aClass);
        }

        String topicKey;

        // Both parts are upper-cased, so class names that differ only in case share a topic. For
        // tenant "t1" and class "abc" the key is "NM-T1-ABC"; without tenants it is "NM-ABC".
        if (mIsMT)
        {
            topicKey = StringUtils.concat(1, TOPIC_NAMESPACE_PREFIX, aTenantId.toUpperCase(), "-", aClass.toUpperCase());
        }
        else
        {
            topicKey = StringUtils.concat(1, TOPIC_NAMESPACE_PREFIX, aClass.toUpperCase());
        }

        return topicKey;
    }

    /**
     * Opens a communication channel on a topic, if the topic was not already
     * open.
     * 
     * @param aTopicKey
     *            the name of the topic to be opened.
     */
    private void openTopic(String aTopicKey)
    {        
        // The get check skips building a BroadcastCommunication when the key is already open.
        // putIfAbsent keeps a single entry if two threads pass the check together.
        if (null == mSubscribedTopics.get(aTopicKey))
        {
            if (null == mSubscribedTopics.putIfAbsent(aTopicKey,
                new BroadcastCommunication(mCoreMessage, aTopicKey, mNotificationListener)))
            {
                oLog.debug("Topic added: %s , Total number of subscribed topics : %d ", new Object[]{aTopicKey, mSubscribedTopics.size()});
            }
        }
    }
    
    /**
     * Closes a communication channel on a topic.
     * 
     * @param aTopicKey
     *            the name of the topic to be closed.
     */
    private void closeTopic(String aTopicKey)
    {
        // Removing before closing means only one caller gets the channel, so concurrent closes
        // cannot close it twice. Closing a topic that is not open is logged as an error and does
        // not throw.
        DistributedCommunication channel = mSubscribedTopics.remove(aTopicKey);
        
        if (channel != null)
        {
            channel.close();
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Topic closed: %s, Total number of subscribed topics : %d ", new Object[]{aTopicKey, mSubscribedTopics.size()});
            }
        }
        else
        {
            oLog.error("Close topic called on a topic that is not open. Topic: %s ", new Object[]{aTopicKey});
        }
    }

    /**
     * @return true if exists, false otherwise
     */
    protected boolean isTopicExist(String topicKey)
    {
        return mSubscribedTopics.containsKey(topicKey);
    }
}
