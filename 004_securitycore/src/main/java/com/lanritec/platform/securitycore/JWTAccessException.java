package com.lanritec.platform.securitycore;

import com.lanritec.pegarules.priv.ModuleVersion;

/**
 * Thrown when there is an error accessing JWT (JSON Web Token) resources.
 */
public class JWTAccessException extends Exception {
	/**
	 * File copyright information.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";

	/**
	 * Version.
	 */
	public static final String VERSION = ModuleVersion
			.register("$Id: JWTAccessException.java 0 2019-10-10 15:03:52Z - $");

	/**
	 * Serializable UID
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * With no message of its own, getMessage returns the cause's toString, or null when rootCause
	 * is null.
	 */
	public JWTAccessException(Throwable rootCause) {
		super(rootCause);
	}
	
	public JWTAccessException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public JWTAccessException(String message) {
		super(message);
	}
}
