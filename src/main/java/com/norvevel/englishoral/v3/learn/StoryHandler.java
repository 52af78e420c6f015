package com.norvevel.englishoral.v3.learn;

import android.os.Handler;
import android.os.Message;

/** Shows the score sent by ScoreThread (arg1) on the progress bar. */
public class StoryHandler extends Handler {
	private StoryListenAbilityActivity activity;

	public StoryHandler(StoryListenAbilityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.progressBar.setProgress(msg.arg1);
	}
}
