/*
 * Turns strings into stored values and checks passwords against them. Reversible values come from
 * the cipher that CipherFactory returns, and one-way values come from EncryptionUtils digests.
 * samePasswordAndUpgradeIfRequired reads the algorithm from the stored value's braces prefix,
 * compares the candidate with matches, and, when asked, makes a new value under the config's
 * current algorithm. A null input to encrypt or decrypt gives null.
 */
package com.lanritec.platform.securitycore.encryption.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.CryptographicException;
import com.lanritec.pegarules.pub.crypto.IPasswordResult;
import com.lanritec.platform.securitycore.encryption.Cipher;
import com.lanritec.platform.securitycore.encryption.CipherConfig;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.encryption.EncryptionUtils;
import com.lanritec.platform.securitycore.encryption.internal.factory.CipherFactory;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.mindrot.jbcrypt.BCrypt;

/**
 * The encryption layer over the default cipher. encrypt with a hashing algorithm gives the one-way
 * form "{ALGORITHM}digest"; encrypt with no algorithm gives the reversible form "{enc}" followed by
 * the Base64 of the cipher text, the only form that decrypt takes. Passwords are checked against
 * either form and upgraded to the config's one-way algorithm (SHA1 when useOneWaySHA1 is set).
 */
public class EncryptionDefault implements Encryption {
	public static final String VERSION = ModuleVersion.register("$Id: EncryptionDefault.java 0 2026-12-17 00:00:00Z - $");

	static final String REVERSIBLE_PREFIX = "{enc}";

	private final EncryptionConfig config;

	public EncryptionDefault(EncryptionConfig aConfig) {
		config = aConfig;
	}

	@Override
	public String encrypt(HashingAlgorithm aHashAlgorithm, String aString) {
		if (aString == null) {
			return null;
		}
		if (aHashAlgorithm == null) {
			// The string is encoded as UTF-8 before encryption, and decrypt decodes it the same
			// way.
			byte[] sealed = getCipher().encrypt(aString.getBytes(StandardCharsets.UTF_8));
			return REVERSIBLE_PREFIX + Base64.getEncoder().encodeToString(sealed);
		}
		return "{" + aHashAlgorithm.name() + "}" + EncryptionUtils.digestString(aString, aHashAlgorithm.getMethodCode());
	}

	@Override
	public String decrypt(String aString) {
		if (aString == null) {
			return null;
		}
		if (!aString.startsWith(REVERSIBLE_PREFIX)) {
			throw new CryptographicException("decrypt(): the value was not made by encrypt without a hashing algorithm");
		}
		// Strips the five-character prefix, then Base64-decodes. Text that is not valid Base64
		// makes the decoder throw IllegalArgumentException.
		byte[] sealed = Base64.getDecoder().decode(aString.substring(REVERSIBLE_PREFIX.length()));
		return new String(getCipher().decrypt(sealed), StandardCharsets.UTF_8);
	}

	@Override
	public IPasswordResult samePasswordAndUpgradeIfRequired(String aCandidatePassword, String aHashedPasswordValue,
			boolean rehash) {
		HashingAlgorithm stored = algorithmOf(aHashedPasswordValue);
		// A null candidate or null stored value is never a match, and matches is not called for
		// either.
		boolean same = aCandidatePassword != null && aHashedPasswordValue != null
				&& matches(aCandidatePassword, aHashedPasswordValue, stored);
		// valueOf throws IllegalArgumentException when the configured name is not a
		// HashingAlgorithm constant.
		HashingAlgorithm current = config.useOneWaySHA1() ? HashingAlgorithm.SHA1
				: HashingAlgorithm.valueOf(config.getOneWayHashAlgorithm());
		// An upgrade is made only for a match with rehash set when the stored algorithm differs
		// from the current one. A reversible "{enc}" value has no algorithm (null), so a correct
		// password stored that way is always rehashed one-way.
		String upgraded = same && rehash && stored != current ? encrypt(current, aCandidatePassword) : null;
		return new IPasswordResult() {
			@Override
			public boolean isSamePassword() {
				return same;
			}

			@Override
			public String getUpgradedPassword() {
				return upgraded;
			}
		};
	}

	private boolean matches(String aCandidate, String aStored, HashingAlgorithm aAlgorithm) {
		if (aStored.startsWith(REVERSIBLE_PREFIX)) {
			// A reversible value is decrypted and compared as plain text; a malformed one throws
			// instead of returning false.
			return aCandidate.equals(decrypt(aStored));
		}
		if (aAlgorithm == null) {
			return false;
		}
		// Skips the name plus its two braces, so "{SHA1}abc" has a 4-letter name and the digest
		// starts at index 6, giving "abc".
		String digest = aStored.substring(aAlgorithm.name().length() + 2);
		if (aAlgorithm == HashingAlgorithm.BCRYPT) {
			// BCrypt checks the candidate against the stored hash itself, because the salt is
			// carried inside that hash.
			return BCrypt.checkpw(aCandidate, digest);
		}
		String candidate = EncryptionUtils.digestString(aCandidate, aAlgorithm.getMethodCode());
		// isEqual takes time that does not depend on where the two byte arrays first differ.
		return MessageDigest.isEqual(digest.getBytes(StandardCharsets.UTF_8), candidate.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the first constant whose "{NAME}" prefix starts the value. The closing brace keeps
	 * one name from matching the start of a longer one. Returns null for null, "{enc}" or unknown
	 * values.
	 */
	private static HashingAlgorithm algorithmOf(String aStored) {
		if (aStored != null) {
			for (HashingAlgorithm algorithm : HashingAlgorithm.values()) {
				if (aStored.startsWith("{" + algorithm.name() + "}")) {
					return algorithm;
				}
			}
		}
		return null;
	}

	@Override
	public Cipher getCipher() {
		// Each call asks CipherFactory again; no cipher is kept in this object.
		return CipherFactory.getCipher();
	}

	@Override
	public Cipher getCipher(CipherConfig aConfig) {
		return CipherFactory.getCipher(aConfig);
	}

	@Override
	public EncryptionConfig getConfig() {
		return config;
	}
}
