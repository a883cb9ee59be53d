/*
 * Collects notification monitoring data for one node and hands it out as statistics and metrics
 * objects: per-tenant, per-topic publish counts, message sizes, subscription counts and alive
 * state, plus node-wide publish, receive and overflow counters and message age figures. Topic
 * events arrive either synchronously through onEvent or on the asynchronous bus's thread through
 * onAsyncEvent, and both pass the event to its MonitorEventType, which calls the matching record
 * or reset method. Per-topic data lives in a two-level concurrent map that the record methods fill
 * on demand; the getters only read it and return objects carrying default values when nothing is
 * found. Subscription lookups go to the SubscriptionManager, and queue size comes from the
 * CoreMessage singleton.
 */
package com.lanritec.platform.message.internal.monitor;

import com.google.common.eventbus.Subscribe;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.serverpush.monitor.ISubscription;
import com.lanritec.pegarules.session.external.serverpush.monitor.NotificationMonitorAPI;
import com.lanritec.pegarules.session.external.serverpush.monitor.PRClusterNotificationStatistics;
import com.lanritec.pegarules.session.external.serverpush.monitor.PRNodeNotificaitonStatistics;
import com.lanritec.pegarules.session.external.serverpush.monitor.PRNodeNotificationPublishMetrics;
import com.lanritec.pegarules.session.external.serverpush.monitor.PRNodeNotificationPublishStatistics;
import com.lanritec.pegarules.session.external.serverpush.monitor.PRNodeNotificationQueueMetrics;
import com.lanritec.pegarules.session.external.serverpush.monitor.PRNodeNotificationQueueStatistics;
import com.lanritec.pegarules.session.external.serverpush.monitor.PRNodeNotificationReceiveMetrics;
import com.lanritec.pegarules.session.external.serverpush.monitor.PRTopicMetrics;
import com.lanritec.platform.message.CoreMessage;
import com.lanritec.platform.message.internal.broadcast.subscription.SubscriptionManager;
import com.lanritec.platform.message.internal.events.AsyncMonitorEventBus;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NotificationMonitorService implements NotificationMonitorAPI, EventSubscriber {

    /**
     * Debug format shared by the per-topic metric getters and by the node-wide getPublishMetrics,
     * which does no topic lookup.
     */
    private static final String TOPIC_DATA_FOUND = "Topic data found and metrics are : [%s] ";

    private static final String TOPIC_DATA_NOT_FOUND = "Topic data not found TenantId: [%s], TopicName: [%s]";

    private static final String VERSION = ModuleVersion.register("$Id: NotificationMonitorService.java 207542 2016-08-10 09:29:41Z devuser $");
    static final LogHelper oLog = new LogHelper(NotificationMonitorService.class);

    private static final long COUNTER_INITIAL_VALUE = 0;
    /**
     * Dividing by 10^6 turns a nanosecond value into milliseconds, for example 2,500,000 ns
     * becomes 2.5 ms.
     */
    private static final double NANO_TO_MILLIS = Math.pow(10, 6);

    private SubscriptionManager mSubscriptionManager;

    /**
     * Node-wide counters; received minus overflow is the divisor used when averaging message age
     * in computeAverageForMessageReceiveMetric.
     */
    private AtomicLong mMessageOverFlowCounter;
    private AtomicLong mMessageReceivedCounter;

    private AtomicLong mTopicPublishMessageCounter;
    private AtomicLong mTopicPublishFailedCounter;

    /**
     * Minimum, maximum and running sum of message durations, fed by recordMessageDuration.
     */
    private MessageDurationData mMsgDurationData = new MessageDurationData();

    /**
     * Tenant name to topic key to TopicData; the shown code never removes entries, and closing a
     * topic only clears its alive flag.
     */
    private ConcurrentMap<String, ConcurrentMap<String, TopicData>> mTopicData;

    /**
     * The ".####" pattern keeps at most four fraction digits, and Locale.ROOT symbols give a '.'
     * separator so Double.parseDouble can read the text back; DecimalFormat is not thread-safe,
     * which is why formatDecimal locks on it.
     */
    static DecimalFormat mDecimalFormatter = new DecimalFormat(".####", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * The kinds of topic event; each records its event with the service.
     */
    public enum MonitorEventType {
        /**
         * Creates the topic entry if absent and marks it alive.
         */
        OPEN_TOPIC {
            @Override
            public void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
                aService.recordTopic(getTenantId(aEvent.getTenantId()), aEvent.getTopicName());
            }
        },
        /**
         * Unlike the other types this never creates an entry; an unknown topic is ignored.
         */
        CLOSE_TOPIC {
            @Override
            public void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
                aService.resetTopic(getTenantId(aEvent.getTenantId()), aEvent.getTopicName());
            }
        },
        /**
         * Counts the success per topic and node-wide and folds the message size into the topic's
         * size statistics.
         */
        PUBLISH_TOPIC_MESSAGE_SUCCESS {
            @Override
            public void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
                aService.recordTopicMessageSuccess(getTenantId(aEvent.getTenantId()), aEvent.getTopicName(), aEvent.getMessageSize());
            }
        },
        /**
         * Creates the entry if absent, so a failure on an unseen topic still gets recorded.
         */
        PUBLISH_TOPIC_MESSAGE_FAIL {
            @Override
            public void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
                aService.recordTopicMessageFailure(getTenantId(aEvent.getTenantId()), aEvent.getTopicName());
            }
        };

        /**
         * Each constant turns the event into one service call, after mapping a null tenant id to
         * the default shared tenant.
         */
        public abstract void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService);
    }

    /**
     * Registration with both buses happens last, after every counter and map exists, so an event
     * delivered right away never meets a null field.
     */
    public NotificationMonitorService(SubscriptionManager aSubscriptionManager) {
        mSubscriptionManager = aSubscriptionManager;

        mTopicData = new ConcurrentHashMap<String, ConcurrentMap<String, TopicData>>();

        mMessageOverFlowCounter = new AtomicLong(COUNTER_INITIAL_VALUE);
        mTopicPublishFailedCounter = new AtomicLong(COUNTER_INITIAL_VALUE);
        mTopicPublishMessageCounter = new AtomicLong(COUNTER_INITIAL_VALUE);
        mMessageReceivedCounter = new AtomicLong(COUNTER_INITIAL_VALUE);

        EventBus.subscribe(PRTopicMonitorEvent.class, this);
        AsyncMonitorEventBus.getInstace().registerSubscriber(this);
    }

    /**
     * Events without a tenant are filed under the default shared tenant's name, so they share one
     * inner map.
     */
    static String getTenantId(String aTenantId) {
        return aTenantId == null ? TenantIdentifier.oDefaultShared.getTenantName() : aTenantId;
    }

    /**
     * Synchronous delivery on the caller's thread; the cast relies on the subscription being made
     * for PRTopicMonitorEvent.
     */
    public void onEvent(Object aTopicEvent) {
        PRTopicMonitorEvent aTopicMonitorEvent = (PRTopicMonitorEvent) aTopicEvent;
        aTopicMonitorEvent.getEventType().perform(aTopicMonitorEvent, this);
    }

    /**
     * Runs on the asynchronous bus's single worker thread; the parameter type is Object, so the
     * Guava bus delivers every event posted to it here.
     */
    @Subscribe
    public void onAsyncEvent(Object aTopicEvent) {
        PRTopicMonitorEvent aTopicMonitorEvent = (PRTopicMonitorEvent) aTopicEvent;
        aTopicMonitorEvent.getEventType().perform(aTopicMonitorEvent, this);
    }


    protected void recordMessageDuration(long aMessageDuration) {
        mMsgDurationData.recordStatistics(aMessageDuration);
    }

    /**
     * Minimum and maximum are converted directly, while the average divides the age sum by the
     * count of received messages minus overflowed ones.
     */
    public PRNodeNotificationQueueStatistics getNodeNotificationQueueStatistics() {
        PRNodeNotificationQueueStatistics aStats = new PRNodeNotificationQueueStatistics();
        aStats.setMinAge(covertToMillisAndFormat(mMsgDurationData.getMinMsgAge()));
        aStats.setMaxAge(covertToMillisAndFormat(mMsgDurationData.getMaxMsgAge()));
        aStats.setAvgAge(computeAverageForMessageReceiveMetric(mMsgDurationData.getAvgMsgAge()));
        return aStats;
    }

    /**
     * Example: 1,234,567 ns gives 1.234567, formatted to "1.2346" and parsed back as 1.2346 ms.
     */
    private double covertToMillisAndFormat(long aAge) {
        double returnValue = aAge / NANO_TO_MILLIS; // convert it to millis
        returnValue = Double.parseDouble(formatDecimal(returnValue));
        return returnValue;
    }

    private static String formatDecimal(double aValue) {
        synchronized (mDecimalFormatter) {
            return mDecimalFormatter.format(aValue);
        }
    }

    /**
     * The returned object always carries the given tenant and topic; the size fields are set only
     * when the topic exists.
     */
    public PRNodeNotificationPublishStatistics getPublishStatistics(String aTenantId, String aTopickey) {

        TopicData topicData = getTopicData(aTenantId, aTopickey);

        PRNodeNotificationPublishStatistics stats = new PRNodeNotificationPublishStatistics(aTenantId, aTopickey);
        if (topicData != null) {

            stats.setAvgMsgSize(topicData.getAverageMessageSize());
            stats.setMaxMsgSize(topicData.getMaxMsgSize());
            stats.setMinMsgSize(topicData.getMinMsgSize());
            oLog.debug("Topic data found and statistics are : [%s] ", stats);
        } else {
            oLog.debug(TOPIC_DATA_NOT_FOUND, aTenantId, aTopickey);

        }
        return stats;
    }

    /**
     * Reads the per-topic atomic counters at call time, so the two counts may come from slightly
     * different moments.
     */
    public PRNodeNotificationPublishMetrics getPublishMetrics(String aTenantId, String aTopickey) {
        TopicData topicData = getTopicData(aTenantId, aTopickey);

        PRNodeNotificationPublishMetrics metrics = new PRNodeNotificationPublishMetrics(aTenantId, aTopickey);
        if (topicData != null) {
            metrics.setSuccessMsgCount(topicData.getPublishMsgSuccessCount().get());
            metrics.setFailureMsgCount(topicData.getPublishMsgFailCount().get());
            oLog.debug(TOPIC_DATA_FOUND, metrics);
        } else {
            oLog.debug(TOPIC_DATA_NOT_FOUND, aTenantId, aTopickey);
        }

        return metrics;
    }

    /**
     * Node-wide totals across all tenants and topics, independent of the topic map.
     */
    public PRNodeNotificationPublishMetrics getPublishMetrics() {
        PRNodeNotificationPublishMetrics metrics = new PRNodeNotificationPublishMetrics();

        metrics.setSuccessMsgCount(mTopicPublishMessageCounter.get());
        metrics.setFailureMsgCount(mTopicPublishFailedCounter.get());
        oLog.debug(TOPIC_DATA_FOUND, metrics);

        return metrics;
    }

    public PRNodeNotificationReceiveMetrics getReceiveMetrics() {

        PRNodeNotificationReceiveMetrics metrics = new PRNodeNotificationReceiveMetrics();
        metrics.setMsgOverflowCount(mMessageOverFlowCounter.get());
        metrics.setMsgReceiveCount(mMessageReceivedCounter.get());

        return metrics;
    }


    /**
     * Example: an age sum of 9,000,000 ns with 5 received and 2 overflowed gives delta 3, then
     * 3,000,000 ns, then 3.0 ms. When delta is exactly zero it returns 0 rather than dividing.
     */
    private double computeAverageForMessageReceiveMetric(double aValue) {
        double delta = mMessageReceivedCounter.doubleValue() - mMessageOverFlowCounter.doubleValue();
        if (Double.compare(delta, 0D) == 0) {
            return 0D;
        }

        double returnValue = aValue / delta;
        // convert it to millis
        returnValue = returnValue / NANO_TO_MILLIS;
        return Double.parseDouble(formatDecimal(returnValue));
    }

    protected void updateMessageReceiveCount() {
        mMessageReceivedCounter.incrementAndGet();
    }

    /**
     * Raises the overflow count, which lowers the divisor used for the average message age.
     */
    public void updateMessageOverflowCount() {
        mMessageOverFlowCounter.incrementAndGet();
    }

    
    /**
     * Setting the flag to true also reopens a topic that an earlier close event marked not alive.
     */
    void recordTopic(String aTenantId, String topicKey) {
        TopicData topicData = getOrCreateTopicData(aTenantId, topicKey);
        topicData.getTopicState().getAndSet(true);
    }

    /**
     * Only touches an existing entry; the outer containsKey check and getTopicData together make a
     * missing tenant or topic a no-op.
     */
    protected void resetTopic(String aTenantId, String aTopicKey) {

        if (mTopicData.containsKey(aTenantId)) {
            TopicData topicData = getTopicData(aTenantId, aTopicKey);
            if (topicData != null) {
                topicData.getTopicState().getAndSet(false);
            }
        }
    }

    /**
     * The success count is raised before the size is added, keeping the count and the size sum in
     * step for getAverageMessageSize.
     */
    protected void recordTopicMessageSuccess(String aTenantName, String aTopicName, int aMessageSize) {
        TopicData topicData = getOrCreateTopicData(aTenantName, aTopicName);
        topicData.getPublishMsgSuccessCount().incrementAndGet();
        topicData.updateMessageStats(aMessageSize);
        recordGlobalPublishCounter();
    }

    private void recordGlobalPublishCounter() {
        mTopicPublishMessageCounter.incrementAndGet();
    }

    private void recordGlobalPublishFailureCounter() {
        mTopicPublishFailedCounter.incrementAndGet();
    }


    protected void recordTopicMessageFailure(String aTenantId, String aTopicName) {
        getOrCreateTopicData(aTenantId, aTopicName).getPublishMsgFailCount().incrementAndGet();
        recordGlobalPublishFailureCounter();
    }

    /**
     * Creates the topic entry when the first subscription arrives before any open event.
     */
    public void recordTopicSubscription(String aTenantName, String aTopicName) {
        getOrCreateTopicData(aTenantName, aTopicName).getSubscriptionsCount().incrementAndGet();
    }


    /**
     * Decrements only an existing entry; an unknown topic is logged as a warning and left
     * untouched.
     */
    public void resetTopicSubscription(String aTenantName, String aTopicName) {
        TopicData topicData = getTopicData(aTenantName, aTopicName);
        if (topicData != null) {
            long subscriptionCount = topicData.getSubscriptionsCount().decrementAndGet();
            oLog.debug("Current subscription sount for the topic [%s] is [%s]", aTopicName, subscriptionCount);
        } else {
            oLog.warn("Topic not found. Tenant Name: [%s], Topic Name: [%s]", aTenantName, aTopicName);
        }
    }


    /**
     * Returns a new list of the tenant's topic keys, closed topics included, or an empty list for
     * an unknown tenant.
     */
    public List<String> getTopicNames(String aTenantId) {
        List<String> topicNames = new ArrayList<String>();
        if (mTopicData.containsKey(aTenantId)) {
            topicNames.addAll(mTopicData.get(aTenantId).keySet());
        }
        return topicNames;
    }

    /**
     * A null list gives an empty map; a tenant listed twice maps to the same key and is simply
     * overwritten.
     */
    public Map<String, List<String>> getTopicNames(List<String> aTenantList) {
        Map<String, List<String>> tenantTopicMap = new HashMap<String, List<String>>();
        if (aTenantList != null) {
            for (String tenant : aTenantList) {
                tenantTopicMap.put(tenant, getTopicNames(tenant));
            }
        }

        return tenantTopicMap;
    }


    public PRTopicMetrics getTopicMetrics(String aTenantId, String aTopicName) {
        TopicData topicData = getTopicData(aTenantId, aTopicName);

        PRTopicMetrics metrics = new PRTopicMetrics(aTenantId, aTopicName);
        if (topicData != null) {
            metrics.setPublishMessageSuccessCount(topicData.getPublishMsgSuccessCount().get());
            metrics.setPublishMessageFailCount(topicData.getPublishMsgFailCount().get());
            metrics.setSubscriptionCount(topicData.getSubscriptionsCount().get());
            metrics.setTopicStatus(topicData.getTopicState().get());
            oLog.debug(TOPIC_DATA_FOUND, metrics);

        } else {
            oLog.debug(TOPIC_DATA_NOT_FOUND, aTenantId, aTopicName);

        }
        return metrics;
    }

    public List<String> getSubscriptions(String aTenantId) {
        return mSubscriptionManager.getSubscriptions(aTenantId);
    }

    public ISubscription getSubscription(String aTenantId, String aSubscriptionID) {
        return mSubscriptionManager.getSubscription(aTenantId, aSubscriptionID);
    }

    /**
     * The count covers every topic key recorded for the tenant, whatever its alive flag.
     */
    public PRClusterNotificationStatistics getClusterStatistics(String aTenantId) {

        PRClusterNotificationStatistics stats = new PRClusterNotificationStatistics();
        long topicCount = getTopicNames(aTenantId).size();
        stats.setTopicCount(topicCount);
        oLog.debug("Number of active topics for a given tenant is [%s] : Tenant Id [%s] ", topicCount, aTenantId);
        return stats;
    }


    /**
     * The subscription count comes from the SubscriptionManager's list, not from the per-topic
     * counters.
     */
    public PRNodeNotificaitonStatistics getNodeStatistics(String aTenantId) {

        PRNodeNotificaitonStatistics stats = new PRNodeNotificaitonStatistics();
        stats.setSubscriptionsCount(getSubscriptions(aTenantId).size());
        return stats;
    }

    /**
     * putIfAbsent returns the earlier value or null when the new map was stored, so the null case
     * reads the stored map back; this keeps concurrent callers on one shared inner map and one
     * shared TopicData. A new map and TopicData are built on every call even when an entry already
     * exists.
     */
    private TopicData getOrCreateTopicData(String aTenantName, String aTopicKey) {
        // The inner map is topic key -> TopicData
        ConcurrentMap<String, TopicData> aInnerMap = mTopicData.putIfAbsent(aTenantName,
                                                                            new ConcurrentHashMap<>());

        aInnerMap = aInnerMap == null ? mTopicData.get(aTenantName) : aInnerMap;
        TopicData aTopicData = aInnerMap.putIfAbsent(aTopicKey,
                                                     new TopicData(aTenantName, aTopicKey));
        return aTopicData == null ? aInnerMap.get(aTopicKey) : aTopicData;
    }

    /**
     * Returns null when either the tenant or the topic is unknown; callers treat null as "not
     * found".
     */
    private TopicData getTopicData(String aTenantName, String aTopicKey) {
        TopicData topicData = null;
        if (mTopicData.containsKey(aTenantName)) {
            Map<String, TopicData> topicMap = mTopicData.get(aTenantName);
            if (topicMap.containsKey(aTopicKey)) {
                topicData = topicMap.get(aTopicKey);
            }
        }
        return topicData;
    }

    /**
     * Reports the current length of the CoreMessage queue at call time.
     */
    public PRNodeNotificationQueueMetrics getNodeNotificationQueueMetrics() {
        PRNodeNotificationQueueMetrics metrics = new PRNodeNotificationQueueMetrics();

        metrics.setQueueSize(CoreMessage.getInstance().getMessageQueueSize());

        return metrics;
    }


    /**
     * Counters and the alive flag are atomics exposed directly so callers change them in place;
     * the size statistics are plain fields updated only through updateMessageStats.
     */
    private class TopicData {
        private static final int DEFAULT_SIZE = 0;

        // Topic Name
        private String mTopicName;

        // Tenant Name
        private String mTenantName;

        // alive topics [true] / not alive topics [false]
        private AtomicBoolean mAlive;

        // Topic Publish message counter
        private AtomicLong mPublishMsgSuccessCount;
        private AtomicLong mPublishMsgFailCount;

        // Subscription count for the Topic
        private AtomicLong mSubscriptionsCount;


        // message size
        private int mMinMsgSize = -1;
        /**
         * Minimum starts at the -1 sentinel while the maximum and sum start at zero.
         */
        private int mMaxMsgSize = DEFAULT_SIZE;
        private long mMsgSizeSum = DEFAULT_SIZE;

        /**
         * A new topic starts alive with all counters at zero.
         */
        public TopicData(String aTenantName, String aTopicName) {
            this.mTopicName = aTopicName;
            this.mTenantName = aTenantName;
            this.mPublishMsgSuccessCount = new AtomicLong(COUNTER_INITIAL_VALUE);
            this.mPublishMsgFailCount = new AtomicLong(COUNTER_INITIAL_VALUE);

            this.mSubscriptionsCount = new AtomicLong(COUNTER_INITIAL_VALUE);
            this.mAlive = new AtomicBoolean(true);

        }

        public AtomicLong getPublishMsgFailCount() {
            return mPublishMsgFailCount;
        }

        public AtomicLong getPublishMsgSuccessCount() {
            return mPublishMsgSuccessCount;
        }

        public AtomicBoolean getTopicState() {
            return mAlive;
        }

        public AtomicLong getSubscriptionsCount() {
            return mSubscriptionsCount;
        }


        /**
         * The -1 sentinel makes the first size become the minimum. Example: sizes 300 then 120
         * give min 300 then 120, max 300, sum 420.
         */
        public void updateMessageStats(int aMessageSize) {
            mMinMsgSize = (mMinMsgSize == -1 ? aMessageSize : mMinMsgSize) >= aMessageSize ? aMessageSize
                    : mMinMsgSize;
            mMaxMsgSize = mMaxMsgSize > aMessageSize ? mMaxMsgSize : aMessageSize;
            mMsgSizeSum += aMessageSize;
            oLog.debug("mMinMsgSize [%s], mMaxMsgSize [%s],  mMsgSizeSum [%s]", mMinMsgSize, mMaxMsgSize, mMsgSizeSum);
        }

        public int getMinMsgSize() {
            return mMinMsgSize;
        }

        public int getMaxMsgSize() {
            return mMaxMsgSize;
        }

        /**
         * Sum divided by the success count, rounded to four fraction digits; with sum 420 over 2
         * successes it returns 210.0, and with no successes it returns 0.
         */
        public double getAverageMessageSize() {

            if (mPublishMsgSuccessCount.get() == 0) {
                return 0D;
            }

            double avgMsgSize = mMsgSizeSum / (double) mPublishMsgSuccessCount.get();

            return Double.parseDouble(formatDecimal(avgMsgSize));
        }

        @Override
        public String toString() {
            return "TopicData [mTopicName=" + mTopicName + ", mTenantName=" + mTenantName
                    + ", mPublishMsgSuccessCount=" + mPublishMsgSuccessCount + ", mPublishMsgFailCount="
                    + mPublishMsgFailCount + ", mSubscriptionsCount=" + mSubscriptionsCount + "]";
        }
    }


    /**
     * Same min, max and sum scheme as TopicData's sizes, applied to message durations in
     * nanoseconds.
     */
    private class MessageDurationData {

        private static final int DEFAULT_SIZE = 0;

        private long mMinMsgAge = -1;
        private long mMaxMsgAge = 0;

        private long mMsgAgeSum = 0;

        MessageDurationData() {
        }

        public long getMinMsgAge() {
            return mMinMsgAge;
        }

        public long getMaxMsgAge() {
            return mMaxMsgAge;
        }

        /**
         * Returns the raw sum; the division into an average happens in
         * computeAverageForMessageReceiveMetric.
         */
        public double getAvgMsgAge() {
            return mMsgAgeSum;
        }

        /**
         * The first duration replaces the -1 minimum; later ones lower it or raise the maximum,
         * and every duration adds to the sum.
         */
        public void recordStatistics(long aMessageDuration) {
            mMinMsgAge = (mMinMsgAge == -1 ? aMessageDuration : mMinMsgAge) >= aMessageDuration ? aMessageDuration
                    : mMinMsgAge;
            mMaxMsgAge = mMaxMsgAge > aMessageDuration ? mMaxMsgAge : aMessageDuration;
            mMsgAgeSum += aMessageDuration;
            oLog.debug("mMinMsgAge [%s], mMaxMsgAge [%s],  mMsgAgeSum [%s]", mMinMsgAge, mMaxMsgAge, mMsgAgeSum);

        }
    }
}
