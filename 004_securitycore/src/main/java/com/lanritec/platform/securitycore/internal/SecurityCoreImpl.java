/*
 * Bundles the injected JWT access, encryption factory and random source behind the SecurityCore
 * interface. The JWT access and Random are returned as the same shared objects on every call. Each
 * getEncryption call instead asks the factory for an Encryption built from the given config.
 */
package com.lanritec.platform.securitycore.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.Random;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.encryption.internal.factory.EncryptionFactory;

import javax.inject.Inject;

public class SecurityCoreImpl implements SecurityCore
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: SecurityCoreImpl.java 0 2019-10-10 15:03:53Z - $");

  private final JWTAccess jwtAccess;
  private final EncryptionFactory encryptionFactory;
  private final Random random;

  @Inject
  public SecurityCoreImpl(JWTAccess jwtAccess, EncryptionFactory encryptionFactory, Random random)
  {
    this.jwtAccess = jwtAccess;
    this.encryptionFactory = encryptionFactory;
    this.random = random;
  }

  @Override
  public JWTAccess getJWTAccess()
  {
    return jwtAccess;
  }

  @Override
  public Encryption getEncryption(EncryptionConfig config)
  {
    // Nothing is cached here, so repeated calls with the same config reach the factory each time.
    return encryptionFactory.create(config);
  }
  @Override
  public Random getRandom()
  {
    return random;
  }
}
