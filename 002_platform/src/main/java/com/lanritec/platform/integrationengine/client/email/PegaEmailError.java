package com.lanritec.platform.integrationengine.client.email;

/**
 * The errors of the email client, each with its message.
 */
public enum PegaEmailError
{
    INVALID_EMAIL_ACCOUNT("Invalid email account"),
    INVALID_SIGNING_DATA("Invalid signing data");

    private final String mMessage;

    PegaEmailError(String aMessage)
    {
        mMessage = aMessage;
    }

    public String getMessage()
    {
        return mMessage;
    }
}
