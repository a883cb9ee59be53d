/*
 * Computes the MD5 digest of one string in two steps: the constructor keeps the input,
 * processString hashes its UTF-8 bytes into the digest field, and getStringDigest formats that
 * field as hex. processString must run before getStringDigest, because the digest field stays null
 * until then.
 */
package com.lanritec.platform.securitycore.hashing;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.CryptographicException;
import com.lanritec.pegarules.pub.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string's UTF-8 bytes, given as 32 lower-case hex digits.
 */
public class Md5 {
	public static final String VERSION = ModuleVersion.register("$Id: Md5.java 0 2026-12-17 00:00:00Z - $");

	private final String input;
	/**
	 * Null until processString runs; each later call recomputes it from the same input.
	 */
	private byte[] digest;

	public Md5(String aInput) {
		input = aInput;
	}

	public void processString() {
		try {
			// A null input fails here with a NullPointerException from getBytes. Fixing the
			// charset to UTF-8 makes the digest independent of the platform's default charset.
			digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException ex) {
			// Wraps the checked lookup failure, with its cause, in the project's
			// CryptographicException.
			throw new CryptographicException("Md5: Unable to find provider for MD5", ex);
		}
	}

	/**
	 * @return the digest made by processString
	 */
	public String getStringDigest() {
		return StringUtils.toHexString(digest);
	}
}
