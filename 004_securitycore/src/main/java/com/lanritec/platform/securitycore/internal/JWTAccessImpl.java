package com.lanritec.platform.securitycore.internal;

import com.nimbusds.jwt.SignedJWT;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.JWTAccessException;

import java.text.ParseException;
import java.util.Date;

import javax.inject.Inject;

/**
 * Caches one token, its expiry and the resources prefix per instance. All reads and refreshes lock
 * on this instance.
 */
public class JWTAccessImpl implements JWTAccess
{
  private final AWSJWTFetcher fetcher;
  public static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: JWTAccessImpl.java 0 2019-10-10 15:03:53Z - $");
  static final String PREFIX_CLAIM = "prefix";
  private static final long BUFFER_TIME = 1_800_000L; // 30 minutes in milliseconds

  private String currentToken = null;
  private String prefix = null;
  private long currentExpiration = 0;

  @Inject
  public JWTAccessImpl(AWSJWTFetcher fetcher)
  {
    this.fetcher = fetcher;
  }

  @Override
  public String getTokenForServiceAccess() throws JWTAccessException
  {
    synchronized (this)
    {
      // If there is no token yet, or it's expired (or has less than 30 minutes left),
      // then fetch a new JWT
      if (currentToken == null || new Date().getTime() > (currentExpiration - BUFFER_TIME))
      {
        // Example: if the token expires at 12:00:00, any call after 11:30:00 fetches a new token
        // first.
        populateTokenInfo();
      }
      return currentToken;
    }
  }

  @Override
  public boolean isJWTAuthEnabled() {
    return fetcher.isJWTAuthEnabled();
  }

  @Override
  public String getResourcesPrefix() throws JWTAccessException
  {
    synchronized (this)
    {
      // The prefix is only populated once, so a fetch is needed only while it is missing
      if (prefix == null)
      {
        populateTokenInfo();
      }
      return prefix;
    }

  }

  /**
   * @throws JWTAccessException if the JWT is unparsable or is missing the prefix claim
   */
  private void populateTokenInfo() throws JWTAccessException {
    String token = fetcher.getJWTString();
    if (token == null)
    {
      throw new JWTAccessException("No JWT Token is available");
    }
    try
    {
      SignedJWT jwt = SignedJWT.parse(token);
      // Token and expiry are stored before the prefix check. A token without a prefix therefore
      // stays cached, and getResourcesPrefix fetches again while prefix is null.
      currentExpiration = jwt.getJWTClaimsSet().getExpirationTime().getTime();
      currentToken = token;
      // The prefix is taken from the first token that has one and is never replaced by later
      // tokens.
      if (prefix == null)
      {
        Object prefixClaim = jwt.getJWTClaimsSet().getClaim(PREFIX_CLAIM);
        if (prefixClaim == null)
        {
          throw new JWTAccessException("JWT Token is missing a prefix claim and cannot be used");
        }
        prefix = prefixClaim.toString();
      }
    }
    catch (ParseException e)
    {
      throw new JWTAccessException("Failed to parse JWT", e);
    }
  }
}
