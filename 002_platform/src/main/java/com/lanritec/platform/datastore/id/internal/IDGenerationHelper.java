package com.lanritec.platform.datastore.id.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The service field of a reserved ID row: the last reserved ID written as the Base64 of its decimal digits
 * (the reservation writes it in SQL, unObfuscate reads it back), and the instance key of a prefix's row.
 */
final class IDGenerationHelper {
	private IDGenerationHelper() {
	}

	static String getInsKey(String aPrefix) {
		return "DATA-UNIQUEID " + aPrefix;
	}

	/** The ID the service field holds; -1 when it holds none. */
	static long unObfuscate(String aServiceField) {
		try {
			return Long.parseLong(new String(Base64.getDecoder().decode(aServiceField.trim()), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}
}
