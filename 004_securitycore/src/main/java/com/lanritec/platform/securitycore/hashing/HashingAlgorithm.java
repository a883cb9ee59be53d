package com.lanritec.platform.securitycore.hashing;

import com.lanritec.platform.securitycore.encryption.EncryptionUtils;

/**
 * The one-way algorithms of the encryption layer, each with its EncryptionUtils.digestString method
 * code. The names match EncryptionConfig.getOneWayHashAlgorithm values such as "BCRYPT".
 */
public enum HashingAlgorithm {
	MD5(EncryptionUtils.USE_MD5),
	SHA1(EncryptionUtils.USE_SHA1),
	SHA256(EncryptionUtils.USE_SHA256),
	SHA512(EncryptionUtils.USE_SHA512),
	BCRYPT(EncryptionUtils.USE_BCRYPT);

	private final int methodCode;

	HashingAlgorithm(int aMethodCode) {
		methodCode = aMethodCode;
	}

	/**
	 * @return the USE_ constant of EncryptionUtils for this algorithm
	 */
	public int getMethodCode() {
		return methodCode;
	}
}
