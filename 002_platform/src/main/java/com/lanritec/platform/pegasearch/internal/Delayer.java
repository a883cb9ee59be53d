package com.lanritec.platform.pegasearch.internal;

/**
 * Pauses the calling thread between attempts. An interrupt ends the pause and stays set on the thread.
 */
public final class Delayer
{
    private Delayer()
    {
    }

    public static Delayer createActive()
    {
        return new Delayer();
    }

    public void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Pauses; an interrupt ends the pause, runs aOnInterrupt and stays set on the thread. */
    public void sleep(long millis, Runnable aOnInterrupt)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            aOnInterrupt.run();
        }
    }
}
