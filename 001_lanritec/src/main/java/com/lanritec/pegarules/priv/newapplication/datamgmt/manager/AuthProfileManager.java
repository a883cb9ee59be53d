package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Interface for authentication profiles
 */
public interface AuthProfileManager {

  /**
   * One method per authentication kind. Only authorization code also takes the authorization
   * endpoint and redirect URL.
   */
  ClipboardPage createBasicAuth(String name, RecordAPIConfiguration configuration);

  ClipboardPage createOAuth2ClientCredentials(String name, String tokenEndpoint, String scope, RecordAPIConfiguration configuration);

  ClipboardPage createOAuth2AuthorizationCode(String name, String tokenEndpoint, String scope, String authEndpoint, String redirectURl, RecordAPIConfiguration configuration);

  ClipboardPage createOAuth2PasswordCredentials(String name, String tokenEndpoint, String scope, RecordAPIConfiguration configuration);
}
