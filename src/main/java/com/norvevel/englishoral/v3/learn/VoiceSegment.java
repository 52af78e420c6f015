/*
 * Holds one story segment's picture path, audio path, subtitle, plain text and position, and
 * counts the words in the plain text when the segment is built.
 */
package com.norvevel.englishoral.v3.learn;

import java.io.Serializable;
import java.util.HashMap;

public class VoiceSegment implements Serializable {
	public String picturePath;
	public String mp3Path;
	public String cleanText;
	public String sub;
	public int wordCount;
	public int index;
	public HashMap<String, Integer> wordMap = new HashMap<String, Integer>();
	public boolean switchPicture;

	public VoiceSegment(String picturePath, String mp3Path, String sub,
			String cleanText, int index, boolean switchPicture) {
		this.picturePath = picturePath;
		this.sub = sub;
		this.mp3Path = mp3Path;
		this.cleanText = cleanText;
		this.index = index;
		this.switchPicture = switchPicture;

		// Uppercases the text and splits it on single spaces, skipping empty tokens. For example,
		// "the cat  The" gives THE=2, CAT=1 and wordCount 3. A null cleanText throws
		// NullPointerException.
		String words[] = cleanText.toUpperCase().split(" ");
		for (String word : words) {
			if (!word.contentEquals("")) {
				wordCount++;
				Integer count = wordMap.get(word);
				if (count == null) {
					count = 1;
				} else {
					count++;
				}
				wordMap.put(word, count);
			}
		}
	}

}
