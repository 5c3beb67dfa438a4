// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds a zip in memory. */
public class ZipUtils {

	/** The zip holding each entry with its bytes. */
	public static byte[] processarZipEntryInfoList(Collection<ZipEntryInfo> entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (ZipEntryInfo entry : entries) {
				zip.putNextEntry(entry.entry);
				zip.write(entry.content);
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** One zip entry and its content. */
	public static class ZipEntryInfo {

		private final ZipEntry entry;

		private final byte[] content;

		public ZipEntryInfo(ZipEntry entry, byte[] content) {
			this.entry = entry;
			this.content = content;
		}
	}
}
