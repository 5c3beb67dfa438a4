// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.util.UUID;

/** Unique ids for session keys and process names. */
public class UIDGenerator {

	/** A random UUID without dashes (32 lowercase hex digits). */
	public static String getNextID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
