package com.lanritec.platform.integrationengine.client.email;

/**
 * The throttling an email server asked of a client: the record key of the account (or listener) it
 * applies to and the retry-after the server gave.
 */
public class EmailClientThrottlingInfo
{
    private final String mRecordKey;
    private final long mRetryAfter;

    public EmailClientThrottlingInfo(String aRecordKey, long aRetryAfter)
    {
        mRecordKey = aRecordKey;
        mRetryAfter = aRetryAfter;
    }

    public String getRecordKey()
    {
        return mRecordKey;
    }

    public long getRetryAfter()
    {
        return mRetryAfter;
    }
}
