package com.lanritec.platform.securitycore.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.securitycore.JWTAccessException;

/**
 * Will inject a JWT using System properties. A hard-coded JWT for testing purposes only
 */
public class HardCodedJWTFetcher implements AWSJWTFetcher
{
  public static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: HardCodedJWTFetcher.java 0 2019-10-10 15:03:53Z - $");

  public static final String HARD_CODED_JWT_FOR_TESTING = "HARD_CODED_JWT_FOR_TESTING";

  private String jwt = null;

  @Override
  public String getJWTString() throws JWTAccessException {
    // The property is cached only once it is non-null. While it is unset, every call reads it
    // again and returns null.
    if (jwt == null) {
      jwt = System.getProperty(HARD_CODED_JWT_FOR_TESTING);
    }
    return jwt;
  }

  @Override
  public boolean isJWTAuthEnabled() {
    // An active JWT fetcher always has JWT auth enabled
    return true;
  }
}
