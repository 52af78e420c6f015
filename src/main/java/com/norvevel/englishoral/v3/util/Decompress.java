/*
 * Extracts each entry of a zip stream into a destination folder, creating folders as needed and
 * copying file entries through an 8 KB buffer. The zip stream is closed when unzip ends, whether
 * normally or by an exception.
 */
package com.norvevel.englishoral.v3.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip stream into a folder. */
public class Decompress {
	private InputStream zipStream;
	private String destDir;

	public Decompress(InputStream zipStream, String destDir) {
		this.zipStream = zipStream;
		this.destDir = destDir;
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(zipStream);
		byte[] buf = new byte[8192];
		ZipEntry entry;
		try {
			// The trailing separator makes the prefix test below match only paths inside the
			// folder, and not a sibling folder whose name merely starts with the same text.
			String destPath = new File(destDir).getCanonicalPath() + File.separator;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (!file.getCanonicalPath().startsWith(destPath)) {
					continue; // an entry that would land outside the folder is skipped
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						int len;
						while ((len = zin.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
