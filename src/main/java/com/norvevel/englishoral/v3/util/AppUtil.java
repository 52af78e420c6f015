package com.norvevel.englishoral.v3.util;

import com.norvevel.englishoral.v3.core.ExtApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The mall screens' helpers; what is the same as a Util member stays in Util. */
public class AppUtil {

	/** an int kept in the default preferences; -1 when unset */
	public static int getInt(String key) {
		return ExtApplication.application.defaultSp.getInt(key, -1);
	}

	public static void putInt(String key, int value) {
		ExtApplication.application.defaultSp.edit().putInt(key, value).commit();
	}

	public static int getScrollPosition(int slot) {
		return getInt("scroll_position_" + slot);
	}

	public static void setScrollPosition(int slot, int position) {
		putInt("scroll_position_" + slot, position);
	}

	/** the mall story's icon file under the data root */
	public static String getStoryFilePath(int story_id) {
		return Util.getDataPath() + "/StoryImage/" + story_id + "_big.png";
	}

	/** 0-100: the share of the sentence's words that the typed text has, in order. */
	public static int matchScore(String sentence, String typed) {
		String[] expected = sentence.trim().split("\\s+");
		String[] given = typed.trim().split("\\s+");
		// longest common subsequence of the two word lists
		int[][] lcs = new int[expected.length + 1][given.length + 1];
		for (int i = 1; i <= expected.length; i++) {
			for (int j = 1; j <= given.length; j++) {
				if (expected[i - 1].equalsIgnoreCase(given[j - 1])) {
					lcs[i][j] = lcs[i - 1][j - 1] + 1;
				} else {
					lcs[i][j] = Math.max(lcs[i - 1][j], lcs[i][j - 1]);
				}
			}
		}
		return lcs[expected.length][given.length] * 100 / expected.length;
	}

	/** the indexes 0..n-1 in random order */
	public static Integer[] shuffledIndexes(int n) {
		List<Integer> indexes = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		return indexes.toArray(new Integer[n]);
	}
}
