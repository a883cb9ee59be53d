package com.lanritec.platform.securitycore.encryption;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.crypto.IPasswordResult;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;

/**
 * Standard interface to the encryption layer.
 */
public interface Encryption {
    /**
     * Id/Version statement for this version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: Encryption.java 0 2019-10-10 15:03:52Z - $");
    /**
     * Copyright statement for this version.
     */
    public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";

    /**
     * Encrypts a string using the specified hashing algorithm.
     * 
     * @param aHashAlgorithm
     *            The Hashing Algorithm to use for encryption.
     * @param aString
     *            The text to encrypt.
     * @return the encrypted text.
     */
    String encrypt(HashingAlgorithm aHashAlgorithm,String aString);

    /**
     * Decrypts text that was previously encrypted by a call to encrypt. Should not be used to decrypt arbitrary
     * strings not encrypted via encrypt.
     * 
     * @param aString
     *            The text to decrypt.
     * 
     * @return The un-encrypted text.
     */
    String decrypt(String aString);

    /**
     * Check if the password and hashed password are the same. The rehash parameter indicates if it is required to
     * rehash the password.
     * 
     * @param aCandidatePassword
     *            the user password.
     * @param aHashedPasswordValue
     *            the hashed password stored in the DB.
     * @param rehash
     *            set to <code>true<code> when the password hash needs to be upgraded. Set to <code>false<code> otherwise.
     * @return <code>IPasswordResult</code> the result.
     */
    IPasswordResult samePasswordAndUpgradeIfRequired(String aCandidatePassword, String aHashedPasswordValue,
            boolean rehash);

    /**
     * Creates and returns the default cipher interface, that is with the default config.
     * 
     * @return cipher.
     */
    Cipher getCipher();

    /**
     * Creates and returns a cipher obeying the parameters specified in <code>aConfig</code>.
     * 
     * @param aConfig
     *            The cipher config specifying the algorithm to be used.
     * 
     * @return cipher.
     */
    Cipher getCipher(CipherConfig aConfig);
    
    /**
     * Returns the encryption configuration object.
     * 
     * @return encryption configuration.
     */
    EncryptionConfig getConfig();
}
