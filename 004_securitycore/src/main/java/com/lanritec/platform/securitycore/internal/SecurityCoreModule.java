/*
 * Guice module for the security core: SecurityCore, JWTAccess and Random each get one instance per
 * injector, and EncryptionFactory gets a new factory per injection. The jwtFetcher provider picks
 * the JWT source once per injector, when it is first needed.
 */
package com.lanritec.platform.securitycore.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.lanritec.pegarules.pub.util.Random;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.encryption.internal.factory.EncryptionFactory;
import com.lanritec.platform.securitycore.encryption.internal.factory.EncryptionFactoryImpl;

import javax.inject.Singleton;

/**
 * Binds the security core's interfaces to their implementations.
 */
public class SecurityCoreModule extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(SecurityCore.class).to(SecurityCoreImpl.class).in(Singleton.class);
    bind(JWTAccess.class).to(JWTAccessImpl.class).in(Singleton.class);
    bind(Random.class).to(RandomImpl.class).in(Singleton.class);
    // Unscoped, so each injection gets its own factory; this costs nothing, since the factory
    // keeps no state.
    bind(EncryptionFactory.class).to(EncryptionFactoryImpl.class);
  }

  /**
   * The API gateway when SERVICE_AUTH_ENDPOINT_URL names one, the hard-coded test JWT otherwise.
   */
  @Provides
  @Singleton
  AWSJWTFetcher jwtFetcher()
  {
    // The gateway fetcher is built first so that it can report whether JWT auth is enabled; when
    // it is not, this object is dropped.
    APIGatewayFetcher gateway = new APIGatewayFetcher();
    return gateway.isJWTAuthEnabled() ? gateway : new HardCodedJWTFetcher();
  }
}
