package com.lanritec.platform.integrationcore.client.email.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.collections.map.ConcurrentMostRecentlyUsedMapWithSoftReference;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottlingInfoCache;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache implementation using MRU map for email client throttling info
 * to throttle subsequent calls for which a throttling under the particular client already exists
 */
public class EmailClientThrottlingInfoCacheImpl implements EmailClientThrottlingInfoCache
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger oLog = LoggerFactory.getLogger(EmailClientThrottlingInfoCache.class);

    /**
     * Concurrent MRU map for email client throttling info, keyed by the throttling info's record key
     */
    private Map<String, EmailClientThrottlingInfo> localCache = new ConcurrentMostRecentlyUsedMapWithSoftReference();

    @Override
    public synchronized boolean addThrottlingInfo(EmailClientThrottlingInfo newEmailClientThrottlingInfo)
    {
        // A missing info or a blank record key is rejected without touching the cache.
        if (newEmailClientThrottlingInfo == null || StringUtils.isBlank(newEmailClientThrottlingInfo.getRecordKey()))
            return false;

        EmailClientThrottlingInfo existingThrottlingInfo = localCache.get(newEmailClientThrottlingInfo.getRecordKey());
        // don't add if existing retry-after is greater than newEmailClientThrottlingInfo being added
        if (existingThrottlingInfo != null && existingThrottlingInfo.getRetryAfter() > newEmailClientThrottlingInfo.getRetryAfter())
        {
            oLog.debug("retry-after in existing throttling newEmailClientThrottlingInfo is greater than the newEmailClientThrottlingInfo being added, " +
                    "new email client throttling newEmailClientThrottlingInfo will not be added");
            return false;
        }
        localCache.put(newEmailClientThrottlingInfo.getRecordKey(), newEmailClientThrottlingInfo);
        return true;
    }

    @Override
    public EmailClientThrottlingInfo getThrottlingInfo(String key)
    {
        // Returns null when no info is cached under the key.
        return localCache.get(key);
    }

    @Override
    public boolean removeThrottlingInfo(String key)
    {
        // Returns true whether or not an entry existed for the key.
        localCache.remove(key);
        return true;
    }
}
