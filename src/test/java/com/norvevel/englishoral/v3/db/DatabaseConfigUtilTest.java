package com.norvevel.englishoral.v3.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The developer tool writes the ORMLite config that the app ships. */
public class DatabaseConfigUtilTest {

	@Test
	public void writesTheShippedConfig() throws Exception {
		File root = Files.createTempDirectory("tools").toFile();
		new File(root, "oral_android/res/raw").mkdirs();
		String userDir = System.getProperty("user.dir");
		// The tool writes under the working directory, so pointing user.dir at a fresh temp root
		// keeps the checked-in file untouched. The finally restores it so later tests see the real
		// directory.
		System.setProperty("user.dir", root.getPath());
		try {
			DatabaseConfigUtil.main(new String[0]);
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertEquals(tables(new File("res/raw/ormlite_config.txt")), tables(new File(root, "oral_android/res/raw/ormlite_config.txt")));
	}

	/** the config's table blocks, in a fixed order (the tool writes them in the order it finds the files) */
	private static List<String> tables(File config) throws Exception {
		String text = new String(Files.readAllBytes(config.toPath()), "utf-8");
		// Whatever comes before the first table-start is dropped. Splitting on table-end then
		// leaves one block per table, so the header and the file order cannot fail the comparison.
		List<String> blocks = new ArrayList<String>(Arrays.asList(text.substring(text.indexOf("# --table-start--")).split("# --table-end--")));
		Collections.sort(blocks);
		return blocks;
	}
}
