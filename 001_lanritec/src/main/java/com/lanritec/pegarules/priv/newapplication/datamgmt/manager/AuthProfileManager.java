package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Interface for authentication profiles
 */
public interface AuthProfileManager {

  /**
   * One method per authentication kind. Only authorization code also takes authorization and token
   * URLs.
   */
  ClipboardPage createBasicAuth(String name, RecordAPIConfiguration configuration);

  ClipboardPage createOAuth2ClientCredentials(String name, String clientURL, String scopes, RecordAPIConfiguration configuration);

  ClipboardPage createOAuth2AuthorizationCode(String name, String clientURL, String scopes, String authorizationURL, String tokenURL, RecordAPIConfiguration configuration);

  ClipboardPage createOAuth2PasswordCredentials(String name, String clientURL, String scopes, RecordAPIConfiguration configuration);
}
