package com.lanritec.platform.integrationengine.client.email;

/**
 * An email client error with its details; the message is the error's message followed by the
 * details.
 */
public class PegaEmailException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final PegaEmailError mError;

    public PegaEmailException(PegaEmailError aError, String... aDetails)
    {
        super(aError.getMessage() + ": " + String.join(" ", aDetails));
        mError = aError;
    }

    public PegaEmailError getError()
    {
        return mError;
    }
}
