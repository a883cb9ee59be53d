package com.lanritec.platform.securitycore.encryption;

import com.lanritec.pegarules.priv.ModuleVersion;

/**
 * Configuration of the Cipher.
 */
public final class CipherConfig {
    /**
     * Copyright statement for this version.
     */
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    /**
     * Id/Version statement for this version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: CipherConfig.java 0 2019-10-10 15:03:52Z - $");

    /**
     * The arrays are kept by reference. The constructor stores them and the getters return them
     * unchanged, so changing a passed or returned array changes this configuration.
     */
    private final byte[] key;
    private final byte[] params;
    private final String provider;
    private final String algorithm;
    private final int keyLength;

    /**
     * Constructor, takes algorithm key, key length and parameters.
     * 
     * @param aAlgorithm
     *            Algorithm name.
     * @param aKey
     *            Key data or <code>null</code> if no key material is available.
     * @param aKeylen
     *            Length of the key in the algorithm specified.
     * @param aParams
     *            Byte sequence of the algorithm specific parameters.
     */
    public CipherConfig(String aAlgorithm, byte[] aKey, int aKeylen, byte[] aParams) {
        // Delegates with a null provider, so getProvider returns null for configurations built
        // this way.
        this(null, aAlgorithm, aKey, aKeylen, aParams);
    }

    /**
     * Constructor, takes provider, algorithm key, key length and parameters.
     * 
     * @param aProvider
     *            Provider name (may be <code>null</code>).
     * @param aAlgorithm
     *            Algorithm name.
     * @param aKey
     *            Key data or <code>null</code> if no key material is available.
     * @param aKeylen
     *            Length of the key in the algorithm specified.
     * @param aParams
     *            Byte sequence of the algorithm specific parameters.
     */
    public CipherConfig(String aProvider, String aAlgorithm, byte[] aKey, int aKeylen, byte[] aParams) {
        // No argument is checked. Null names, a null key or params and any key length are kept
        // exactly as given.
        provider = aProvider;
        algorithm = aAlgorithm;
        key = aKey;
        keyLength = aKeylen;
        params = aParams;
    }

    /**
     * Gets the key material (if any) from the configuration.
     * 
     * @return Key data or <code>null</code> if no key material is available.
     */
    public byte[] getKey() {
        return key;
    }

    /**
     * Gets algorithm specific parameter data (if any) from the configuration. The way that this data is to be
     * interpreted is algorithm specific.
     * 
     * @return Algorithm parameters or <code>null</code> if no params are available.
     */
    public byte[] getParams() {
        return params;
    }

    /**
     * Gets the provider name.
     * 
     * @return Provider name or <code>null</code> if not specified.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Gets the algorithm name.
     * 
     * @return algorithm name.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Gets the length of the key in the algorithm specified.
     * 
     * @return the key length.
     */
    public int getKeyLength() {
        return keyLength;
    }
}
