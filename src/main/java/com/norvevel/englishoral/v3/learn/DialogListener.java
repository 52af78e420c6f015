package com.norvevel.englishoral.v3.learn;

import com.norvevel.englishoral.v3.widget.AudioDecoderDialog;
import com.norvevel.englishoral.v3.widget.LineListDialog;

import java.util.HashMap;

/** The line list's choice becomes the current line and plays; the decoder's files are what the player plays. */
public class DialogListener implements LineListDialog.OnLineSelectListener, AudioDecoderDialog.AudioDecoderListener {
	private StoryListenAbilityActivity activity;

	public DialogListener(StoryListenAbilityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLineSelected(int index, Object line) {
		StoryListenAbilityActivity.lineIndex = index - 1;
		activity.next();// shows the line after lineIndex: the chosen one
		activity.playCurrent();
	}

	@Override
	public void onComplete(HashMap<String, String> audioMap) {
		activity.audioPaths = audioMap;
	}
}
