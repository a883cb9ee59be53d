/*
 * Wraps a javax.crypto cipher built from a CipherConfig. encrypt and wrap go through seal, which
 * picks the IV, runs the operation and, in GCM mode, puts the IV in front of the result. decrypt
 * and unwrap go through open, which takes the IV back off the front before running the operation.
 * Both get a newly initialised JCE cipher from init on each call, and a GeneralSecurityException
 * from any step is rethrown as CryptographicException.
 */
package com.lanritec.platform.securitycore.encryption.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.CryptographicException;
import com.lanritec.platform.securitycore.encryption.Cipher;
import com.lanritec.platform.securitycore.encryption.CipherConfig;
import com.lanritec.platform.securitycore.encryption.EncryptionUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The platform cipher. AES runs as AES/GCM/NoPadding with a fresh IV for every message, written in
 * front of the cipher text. Other algorithms run as the transformation that the config names, with
 * the config's params as IV when there are any. A config without key material uses a key made once
 * per process, so values it encrypts can be decrypted only by the same process.
 */
public class CipherDefault implements Cipher {
	public static final String VERSION = ModuleVersion.register("$Id: CipherDefault.java 0 2026-12-17 00:00:00Z - $");

	/**
	 * The GCM authentication tag size: doFinal appends 16 bytes to the cipher text and checks
	 * those bytes on decryption.
	 */
	private static final int GCM_TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Random bytes filled once when the class loads; a config without key material takes its key
	 * from the front of this array.
	 */
	private static final byte[] PROCESS_KEY = new byte[64];

	static {
		RANDOM.nextBytes(PROCESS_KEY);
	}

	private final CipherConfig config;
	private final SecretKeySpec key;
	private final String transformation;
	private final boolean gcm;

	public CipherDefault() {
		// The system encryption algorithm, with no key material and no params, at the default key
		// size in bits.
		this(new CipherConfig(KMSConstants.DEFAULT_ALGORITHM_SYSTEM_ENCRYPTION, null, KMSConstants.DEFAULT_KEY_SIZE * 8, null));
	}

	public CipherDefault(CipherConfig aConfig) {
		config = aConfig;
		byte[] material = aConfig.getKey();
		if (material == null) {
			// Key length is in bits, so e.g. 256 gives the first 32 bytes; a length of zero or
			// less falls back to DEFAULT_KEY_SIZE bytes.
			material = Arrays.copyOf(PROCESS_KEY, aConfig.getKeyLength() > 0 ? aConfig.getKeyLength() / 8 : KMSConstants.DEFAULT_KEY_SIZE);
		}
		String algorithm = aConfig.getAlgorithm();
		// The key algorithm is the text before the first "/", so "AES/CBC/PKCS5Padding" gives
		// "AES".
		key = new SecretKeySpec(material, algorithm.split("/")[0]);
		transformation = KMSConstants.DEFAULT_ALGORITHM_SYSTEM_ENCRYPTION.equals(algorithm) ? KMSConstants.AES_CIPHER_WITH_MODE : algorithm;
		// GCM mode is decided from the final transformation, so the default system algorithm,
		// mapped to its mode string above, counts as well.
		gcm = transformation.contains("/GCM/");
	}

	@Override
	public byte[] encrypt(byte[] aClear) {
		// The clear bytes are captured by the lambda, so seal passes no body.
		return seal(javax.crypto.Cipher.ENCRYPT_MODE, (cipher, unused) -> cipher.doFinal(aClear));
	}

	@Override
	public byte[] decrypt(byte[] aEncrypted) {
		return open(javax.crypto.Cipher.DECRYPT_MODE, aEncrypted, (cipher, body) -> cipher.doFinal(body));
	}

	@Override
	public byte[] wrap(Key aKey) {
		return seal(javax.crypto.Cipher.WRAP_MODE, (cipher, unused) -> cipher.wrap(aKey));
	}

	@Override
	public Key unwrap(byte[] aWrapped, String aAlgorithm, int aType) {
		return open(javax.crypto.Cipher.UNWRAP_MODE, aWrapped, (cipher, body) -> cipher.unwrap(body, aAlgorithm, aType));
	}

	@Override
	public String makeEncodedSpec(String aAlgorithm, int aKeyLength) {
		return EncryptionUtils.makeEncodedSpec(aAlgorithm, aKeyLength);
	}

	@Override
	public String makeEncodedSpec(String aProvider, String aAlgorithm, int aKeyLength) {
		return EncryptionUtils.makeEncodedSpec(aProvider, aAlgorithm, aKeyLength);
	}

	private interface Step<T> {
		T run(javax.crypto.Cipher aCipher, byte[] aBody) throws GeneralSecurityException;
	}

	/**
	 * In GCM mode a new random IV is made for every message, because reusing an IV with the same
	 * key under GCM breaks its security. Other modes take the config's params, which may be null.
	 */
	private byte[] seal(int aMode, Step<byte[]> aStep) {
		byte[] iv = config.getParams();
		if (gcm) {
			iv = new byte[KMSConstants.DEFAULT_IV_SIZE];
			RANDOM.nextBytes(iv);
		}
		try {
			byte[] body = aStep.run(init(aMode, iv), null);
			if (!gcm) {
				return body;
			}
			// The result is the IV followed by the cipher text and tag, so a 5-byte clear value
			// gives DEFAULT_IV_SIZE + 21 bytes.
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return out;
		} catch (GeneralSecurityException ex) {
			throw new CryptographicException("CipherDefault: " + transformation + " failed", ex);
		}
	}

	private <T> T open(int aMode, byte[] aData, Step<T> aStep) {
		try {
			// Without GCM no IV is stored in the data, so the config's params must match the ones
			// used to encrypt.
			if (!gcm) {
				return aStep.run(init(aMode, config.getParams()), aData);
			}
			// Data exactly as long as the IV leaves an empty body with no tag, so GCM verification
			// fails and surfaces as CryptographicException.
			if (aData.length < KMSConstants.DEFAULT_IV_SIZE) {
				throw new CryptographicException("CipherDefault: data is shorter than its IV");
			}
			byte[] iv = Arrays.copyOf(aData, KMSConstants.DEFAULT_IV_SIZE);
			return aStep.run(init(aMode, iv), Arrays.copyOfRange(aData, iv.length, aData.length));
		} catch (GeneralSecurityException ex) {
			throw new CryptographicException("CipherDefault: " + transformation + " failed", ex);
		}
	}

	private javax.crypto.Cipher init(int aMode, byte[] aIv) throws GeneralSecurityException {
		// A new JCE cipher is made per call, so concurrent calls never share cipher state. The
		// provider is named only when the config gives one.
		javax.crypto.Cipher cipher = config.getProvider() == null ? javax.crypto.Cipher.getInstance(transformation)
				: javax.crypto.Cipher.getInstance(transformation, config.getProvider());
		if (aIv == null) {
			// With no IV the cipher is initialised from the key alone.
			cipher.init(aMode, key);
		} else {
			AlgorithmParameterSpec spec = gcm ? new GCMParameterSpec(GCM_TAG_BITS, aIv) : new IvParameterSpec(aIv);
			cipher.init(aMode, key, spec);
		}
		return cipher;
	}
}
