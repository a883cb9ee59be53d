package com.lanritec.platform.securitycore.internal;

import com.lanritec.platform.securitycore.JWTAccessException;

public interface AWSJWTFetcher
{
  /**
   * The JWT should be a service ready JWT. If one is not obtainable then it should return null.
   * @return JWT String.
   */
  String getJWTString() throws JWTAccessException;
  /**
   * True when this fetcher is configured for JWT service authentication.
   */
  boolean isJWTAuthEnabled();
}
