/*
 * Handles a story tap sent as a message whose arg1 is the story id. It saves that id as
 * current_mall_story_id and, on the book screen, saves the scroll position. If <data
 * path>/Stories/<id> is not a directory, it queues a story_zip download through the shared
 * OnlineLoader and starts it, creating the loader first if needed.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.util.OnlineLoader;
import com.norvevel.englishoral.v3.util.Util;

import java.io.File;

/** A story tap (arg1: story id) makes it the current mall story and fetches its package when it is missing. */
public class GroupStoryHandler extends Handler {
	private Activity activity;

	public GroupStoryHandler(Activity activity) {
		// Bound to the main looper, so messages sent from any thread are handled on the UI thread.
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		AppUtil.putInt("current_mall_story_id", msg.arg1);
		if (activity instanceof MallGroupStoryActivity) {
			((MallGroupStoryActivity) activity).saveScrollPosition("story");
		}
		// Story 42 is looked for at <data path>/Stories/42; a file of that name, as opposed to a
		// directory, still triggers the download.
		if (!new File(Util.getDataPath() + "/Stories/" + msg.arg1).isDirectory()) {
			// The shared loader is created on first use and kept in Constants for later taps.
			if (Constants.onlineUtil == null) {
				Constants.onlineUtil = new OnlineLoader();
			}
			Constants.onlineUtil.queueDownload("story_zip", String.valueOf(msg.arg1));
			Constants.onlineUtil.startDownload();
		}
	}
}
