package com.lanritec.platform.integrationcore.client.email;

import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;

/**
 * Throttling infos of email clients by record key, so that calls under a throttled client wait.
 */
public interface EmailClientThrottlingInfoCache
{
    boolean addThrottlingInfo(EmailClientThrottlingInfo aThrottlingInfo);

    EmailClientThrottlingInfo getThrottlingInfo(String aKey);

    boolean removeThrottlingInfo(String aKey);
}
