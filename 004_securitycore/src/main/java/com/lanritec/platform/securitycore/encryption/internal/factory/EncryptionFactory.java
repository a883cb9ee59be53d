/*
 * Contract for turning an EncryptionConfig into an Encryption. SecurityCoreImpl.getEncryption
 * delegates to create on every call, so the implementation decides whether instances are new or
 * reused.
 */
package com.lanritec.platform.securitycore.encryption.internal.factory;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;

public interface EncryptionFactory
{
  String COPYRIGHT = "Copyright (c) 2005  Example Vendor Ltd.";
  String VERSION = ModuleVersion.register("$Id: EncryptionFactory.java 0 2019-10-10 15:03:52Z - $");

  Encryption create(EncryptionConfig config);
}
