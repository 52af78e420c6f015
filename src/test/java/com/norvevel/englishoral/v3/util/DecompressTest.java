/*
 * Builds a two-entry zip in memory, one entry named with "../" so it would climb out, and unpacks
 * it with Decompress into a temporary course folder named 1. The test passes only if the normal
 * entry lands inside that folder and nothing is written beside it.
 */
package com.norvevel.englishoral.v3.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The download's unpacking: a package's entries stay inside the course folder. */
public class DecompressTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anEntryClimbingOutOfTheFolderIsSkipped() throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		for (String name : new String[] { "../x", "101/Picture/101_a.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(1);
		}
		out.close();
		File course = tmp.newFolder("1");
		new Decompress(new ByteArrayInputStream(zip.toByteArray()), course.getPath()).unzip();
		assertTrue(new File(course, "101/Picture/101_a.txt").isFile());
		// The "../x" entry would resolve to the temporary root, next to folder 1, so its absence
		// there shows it was skipped while the other entry was still written.
		assertFalse(new File(tmp.getRoot(), "x").exists());
	}
}
