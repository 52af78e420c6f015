/*
 * Keeps an update found by the update agent in Constants.updateResponse so the settings screen can
 * offer it.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;

import com.norvevel.englishoral.v3.core.Constants;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/** Keeps a found update for the settings screen. */
public class AppUpdateListener implements UmengUpdateListener {

	public AppUpdateListener(Activity activity) {
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// Only status 0 stores the response; other statuses leave any earlier value in place.
		if (updateStatus == 0) { // has update
			Constants.updateResponse = updateInfo;
		}
	}
}
