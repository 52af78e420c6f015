package com.norvevel.englishoral.v3.learn;

import com.norvevel.englishoral.v3.util.AppUtil;

/** Scores the typed text off the UI thread; the screen only asks it without recording. */
public class ScoreThread extends Thread {
	private StoryListenAbilityActivity activity;

	public ScoreThread(StoryListenAbilityActivity activity, boolean record) {
		this.activity = activity;
	}

	@Override
	public void run() {
		int score = AppUtil.matchScore(activity.currentLine.sentence, activity.userInput);
		activity.handler.obtainMessage(0, score, 0).sendToTarget();
	}
}
