package com.lanritec.platform.securitycore.encryption;

import com.lanritec.pegarules.priv.ModuleVersion;

/**
 * Configuration of the <code>Encryption</code>.
 *
 * @see Encryption
 */
public final class EncryptionConfig {
    /**
     * Copyright statement for this version.
     */
    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
    /**
     * Id/Version statement for this version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: EncryptionConfig.java 0 2019-10-10 15:03:52Z - $");

    private final boolean useOneWayWrapping;
    private final boolean useOneWaySHA1;
    private final boolean useV5Portable;
    private final String oneWayHashAlgorithm;

    /**
     * Default: one-way wrapping on, one-way SHA1 off, v5 portable encoding on, and BCRYPT as the
     * one-way hash. getDefaultConfig hands out this single instance, which can be shared because
     * every field is final and holds a boolean or a String.
     */
    private static final EncryptionConfig DEFAULT = new EncryptionConfig(true, false, true, "BCRYPT");

    
    /**
     * Constructor with configuration parameters for the encryption layer. The configuration includes the following properties:
     * <ul>
     * <li>useOneWayWrapping - if wrapping will be done using a one way algorithm</li>
     * <li>useOneWaySHA1</li>
     * <li>useV5Portable - if portable encoding of encrypted data uses v5.0 implementation</li>
     * <li>oneWayHashAlgorithm</li> 
     * </ul>
     * 
     * @param useOneWayWrapping if wrapping will use one way algorithm
     * @param useOneWaySHA1 if hashing is done using SHA1 one way algorithm   
     * @param useV5Portable if portable encoding of encrypted data uses v5.0 implementation
     * @param oneWayHashAlgorithm the hash algorithm to be used for one way transformation
     */
    public EncryptionConfig(boolean useOneWayWrapping, boolean useOneWaySHA1, boolean useV5Portable, String oneWayHashAlgorithm) {
        // Nothing is validated here. A null or unrecognised hash algorithm name is stored as
        // given.
        this.useOneWayWrapping = useOneWayWrapping;
        this.useOneWaySHA1 = useOneWaySHA1;
        this.useV5Portable = useV5Portable;
        this.oneWayHashAlgorithm = oneWayHashAlgorithm;
    }

    /**
     * Returns true if wrapping will be done using a one way algorithm
     * @return <code>true</code> if using one way wrapping
     */
    public boolean useOneWayWrapping() {
        return useOneWayWrapping;
    }

    /**
     * Returns true if hashing is done using SHA1 one way algorithm
     * @return <code>true</code> if using one way SHA1
     */
    public boolean useOneWaySHA1() {
        return useOneWaySHA1;
    }

    /**
     * Returns <code>true</code> if portable encoding of encrypted data uses v5.0 implementation
     * 
     * @return flag indicating if v5.0 algorithm is to be used
     */
    public boolean useV5Portable() {
        return useV5Portable;
    }

    /**
     * Returns the hash algorithm used for one way transformation like password hashing 
     * 
     * @return the one way hash algorithm name
     */
    public String getOneWayHashAlgorithm() {
        return oneWayHashAlgorithm;
    }
    
    /**
     * Returns the default encryption config.
     * 
     * @return the default <code>EncryptionConfig</code>
     */
    public static EncryptionConfig getDefaultConfig() {
        return DEFAULT;
    }
}
