/*
 * Turns an EncryptionConfig into an Encryption by building a new EncryptionDefault for each create
 * call; the factory holds no instance state, so one factory can serve any number of configs.
 */
package com.lanritec.platform.securitycore.encryption.internal.factory;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.encryption.internal.EncryptionDefault;

public class EncryptionFactoryImpl implements EncryptionFactory
{
  /**
   * Initialised when the class loads, so the ModuleVersion registration happens as soon as the
   * class is first used.
   */
  public static final String VERSION = ModuleVersion.register("$Id: EncryptionFactoryImpl.java 0 2026-12-17 00:00:00Z - $");

  @Override
  public Encryption create(EncryptionConfig config)
  {
    return new EncryptionDefault(config);
  }
}
