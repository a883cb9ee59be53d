package com.lanritec.platform.securitycore;

import com.lanritec.pegarules.pub.util.Random;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;

/**
 * The purpose of the <code>SecurityCore</code> class is to provide access to internally implemented encryption and
 * cryptographic functionality.
 */
public interface SecurityCore {

	/**
	 * Copyright statement for this version.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";

	/**
	 * Id/Version statement for this version.
	 */
	public static final String VERSION = "$Id: SecurityCore.java 0 2019-10-10 15:03:52Z - $";

	
	/**
	 * Creates and returns an instance of a <code>JWTAccess</code> object.
	 *
	 * @see JWTAccess
	 * @return an instance of a JWTAccess object
	 */
	JWTAccess getJWTAccess();
	
	/**
     * Creates and returns the default <code>Random</code> interface.
     *
     * @return The default <code>Random</code> interface.
     * @see Random
     */
    Random getRandom();
    
    
    /**
     * Creates and returns an instance of the <code>Encryption</code>, using the supplied <code>aConfig</code>.
     *
     * @param aConfig
     *            The <code>EncryptionConfig</code> used to configure the resulting <code>Encryption</code>.
     * @return an instance of <code>Encryption</code>.
     * 
     * @see Encryption
     * @see EncryptionConfig
     */
    Encryption getEncryption(EncryptionConfig aConfig);
}
