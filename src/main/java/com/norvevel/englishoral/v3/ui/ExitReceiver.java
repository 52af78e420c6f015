/*
 * Finishes the activity it holds on any broadcast it receives; which broadcasts those are depends
 * on where it is registered.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Closes the screen on the app's exit broadcast. */
public class ExitReceiver extends BroadcastReceiver {
	private Activity activity;

	public ExitReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
