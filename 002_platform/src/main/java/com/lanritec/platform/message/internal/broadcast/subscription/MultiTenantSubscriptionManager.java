/*
 * Keeps one DefaultSubscriptionManager per tenant in a concurrent map and forwards each
 * subscription operation to the manager for the given tenant. subscribe creates a tenant's manager
 * lazily, and all of them share the one TopicManager. subscribe and unsubscribe reject a blank
 * tenant id, while the lookup methods do not. When a tenant has no manager yet, they return false,
 * an empty list or null. No code here removes a manager from the map.
 */
package com.lanritec.platform.message.internal.broadcast.subscription;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.Subscription;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;
import com.lanritec.platform.message.internal.broadcast.TopicManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The multi-tenant capable subscription manager.
 */
public class MultiTenantSubscriptionManager implements SubscriptionManager
{
    private static final String VERSION = ModuleVersion.register("$Id: MultiTenantSubscriptionManager.java 207321 2016-08-08 12:09:50Z DevGamma $");
    private static final LogHelper oLog = new LogHelper(MultiTenantSubscriptionManager.class);

    private final TopicManager mTopicManager;
    
    /**
     * Keyed by the tenant id exactly as passed. Only subscribe adds keys.
     */
    private final ConcurrentMap<String, DefaultSubscriptionManager> mTenantSubscriptions;

    /**
     * Constructor
     * 
     * @param aTopicManager
     *            the topic manager
     */
    public MultiTenantSubscriptionManager(TopicManager aTopicManager)
    {
        mTopicManager = aTopicManager;
        mTenantSubscriptions = new ConcurrentHashMap<String, DefaultSubscriptionManager>();
    }
    
    @Override
    public String subscribe(String aClass, SubscriptionCondition aCondition,
        NotificationAwareModule aCallback, String aTenantId)
    {
        validateTenantIdentifier(aTenantId);
        
        DefaultSubscriptionManager dSM = mTenantSubscriptions.get(aTenantId);
        if (dSM == null)
        {
            DefaultSubscriptionManager newDSM = new DefaultSubscriptionManager(mTopicManager);
            // If two threads race on a new tenant, both may build a manager, but putIfAbsent
            // stores only the first. The other thread receives the stored one and discards its
            // own, so a tenant's subscriptions all land in one manager.
            dSM = mTenantSubscriptions.putIfAbsent(aTenantId, newDSM);
            // A null return means this thread's new manager was the one stored.
            if (dSM == null)
            {
                dSM = newDSM;
                oLog.debug("Adding first subscription for tenant.");
            }
        }
        String subscriptionId = dSM.subscribe(aClass, aCondition, aCallback, aTenantId);
        
        // getSize walks every tenant, so the total is computed only when debug logging is on.
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Total number of subscriptions : %d", new Object[]{getSize()});
        }
        return subscriptionId;
    }

    @Override
    public boolean unsubscribe(String aSubscriptionId, String aTenantId)
    {
        oLog.debug("Unsubscribe request [SubscriptionId : %s]", new Object[]{aSubscriptionId});
        validateTenantIdentifier(aTenantId);
 
        DefaultSubscriptionManager sm = mTenantSubscriptions.get(aTenantId);
        // A tenant that never subscribed has no manager, so there is nothing to remove.
        if (sm == null)
        {
            oLog.debug("No matching subscription found for id: " + aSubscriptionId);
            return false;
        }
        boolean unsubscribed = sm.unsubscribe(aSubscriptionId, aTenantId);
        
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Total number of subscriptions : %d", new Object[]{getSize()});
        }
        return unsubscribed;
    }

    @Override
    public Collection<Subscription> getMatchingSubscriptions(MessageInbound aMessage, String aTenantId)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Getting matching subscriptions request [Message : %s]", new Object[]{aMessage});
        }
        // There is no blank-id check here. A null id makes ConcurrentHashMap.get throw
        // NullPointerException, while an unknown id yields an empty list.
        DefaultSubscriptionManager sm = mTenantSubscriptions.get(aTenantId);
        if (sm == null)
        {
            return Collections.emptyList();
        }
        // The map lookup has already selected the tenant, so null is passed as the tenant argument
        // to the inner manager.
        return sm.getMatchingSubscriptions(aMessage, null);
    }
    
    /**
     * Returns number of subscriptions registered with the notification engine
     *
     * @return total number of subscriptions
     */
    protected int getSize()
    {
        // Adds each tenant's size as its entry is visited. For example, tenants with 3 and 2
        // subscriptions give 5. Concurrent changes may or may not be counted.
        int size = 0;
        
        for (Map.Entry<String, DefaultSubscriptionManager> entry: mTenantSubscriptions.entrySet())
        {
            DefaultSubscriptionManager dsm = entry.getValue();
            
            if (dsm != null)
            {
                size += dsm.getSize();
            }
        }
        return size;
    }
    
    private void validateTenantIdentifier(String aTenantId)
    {
        if (StringUtils.isBlank(aTenantId))
        {
            // Thrown before any map access, so a rejected call leaves the state unchanged.
            throw new IllegalArgumentException("A valid tenant identifier has to be specified.");
        }
    }

    @Override
    public List<String> getSubscriptions(String aTenantId)
    {
        DefaultSubscriptionManager dsm = mTenantSubscriptions.get(aTenantId);
        if (dsm == null)
        {
            // An unknown tenant yields an empty list rather than null.
            oLog.debug("No subscription manager found for tenant " + aTenantId + ". Hence returning empty subscription count");
            return Collections.emptyList();
        }
        return dsm.getSubscriptions(aTenantId);
    }

    @Override
    public Subscription getSubscription(String aTenantId, String aSubscriptionId)
    {
        DefaultSubscriptionManager dsm = mTenantSubscriptions.get(aTenantId);
        if(dsm == null)
        {
            oLog.debug("No subscription manager found for tenant " + aTenantId + " returning null");
            // Callers must handle null, because an unknown tenant and an unknown subscription id
            // can both produce it.
            return null;
        }
        return dsm.getSubscription(aTenantId, aSubscriptionId);
    }
}
