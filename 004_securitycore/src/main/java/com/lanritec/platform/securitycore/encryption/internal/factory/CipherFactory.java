/*
 * Static entry point for obtaining Cipher instances. Each call builds a new CipherDefault, either
 * with its own default settings or from the supplied CipherConfig, so callers never share a cipher
 * object.
 */
package com.lanritec.platform.securitycore.encryption.internal.factory;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.Cipher;
import com.lanritec.platform.securitycore.encryption.CipherConfig;
import com.lanritec.platform.securitycore.encryption.internal.CipherDefault;

public class CipherFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: CipherFactory.java 0 2019-10-10 15:03:52Z - $");

  /**
   * Private, so the class is used only through its static methods.
   */
  private CipherFactory() {}

  public static Cipher getCipher()
  {
    return new CipherDefault();
  }

  public static Cipher getCipher(CipherConfig config)
  {
    return new CipherDefault(config);
  }
}
