package com.lanritec.platform.integrationcore.client.email;

/**
 * A failure of an email client that its caller is not expected to recover from.
 */
public class EmailClientRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public EmailClientRuntimeException(String aMessage)
    {
        super(aMessage);
    }

    public EmailClientRuntimeException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
