package com.lanritec.platform.integrationengine.client.email;

/**
 * A client that sends and receives email through an email account.
 */
public interface PegaEmailClient
{
}
