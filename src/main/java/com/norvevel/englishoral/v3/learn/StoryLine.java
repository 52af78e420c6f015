package com.norvevel.englishoral.v3.learn;

/** A line of the dictation screen: the words to rebuild are its clean text (the subtitle may carry a translation). */
public class StoryLine extends VoiceSegment {
	public String sentence;
	public String audioKey;
	public int point;

	public StoryLine(String picture, String audioPath, String sub, String cleanText, int index, boolean switchPicture, int point) {
		super(picture, audioPath, sub, cleanText, index, switchPicture);
		this.sentence = cleanText;
		this.audioKey = audioPath;
		this.point = point;
	}

	/** the line list shows the subtitle */
	@Override
	public String toString() {
		return sub;
	}
}
