// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.util.Base64;

/** Base64 as stored in CLOB columns (line breaks allowed). */
public class Base64Impl {

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
