/*
 * Creates authentication profile records: one Basic profile and three OAuth2 profiles that differ
 * by grant type. Each method first checks its required arguments through ValidatorUtils and takes
 * the PegaAPI from the PRThread that the supplier returns. It then fills an AuthProfileBuilder,
 * stores the page through RuleUtility.createRecord and returns that page. The client ID, client
 * secret and user name are set to the changethis constant, and a blank scope falls back to the
 * same constant.
 */
package com.lanritec.platform.newappapi.datamgmt.manager;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.AuthProfileManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.RuleUtility;
import com.lanritec.platform.newappapi.datamgmt.builder.authprofile.AuthProfileBuilder;
import com.lanritec.platform.newappapi.datamgmt.utils.ValidatorUtils;

import java.util.function.Supplier;

/**
 * Authorization Profile Related Business Layer Operations.
 */

public class AuthProfileManagerImpl implements AuthProfileManager {

	/**
	 * Derives the record ID for the authentication profile class from a plain name, and writes
	 * each finished page.
	 */
	private final RuleUtility ruleUtility;
	/**
	 * Called anew in every method, so each operation uses the thread current at that moment rather
	 * than one captured at construction.
	 */
	public final Supplier<PRThread> prThreadSupplier;;
	public final String changethis = "changethis";
	public final String OAuthScheme="OAuth2";
	public final String OAuthProvider="Custom";

	
    public AuthProfileManagerImpl(Supplier<PRThread> prThreadSupplier, RuleUtility ruleUtility) {
        this.ruleUtility = ruleUtility;
        this.prThreadSupplier = prThreadSupplier;
    }

	@Override
	public ClipboardPage createBasicAuth(String name, RecordAPIConfiguration recordAPIConfiguration) {
		// Rejects a null or empty name before any page is created; the first argument is the
		// operation label passed to the validator.
		ValidatorUtils.validateNotNullOrEmpty("createBasicAuthProfile", new Object[]{name});
		var pegaAPI = (PegaAPI)prThreadSupplier.get().getPublicAPI();
		
		// The raw name becomes the short description, while getRecordID derives the profile's
		// record name from it.
		ClipboardPage authProfile = new AuthProfileBuilder(pegaAPI)
				.withAuthScheme("Basic")
				.withName(ruleUtility.getRecordID(name, "Data-Admin-Security-AuthenticationProfile"))
				.withShortDescription(name)
				.withUserName(changethis)
				.build();
		
		// The record is written before the page is returned, so the caller receives the page as it
		// was stored; every method here passes true as the third argument.
		ruleUtility.createRecord(authProfile, recordAPIConfiguration, true);
		return authProfile;
	}

	@Override
	public ClipboardPage createOAuth2ClientCredentials(String name, String tokenEndpoint, String scope,
			RecordAPIConfiguration recordAPIConfiguration) {
		// name and tokenEndpoint must be non-empty, but scope may be blank.
		ValidatorUtils.validateNotNullOrEmpty("createOAuth2AuthClientCredsProfile", new Object[]{name, tokenEndpoint});
		var pegaAPI = (PegaAPI)prThreadSupplier.get().getPublicAPI();
		
				// Client credentials grant using the client secret scheme and TLSv1.2;
				// StringUtils.isBlank sends a null or blank scope to changethis, so "" gives
				// changethis while "read" is kept.
				ClipboardPage authProfile = new AuthProfileBuilder(pegaAPI)
							.withAuthScheme(OAuthScheme)
							.withName(ruleUtility.getRecordID(name, "Data-Admin-Security-AuthenticationProfile"))
							.withShortDescription(name)
							.withOAuth2Provider(OAuthProvider)
							.withGrantType("ClientCredentials")
							.withAuthCheckEndpoint("https://sso.services.box.net/sp/startSSO.ping")
							.withJWTBearerUseType("useJwtTokenActiveSession")
							.withSSLVersion("TLSv1.2")
							.withUseProxyChoice("false")
							.withJWTPropType("useJwtGenProf")
							.withClientAuthScheme("pyClientSecret")
							.withClientId(changethis)
							.withClientSecret(changethis)
							.withTokenEndpoint(tokenEndpoint)
							.withScope(StringUtils.isBlank(scope) ? changethis : scope)
							.build();
		
		ruleUtility.createRecord(authProfile, recordAPIConfiguration, true);
		return authProfile;
	}

	@Override
	public ClipboardPage createOAuth2AuthorizationCode(
			String name, String tokenEndpoint, String scope, String authEndpoint, String redirectURl, RecordAPIConfiguration recordAPIConfiguration) {
		// The authorization code grant also needs the authorization and redirect endpoints, so all
		// four of these values must be non-empty.
		ValidatorUtils.validateNotNullOrEmpty("createOAuth2AuthCodeProfile",
				new Object[]{name, tokenEndpoint, authEndpoint, redirectURl});
		var pegaAPI = (PegaAPI)prThreadSupplier.get().getPublicAPI();
		
				// Sets the OAuth2 user name to System and the basic user name to changethis.
				ClipboardPage authProfile = new AuthProfileBuilder(pegaAPI)
							.withAuthScheme(OAuthScheme)
							.withName(ruleUtility.getRecordID(name, "Data-Admin-Security-AuthenticationProfile"))
							.withShortDescription(name)
							.withOAuth2Provider(OAuthProvider)
							.withGrantType("AuthorizationCode")
							.withClientId(changethis)
							.withClientSecret(changethis)
							.withUserNameAuth2("System")
							.withUserName(changethis)
							.withTokenEndpoint(tokenEndpoint)
							.withAuthEndpoint(authEndpoint)
							.withRedirectEndpoint(redirectURl)
							.withScope(StringUtils.isBlank(scope) ? changethis : scope)
							.build();
		
		ruleUtility.createRecord(authProfile, recordAPIConfiguration, true);
		return authProfile;
	}

	@Override
	public ClipboardPage createOAuth2PasswordCredentials(String name, String tokenEndpoint, String scope,
			RecordAPIConfiguration recordAPIConfiguration) {
		ValidatorUtils.validateNotNullOrEmpty("createOAuth2PasswordCredsProfile", new Object[]{name, tokenEndpoint});
		var pegaAPI = (PegaAPI)prThreadSupplier.get().getPublicAPI();
		
				// Password credentials grant: the OAuth2 user name and password are the strings
				// D_Username.username and D_Password.Password, while the client ID, secret and
				// basic user name get changethis.
				ClipboardPage authProfile = new AuthProfileBuilder(pegaAPI)
							.withAuthScheme(OAuthScheme)
							.withName(ruleUtility.getRecordID(name, "Data-Admin-Security-AuthenticationProfile"))
							.withShortDescription(name)
							.withOAuth2Provider(OAuthProvider)
							.withGrantType("PasswordCredentials")
							.withClientId(changethis)
							.withClientSecret(changethis)
							.withUserName(changethis)
							.withUserNameAuth2("D_Username.username")
							.withPassword("D_Password.Password")
							.withTokenEndpoint(tokenEndpoint)
							.withScope(StringUtils.isBlank(scope) ? changethis : scope)
							.build();
		
		ruleUtility.createRecord(authProfile, recordAPIConfiguration, true);
		return authProfile;
	}
	
}
