// Stands in for the ERP platform's class: the file repository where jobs write their files. Its folder is the
// system property "repo.dir", by default target/repo.
package br.com.meldaria.modelcore.util;

import java.io.File;

public class SWRepositoryUtils {
	public static File getBaseFolder() {
		File base = new File(System.getProperty("repo.dir", "target/repo"));
		base.mkdirs();
		return base;
	}

	/**
	 * The file at path inside the repository; a leading "repo://" is dropped.
	 */
	public static File getFile(String path) {
		if (path.toLowerCase().startsWith("repo://")) {
			path = path.substring(7);
		}
		return new File(getBaseFolder(), path);
	}
}
