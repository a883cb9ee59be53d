/*
 * Collects sender settings as property name and value pairs plus an SSL flag; build then creates a
 * new account page and copies them into its embedded sender. Every setter returns the builder, so
 * calls chain. A property set twice keeps the last value in its first position.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an email account (Data-EmailAccount) whose embedded sender (pyEmbedSenderProtocol) holds
 * the given sender settings, under the property names an account record uses. A null value leaves
 * its property unset.
 */
class EmailAccountBuilder
{
	private static final String EMBED_SENDER = "pyEmbedSenderProtocol";

	private final PublicAPI mTools;
	/**
	 * An insertion-ordered map from sender property name to value. Null values are kept here and
	 * skipped at build.
	 */
	private final Map<String, String> mSender = new LinkedHashMap<>();
	/**
	 * Starts false and is always written at build, unlike the map entries.
	 */
	private boolean mUseSSL;

	EmailAccountBuilder(PublicAPI aTools)
	{
		mTools = aTools;
	}

	private EmailAccountBuilder set(String aProperty, String aValue)
	{
		mSender.put(aProperty, aValue);
		return this;
	}

	EmailAccountBuilder keyStoreInstance(String aValue)
	{
		return set("pyKeyStoreInstance", aValue);
	}

	EmailAccountBuilder keyStoreAlias(String aValue)
	{
		return set("pyKeystoreAlias", aValue);
	}

	EmailAccountBuilder useSSL(boolean aUseSSL)
	{
		mUseSSL = aUseSSL;
		return this;
	}

	EmailAccountBuilder smtpPort(String aValue)
	{
		return set("pySMTPPort", aValue);
	}

	EmailAccountBuilder host(String aValue)
	{
		return set("pyHost", aValue);
	}

	EmailAccountBuilder password(String aValue)
	{
		return set("pyPassword", aValue);
	}

	EmailAccountBuilder smtpUsername(String aValue)
	{
		return set("pySMTPUserName", aValue);
	}

	EmailAccountBuilder emailAddress(String aValue)
	{
		return set("pyEmailAddress", aValue);
	}

	EmailAccountBuilder replyTo(String aValue)
	{
		return set("pyReplyTo", aValue);
	}

	EmailAccountBuilder fromFullName(String aValue)
	{
		return set("pyFromFullName", aValue);
	}

	EmailAccountBuilder trustStore(String aValue)
	{
		return set("pyTrustStore", aValue);
	}

	/** The embedded sender sends by SMTP. */
	EmailAccountBuilder setProtocol()
	{
		// Without this call, the built sender gets no protocol value from this builder.
		return set("pySenderProtocol", "smtp");
	}

	EmailAccountBuilder sslProtocolVersion(String aValue)
	{
		return set("pySSLProtocolVersion", aValue);
	}

	ClipboardPage build()
	{
		// Each build creates a fresh page, so one builder can make several accounts with the same
		// settings.
		ClipboardPage account = mTools.createPage("Data-EmailAccount", "");
		mSender.forEach((name, value) -> {
			if (value != null)
			{
				// A null entry leaves its property untouched rather than clearing it.
				account.getProperty(EMBED_SENDER).getProperty(name).setValue(value);
			}
		});
		// This is set outside the loop, so pyUseSSL is written even when no other setting was
		// given.
		account.getProperty(EMBED_SENDER).getProperty("pyUseSSL").setValue(mUseSSL);
		return account;
	}
}
