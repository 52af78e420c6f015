package com.norvevel.englishoral.v3.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The group screen's: new data reloads groups and stories; new icons or packages redraw the stories. */
public class GroupStoryRefreshReceiver extends BroadcastReceiver {
	private MallGroupStoryActivity activity;

	public GroupStoryRefreshReceiver(MallGroupStoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Actions carry the app's package prefix, so only the suffix is matched. Icon and package
		// downloads only redraw the rows; any other action reloads groups and stories.
		if (action.endsWith(".download_mall_icon") || action.endsWith(".download_mall_zip")) {
			if (activity.storyList.getAdapter() != null) {
				activity.storyList.getAdapter().notifyDataSetChanged();
			}
		} else {
			activity.loadGroupsAndStories();
		}
	}
}
