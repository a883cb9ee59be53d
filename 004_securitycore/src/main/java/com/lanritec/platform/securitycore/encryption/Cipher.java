package com.lanritec.platform.securitycore.encryption;

import com.lanritec.pegarules.pub.crypto.IPRCipher;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.security.Key;

/**
 * Interface for cipher operations, extending {@link IPRCipher} with key wrapping and encoded specifications.
 * 
 * @see IPRCipher
 */
public interface Cipher extends IPRCipher {
    /**
     * Copyright statement for this version.
     */
    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
    /**
     * Id/Version statement for this version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: Cipher.java 0 2019-10-10 15:03:52Z - $");

    /**
     * Returns the byte sequence wrapping the specified key. The unwrap(byte[] aWrapped, String aAlgorithm, int aType)
     * method will unwrap the returned byte sequence.
     * 
     * @param aKey
     *            A key to wrap.
     * 
     * @return The byte sequence representing the specified key.
     */
    byte[] wrap(Key aKey);

    /**
     * Unwraps the previously wrapped Key.
     * 
     * @param aWrapped
     *            The byte sequence returned by a previous call to wrap(Key aKey).
     * 
     * @param aAlgorithm
     *            The algorithm of the wrapped Key.
     * 
     * @param aType
     *            The type of the wrapped Key.
     * 
     * @return the unwrapped Key.
     */
    Key unwrap(byte[] aWrapped, String aAlgorithm, int aType);

    /**
     * Produces a specification for use with this or another instance of this engine type.
     * 
     * @param aAlgorithm
     *            algorithm to be specified
     * 
     * @param aKeyLength
     *            specified key length, -1 if not applicable
     * 
     * @return encoded specification string, or null if not appropriate
     * 
     */
    String makeEncodedSpec(String aAlgorithm, int aKeyLength);

    /**
     * Produces a specification for use with this or another instance of this engine type.
     * 
     * @param aProvider
     *            provider to be specified (only used if several providers use this implementation)
     * 
     * @param aAlgorithm
     *            algorithm to be specified
     * 
     * @param aKeyLength
     *            specified key length, -1 if not applicable
     * 
     * @return encoded specification string, or null if not appropriate
     * 
     */
    String makeEncodedSpec(String aProvider, String aAlgorithm, int aKeyLength);
}
