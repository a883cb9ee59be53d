package com.lanritec.platform.securitycore;

import com.lanritec.pegarules.priv.ModuleVersion;

/**
 * Access to the JWT that authenticates this node to other services, and to the resources prefix
 * that the token carries.
 */
public interface JWTAccess {
	String VERSION = ModuleVersion.register("$Id: JWTAccess.java 0 2026-12-17 00:00:00Z - $");

	/**
	 * @return the current service token, fetched again when it is close to its expiry
	 */
	String getTokenForServiceAccess() throws JWTAccessException;

	/**
	 * @return true when service calls are to carry the JWT
	 */
	boolean isJWTAuthEnabled();

	/**
	 * @return the value of the token's prefix claim
	 */
	String getResourcesPrefix() throws JWTAccessException;
}
