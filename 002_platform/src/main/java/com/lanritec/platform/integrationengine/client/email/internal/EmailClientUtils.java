package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.encryption.internal.factory.EncryptionFactoryImpl;

import java.util.Map;

/**
 * Helpers of the email clients.
 */
class EmailClientUtils
{
	/**
	 * The reversible form in which the security core stores a password (its encrypt without a
	 * hashing algorithm): this prefix and the Base64 of the cipher text.
	 */
	private static final String STORED_FORM_PREFIX = "{enc}";

	private EmailClientUtils()
	{
	}

	/** The value of the key, "" when the map or the value is missing. */
	static String getStringFromMap(Map<String, String> aMap, String aKey)
	{
		String value = aMap == null ? null : aMap.get(aKey);
		return value == null ? "" : value;
	}

	/**
	 * Reads back a password kept in the security core's stored form; a password in any other form is
	 * returned as it is.
	 */
	static String decodePassword(String aPassword)
	{
		if (aPassword != null && aPassword.startsWith(STORED_FORM_PREFIX))
		{
			return new EncryptionFactoryImpl().create(EncryptionConfig.getDefaultConfig()).decrypt(aPassword);
		}
		return aPassword;
	}

	/** Resolves the password as the thread's service utilities do, relative to the account page. */
	static String resolvePassword(IPRThread aThread, String aPassword, ClipboardPageAPI aAccountPage)
	{
		return aThread.getPublicAPI().getServiceUtils().resolvePassword(aPassword, aAccountPage);
	}
}
