/*
 * Builds an authentication profile page of class Data-Admin-Security-AuthenticationProfile with
 * fluent setters that each return the builder for chaining. initialize only runs the default data
 * transform. Scheme, profile name, label and user name are written at the top level of the
 * definition page, while OAuth2 and credential settings go into the embedded
 * pzAuthenticationContext page, and the token and authorization URLs one level deeper in its
 * pyOAuth2ProviderInfo page. Setters can be called in any order; calling one again overwrites the
 * value it wrote before.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.authprofile;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

public class AuthProfileBuilder extends BaseBuilder<AuthProfileBuilder> {

  public AuthProfileBuilder(PegaAPI pegaAPI) {
    super(pegaAPI);
  }

  @Override
  protected String getClassName() {
    return "Data-Admin-Security-AuthenticationProfile";
  }

  @Override
  protected void initialize() {
    this.runDefaultDataTransform();
  }

  /**
   * The scheme is stored at the top level, not inside pzAuthenticationContext with the other
   * OAuth2 settings.
   */
  public AuthProfileBuilder withAuthScheme(String scheme) {
    this.definition.putString("pyAuthenticationScheme", scheme);
    return this;
  }

  public AuthProfileBuilder withName(String name) {
    this.definition.putString("pyProfileName", name);
    return this;
  }

  public AuthProfileBuilder withShortDescription(String shortDescription) {
    this.definition.putString("pyLabel", shortDescription);
    return this;
  }

  /**
   * Writes the top-level pyUserName; withUserNameAuth2 writes a property of the same name inside
   * pzAuthenticationContext, and the two values are independent.
   */
  public AuthProfileBuilder withUserName(String userName) {
    this.definition.putString("pyUserName", userName);
    return this;
  }

  public AuthProfileBuilder withOAuth2Provider(String oAuth2Provider) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyOAuth2Provider", oAuth2Provider);
    return this;
  }

  public AuthProfileBuilder withGrantType(String grantType) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyGrantType", grantType);
    return this;
  }

  /**
   * Client ID and secret are stored as the given strings on the context page, with no checks or
   * conversion here.
   */
  public AuthProfileBuilder withClientId(String clientId) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyClientID", clientId);
    return this;
  }

  public AuthProfileBuilder withClientSecret(String clientSecret) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyClientSecret", clientSecret);
    return this;
  }

  /**
   * Sets pyUserName on pzAuthenticationContext, separate from the top-level value written by
   * withUserName.
   */
  public AuthProfileBuilder withUserNameAuth2(String userName) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyUserName", userName);
    return this;
  }

  public AuthProfileBuilder withPassword(String password) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyPassword", password);
    return this;
  }

  /**
   * Besides the token URL, this fixes client credentials and access token to be sent as the
   * authorization header and the protocol to TLSv1.2 on the provider info page, rewriting those
   * three values on every call.
   */
  public AuthProfileBuilder withTokenEndpoint(String tokenEndpoint) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    ClipboardPage pyOauth2ProviderInfo = pzAuthenticationContext.getPage("pyOAuth2ProviderInfo");
    pyOauth2ProviderInfo.putString("pyAccessTokenURL", tokenEndpoint);
    pyOauth2ProviderInfo.putString("pySendClientCredentialsAs", "AuthorizationHeader");
    pyOauth2ProviderInfo.putString("pySendAccessTokenAs", "AuthorizationHeader");
    pyOauth2ProviderInfo.putString("pySSLProtocolVersion", "TLSv1.2");
    return this;
  }

  /**
   * Shares pyOAuth2ProviderInfo with withTokenEndpoint but sets a different property, so the two
   * can be called in either order.
   */
  public AuthProfileBuilder withAuthEndpoint(String authEndpoint) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    ClipboardPage pyOauth2ProviderInfo = pzAuthenticationContext.getPage("pyOAuth2ProviderInfo");
    pyOauth2ProviderInfo.putString("pyAuthCodeURL", authEndpoint);
    return this;
  }

  public AuthProfileBuilder withAuthCheckEndpoint(String authCheckEndpoint) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyAuthCheckEndpoint", authCheckEndpoint);
    return this;
  }

  public AuthProfileBuilder withJWTBearerUseType(String jwtBearerUseType) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyJwtBearerUseType", jwtBearerUseType);
    return this;
  }

  public AuthProfileBuilder withUseProxyChoice(String useProxyChoice) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyUseProxyAuthentication", useProxyChoice);
    return this;
  }

  public AuthProfileBuilder withJWTPropType(String jwtPropType) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyPrivateKeyJwtPropType", jwtPropType);
    return this;
  }

  public AuthProfileBuilder withClientAuthScheme(String clientAuthScheme) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyClientAuthenticationScheme", clientAuthScheme);
    return this;
  }

  /**
   * This pySSLProtocolVersion sits on the context page, while withTokenEndpoint puts its TLSv1.2
   * value on the nested pyOAuth2ProviderInfo page, so neither call overwrites the other.
   */
  public AuthProfileBuilder withSSLVersion(String sslVersion) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pySSLProtocolVersion", sslVersion);
    return this;
  }

  /**
   * The scope string is stored as passed; any list of scopes has to be joined by the caller.
   */
  public AuthProfileBuilder withScope(String scope) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyScope", scope);
    return this;
  }

  /**
   * Stored as pyRedirectURL on the context page, apart from the token and authorization URLs on
   * pyOAuth2ProviderInfo.
   */
  public AuthProfileBuilder withRedirectEndpoint(String redirectEndpoint) {
    ClipboardPage pzAuthenticationContext = this.definition.getPage("pzAuthenticationContext");
    pzAuthenticationContext.putString("pyRedirectURL", redirectEndpoint);
    return this;
  }

  @Override
  protected AuthProfileBuilder self() {
    return this;
  }
}
