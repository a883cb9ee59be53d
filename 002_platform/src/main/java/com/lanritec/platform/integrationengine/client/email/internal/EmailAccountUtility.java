package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.util.ServiceUtilsPriv;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.integrationcore.client.email.EmailClientRuntimeException;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;

import java.util.Map;

/**
 * Utility class for working with email accounts.
 * 
 */
public class EmailAccountUtility {
	/**
	 * The module version
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(PegaEmailClient.class);
	
	/**
	 * Each name serves as both the source property on the account page and the target property on
	 * the embedded sender page, so both pages must use the same property name.
	 */
	private static final String[] ACCOUNT_PROPS = new String[] { 
		// properties to be referenced from Correspondence Page or From provided email account
		"pyHost", "pySMTPUserName", "pyEmailAddress", "pyFromFullName", 
		"pyPassword", "pyReplyTo", "pySMTPPort", "pyUseSSL",
		"pyKeyStoreInstance","pyKeystoreAlias","pySenderAdvancedProps"};

	/**
	 * open the authentication profile page
	 * @param aAuthProfileName - name of the authentication profile
	 * @param tools - iExecutable
	 * @return the opened authentication profile page
	 */
	public static ClipboardPage openAuthProfilePage(String aAuthProfileName, IExecutable tools) {
		ClipboardPage authPage;
		try {
			// Open the auth profile
			authPage = tools.createPage("Data-Admin-Security-AuthenticationProfile", null);
			authPage.putString("pyProfileName", aAuthProfileName);
			authPage = tools.getDatabase().open(authPage, false);
		} catch (DatabaseException ex) {
			throw new EmailClientRuntimeException("Could not open Authentication profile: " + aAuthProfileName, ex);
		}

		// A database error and a missing profile produce different messages. A null result here
		// means no matching profile was found.
		if (authPage == null) {
			throw new EmailClientRuntimeException("Could not find Authentication profile: " + aAuthProfileName);
		}
		return authPage;
	}
	
	
	/**
	 * Get the access token and refresh if needed
	 * @param tools - iExecutable
	 * @param authProfilePage - the authentication profile
	 * @return the access token
	 */
	public static String getAccessToken(IExecutable tools, ClipboardPage authProfilePage) {
		ServiceUtilsPriv svcUtilPriv = tools.getServiceUtilsPriv();
		oLog.debug("getting access token for authentication profile with pzInsKey {} ", new Object[] { authProfilePage.getString("pzInsKey") });
		try{
			return svcUtilPriv.getOAuth2Client(tools, authProfilePage, "").getAccessToken();
		} catch (PRRuntimeException ex) {
			oLog.error("Failed to retrieve access token: {} ", new Object[] { ex.getMessage() });
			// Only the message is carried into the new exception; the caught exception is not
			// attached as its cause.
			throw new PRRuntimeException(ex.getMessage());
		}
	}

	/**
	 * Get a fresh access token -refreshed irrespective of exp time
	 * @param tools - iExecutable
	 * @param authProfilePage - the authentication profile
	 * @return the fresh access token
	 */
	static String getFreshAccessToken(IExecutable tools, ClipboardPage authProfilePage) {
		ServiceUtilsPriv svcUtilPriv = tools.getServiceUtilsPriv();
		oLog.debug("retrieving fresh access token for authentication profile with pzInsKey {} ", new Object[] { authProfilePage.getString("pzInsKey") });
		try{
			// Unlike getAccessToken, this asks for a token refreshed regardless of its expiry
			// time.
			return svcUtilPriv.getOAuth2Client(tools, authProfilePage, "").getFreshAccessToken();
		} catch (PRRuntimeException ex) {
			oLog.error("Failed to retrieve fresh access token: {} ", new Object[] { ex.getMessage() });
			throw new PRRuntimeException(ex.getMessage());
		}
	}
	
	
	/*
	 * Build Email Account Page from Correspondence Page
	 */
	public static final ClipboardPage buildEmailAccountFrom(PublicAPI tools, ClipboardPage correspondence) {
		if ((tools == null) || (correspondence == null)) {
			throw new IllegalArgumentException("Received illegal arguments.");
		}
		ClipboardProperty emailAccount = correspondence.getIfPresent("pyEmailAccount");
		// An account property with an empty pzInsKey counts as no applied account, so the sender
		// details come from the correspondence page's own fields.
		if (emailAccount == null
				|| "".equals(emailAccount.getStringValue("pzInsKey"))) {
			// No applied email account: read the sender details from the correspondence page
			ServiceUtilsPriv serviceUtilsPriv = ((PRIntegrationEngineProvider) PREngineProvider
					.getIntegrationEngine()).getServiceUtilsPriv();
			String replyTo = null;
			boolean useSSL = correspondence.getBoolean("pyUseSSL");
			String smtpPassword = correspondence.getString("pyFromPassword");
			String resolvedPassword = tools.getServiceUtils().resolvePassword(smtpPassword, correspondence);
			replyTo = serviceUtilsPriv.getStringIndirect(correspondence, "pyReplyTo");
			String correspondenceFrom = serviceUtilsPriv.getStringIndirect(correspondence, "pyFrom");
			String withEmbed_smtpHost = serviceUtilsPriv.getStringIndirect(correspondence,
					"pysmtpHost");
			String withEmbed_smtpPort = serviceUtilsPriv.getStringIndirect(correspondence, "pysmtpPort");
			String fromFullName = serviceUtilsPriv.getStringIndirect(correspondence,
					"pyFromFullName");
			String keyStoreAlias = serviceUtilsPriv.getStringIndirect(correspondence,
					"pyKeystoreAlias");
			String keyStoreInstance = serviceUtilsPriv.getStringIndirect(correspondence,
					"pyKeystoreInstance");
			String trustStore = serviceUtilsPriv.getStringIndirect(
					correspondence, "pyTrustStore");
			String sslProtocolVersion = serviceUtilsPriv.getStringIndirect(
					correspondence, "pySSLProtocolVersion");
			
			String withEmbed_userID = serviceUtilsPriv.getStringIndirect(correspondence,
					"pyFromUserID");
			
			// A blank user ID falls back to the From address, which then serves as the SMTP user
			// name.
			if (StringUtils.isBlank(withEmbed_userID.trim())) {
				withEmbed_userID = correspondenceFrom;
			}
			
			ClipboardPage accountBuilder = new EmailAccountBuilder(tools)
					.keyStoreInstance(keyStoreInstance)
					.keyStoreAlias(keyStoreAlias).useSSL(useSSL).smtpPort(withEmbed_smtpPort)
					.host(withEmbed_smtpHost).password(resolvedPassword).smtpUsername(withEmbed_userID)
					.emailAddress(correspondenceFrom).replyTo(replyTo).fromFullName(fromFullName)
					.trustStore(trustStore).setProtocol().sslProtocolVersion(sslProtocolVersion)
					.build();

			// The password is removed from a copy only, so the log never holds it while the
			// returned page keeps it.
			if (oLog.isDebugEnabled()) {
				ClipboardPage cleanCopy = accountBuilder.copy();
				cleanCopy.getProperty("pyEmbedSenderProtocol").getPageValue().remove("pyPassword");
				oLog.debug("Email Account record built:" + cleanCopy.toString());
			}
			return accountBuilder;
		} else {

			// An applied account is used directly, after its embedded sender is filled in when
			// missing.
			ClipboardPage accountPage = emailAccount.getPageValue();
			return buildEmailAccountFromAccountPage(accountPage);
		}

	}
	
	
	/**
	 * Builds an email account from the provided parameters
	 * @param tools - Public API 
	 * @param params - HashMap containing the properties specific to the Email Account Builder
	 * @return a ClipboardPage representing an email account, or null if no SMTP host is provided
	 */
	public static ClipboardPage buildEmailAccountFromMap(PublicAPI tools, Map<String, String> params) {
		String withEmbed_smtpHost = EmailClientUtils.getStringFromMap(params, "smtpHost");
		// Without an SMTP host no account is built, and the caller gets null instead of an
		// exception.
		if (withEmbed_smtpHost == null || withEmbed_smtpHost.isEmpty()) {
			return null;
		}
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		boolean useSSL = Boolean.valueOf(EmailClientUtils.getStringFromMap(params, "UseSSL"));
		String password = EmailClientUtils.getStringFromMap(params, "Password");
		String replyTo = EmailClientUtils.getStringFromMap(params, "ReplyTo");
		String Correspondencefrom = EmailClientUtils.getStringFromMap(params, "From");
		String fromFullName = EmailClientUtils.getStringFromMap(params, "UserFullName");
		String keyStoreAlias = EmailClientUtils.getStringFromMap(params, "KeystoreAlias");
		String keyStoreInstance = EmailClientUtils.getStringFromMap(params,
				"KeystoreInstance");
		String trustStore = EmailClientUtils.getStringFromMap(params, "Truststore");
		String sslProtocolVersion = EmailClientUtils.getStringFromMap(params,
				"SSLProtocolVersion");
		String withEmbed_userID = EmailClientUtils.getStringFromMap(params, "FromUsername");
		String withEmbed_smtpPort = EmailClientUtils.getStringFromMap(params, "smtpPort");
		String resolvedPassword = tools.getServiceUtils().resolvePassword(password, null); //password resolved
		if (withEmbed_userID.isEmpty()) {
			withEmbed_userID = Correspondencefrom;
		}
		// A port that is null, not a number, or below 1 becomes "". For example "0", "-25" and
		// "abc" all give "", while "587" is kept.
		try {
			int intPort = Integer.parseInt(withEmbed_smtpPort);
			if (intPort < 1) {
				withEmbed_smtpPort = "";
			}
		} catch (NumberFormatException nfe) {
			withEmbed_smtpPort = "";
		}
		
		ClipboardPage accountBuilder = new EmailAccountBuilder(tools)
				.keyStoreInstance(keyStoreInstance).keyStoreAlias(keyStoreAlias).useSSL(useSSL)
				.smtpPort(withEmbed_smtpPort).host(withEmbed_smtpHost).password(resolvedPassword)
				.smtpUsername(withEmbed_userID).emailAddress(Correspondencefrom).replyTo(replyTo)
				.fromFullName(fromFullName).trustStore(trustStore).setProtocol()
				.sslProtocolVersion(sslProtocolVersion)
				.build();

		// Here the password is held on the embedded sender page, so it is removed there on the
		// copy before logging.
		if (oLog.isDebugEnabled()) {
			ClipboardPage cleanCopy = accountBuilder.copy();
			cleanCopy.getProperty("pyEmbedSenderProtocol").getPageValue().remove("pyPassword");
			oLog.debug("Email Account record built: " + cleanCopy.getXML());
		}
		return accountBuilder;

	}
	
	
	
	/**
	 * Resolve the EmailAccount from the field on the correspondence page.
	 *
	 * If the override account or configuration record is provided as a page, then
	 * use that to set the account record. 
	 * The provided override account record's embedded sender (pyEmbedSenderProtocol) is being used here.
	 * The subroutine posts the embedded sender page from
	 * the provided email account page
	 * @param emailAccount - the email account page
	 * @return the email account page with its embedded sender set
	 */
	public static ClipboardPage buildEmailAccountFromAccountPage(ClipboardPage emailAccount) {
		// The account is returned unchanged when its embedded sender already names a protocol.
		// Only an empty protocol causes the top-level sender fields to be copied into
		// pyEmbedSenderProtocol. An empty pyHost at that point leaves nothing to copy, so the
		// account is rejected.
		if (emailAccount.getProperty("pyEmbedSenderProtocol")
				.getProperty("pySenderProtocol").getStringValue()
				.equalsIgnoreCase("")) {
			if ("".equalsIgnoreCase(emailAccount.getString("pyHost"))) {
				throw new IllegalArgumentException(
						"Provided email account instance do not have sender details configured");
			} else {
				ClipboardPageAPI emailAccountPage = (ClipboardPageAPI) emailAccount;
				return setPropertiesOnEmbedSenderPage(emailAccountPage);

			}
		} else {
			return emailAccount;
		}
	}
	
	/*
	 * Internal method to set embed sender page if provided account record doesn't
	 * have embed_sender page
	 */
	private static ClipboardPage setPropertiesOnEmbedSenderPage(ClipboardPageAPI aEmailAccount) {
		// Setting the protocol to "smtp" marks the embedded sender as configured. A later pass
		// through buildEmailAccountFromAccountPage then returns this page as it is.
		aEmailAccount.getProperty("pyEmbedSenderProtocol")
				.getProperty("pySenderProtocol")
				.setValue("smtp");
		// Each name is read from the account page and written under the same name on the embedded
		// sender page. pyUseSSL is copied as a boolean, pySenderAdvancedProps from the property
		// itself, and other names are read with getStringIndirect.
		for (String name : ACCOUNT_PROPS) {
			
			if (name.equals("pyUseSSL")) {
				boolean value = aEmailAccount.getBoolean(name);
				aEmailAccount.getProperty("pyEmbedSenderProtocol")
				.getProperty(name).setValue(value);
			} 
			else if (name.equals("pySenderAdvancedProps")) {
				ClipboardProperty advProps = aEmailAccount.getProperty(name);

				aEmailAccount.getProperty("pyEmbedSenderProtocol")
				.getProperty(name).setValue(advProps);
			}			
			else {
				String value = aEmailAccount.getStringIndirect(name);
				aEmailAccount.getProperty("pyEmbedSenderProtocol")
				.getProperty(name).setValue(value);
			}
			
		}

		return aEmailAccount;

	}


	/**
	 * Does nothing when skipSigning is true. Otherwise the embedded sender must hold a keystore
	 * instance; if it is missing or empty, the error is logged and a PegaEmailException with
	 * INVALID_SIGNING_DATA is thrown.
	 */
	public static void validateforSigning(boolean skipSigning, PublicAPI tools, ClipboardPage emailAccountPage) {

		if (skipSigning) {
			return;
		}
		ClipboardProperty keyStoreProperty = emailAccountPage.getProperty("pyEmbedSenderProtocol")
				.getProperty("pyKeyStoreInstance");
		if (keyStoreProperty == null || keyStoreProperty.isEmpty()) {
			oLog.error(PegaEmailError.INVALID_SIGNING_DATA.getMessage() + ":" + "Keystore not provided");
			throw new PegaEmailException(PegaEmailError.INVALID_SIGNING_DATA, "Keystore not provided");
		}
	}

	/**
	 * Looks up a Data-EmailAccount of type Notify by account name. A missing record and a database
	 * error both surface as INVALID_EMAIL_ACCOUNT. A found record has its embedded sender filled
	 * in before it is returned.
	 */
	public ClipboardPage validateEmailAccount(PublicAPI tools, String accountID) {
		StringMap aInstancePage = new HashStringMap();
		aInstancePage.putString("pyAccountType", "Notify");
		aInstancePage.putString("pxObjClass", "Data-EmailAccount");
		aInstancePage.putString("pyAccountName", accountID);

		try {
			ClipboardPage emailAccountPage = tools.getDatabase().open(aInstancePage, true);
			if (emailAccountPage == null) {
				throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_ACCOUNT, accountID, "Cannot find record ");
			}
			oLog.debug("Successfully retrived email account with key :" + accountID);
			return buildEmailAccountFromAccountPage(emailAccountPage);
		} catch (DatabaseException dbe) {
			oLog.debug(PegaEmailError.INVALID_EMAIL_ACCOUNT.getMessage() + ":" + accountID);
			throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_ACCOUNT, accountID, dbe.getMessage());
		}
	}
	
	
	/**
	 * Returns "" for a blank property name, and returns a blank stored value unchanged. Otherwise
	 * the value is decoded and then resolved. On any failure the error is logged, and the result
	 * is the decoded value if decoding succeeded, else the raw stored value.
	 */
	public static String resolvePassword(String aPropertyName, ClipboardPageAPI aAccountPage, IPRRequestor aRequestor)  {
		if (org.apache.commons.lang3.StringUtils.isBlank(aPropertyName)) {
			return "";
		}
		String password = aAccountPage.getStringIndirect(aPropertyName);
		
		if (org.apache.commons.lang3.StringUtils.isBlank(password)) {
			return password;
		}
		try {
			password = EmailClientUtils.decodePassword(password);
			return EmailClientUtils.resolvePassword(aRequestor.getThread(), password, aAccountPage);
		} catch (Exception ex) {
			oLog.error(ex.getMessage());
		}
		return password;
	}
}
