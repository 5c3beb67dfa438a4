// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.io.Serializable;

/** A file kept in the HTTP session under a key, for the client to download: its name, content type and bytes. */
public class SessionFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileName;

	private final String contentType;

	private final byte[] data;

	private SessionFile(String fileName, String contentType, byte[] data) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.data = data;
	}

	public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) {
		return new SessionFile(fileName, contentType, data);
	}

	/** The file's bytes. */
	public byte[] get() {
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}
}
