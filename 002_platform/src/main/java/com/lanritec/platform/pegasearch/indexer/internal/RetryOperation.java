package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.pegasearch.internal.Delayer;

/**
 * Runs an operation again, after a pause, when it throws, up to a number of attempts; the last attempt's
 * exception is thrown.
 */
final class RetryOperation
{
    private static final LogHelper oLog = new LogHelper(RetryOperation.class);

    /** An operation that may be retried. */
    interface RetryableOperation<T>
    {
        /** The operation's name, for the log. */
        String getOperation();

        T execute();
    }

    private RetryOperation()
    {
    }

    static <T> T execute(RetryableOperation<T> aOperation, int aAttempts, long aPauseMillis)
    {
        Delayer delayer = Delayer.createActive();
        for (int attempt = 1; ; attempt++)
        {
            try
            {
                return aOperation.execute();
            }
            catch (RuntimeException e)
            {
                if (attempt >= aAttempts)
                {
                    throw e;
                }
                oLog.warn("Operation '%s' failed (attempt %d of %d): %s", aOperation.getOperation(), attempt, aAttempts, e.getMessage());
                delayer.sleep(aPauseMillis);
            }
        }
    }
}
