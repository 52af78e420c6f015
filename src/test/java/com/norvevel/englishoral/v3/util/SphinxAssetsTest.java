/*
 * Runs SphinxAssets.main against a small project tree in a temporary folder, with user.dir pointed
 * there for the call, then reads back the .md5 files and the assets.lst it wrote. The expected
 * hashes are the MD5 of "abc" and of empty input, so the stale dict.md5 must be overwritten. The
 * .md5 files themselves must not appear in the list.
 */
package com.norvevel.englishoral.v3.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The developer tool that lists the speech models for the app's assets. */
public class SphinxAssetsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws Exception {
		// Creates the nested model folders, such as models/hmm/en, before the file is written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesEachModelFilesMd5AndListsThemRelativeToAssets() throws Exception {
		File assets = new File(tmp.getRoot(), "oral_android/assets");
		write(new File(assets, "models/hmm/en/mdef"), "abc");
		write(new File(assets, "models/dict"), "");
		write(new File(assets, "models/dict.md5"), "stale");
		String userDir = System.getProperty("user.dir");
		// The tree sits under oral_android/assets of the temporary root, where main is expected to
		// find it through user.dir. The property is restored in finally, even when main throws, so
		// later tests see the real directory.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		try {
			SphinxAssets.main(new String[0]);
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertEquals("900150983cd24fb0d6963f7d28e17f72", read(new File(assets, "models/hmm/en/mdef.md5")));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", read(new File(assets, "models/dict.md5")));
		// Entries are newline-separated paths relative to the assets folder.
		List<String> listed = Arrays.asList(read(new File(assets, "assets.lst")).split("\n"));
		// Sorting makes the check independent of the order in which main walks the folders.
		Collections.sort(listed);
		assertEquals(Arrays.asList("models/dict", "models/hmm/en/mdef"), listed);
	}
}
