/*
 * On any broadcast it is registered for, tells the book list's adapter that its data changed, so
 * the rows rebind and read their cover files again.
 */
package com.norvevel.englishoral.v3.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** "My books": new covers redraw the list. */
public class DownloadReceiver extends BroadcastReceiver {
	private MallMyCourseActivity activity;

	public DownloadReceiver(MallMyCourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.bookList.getAdapter().notifyDataSetChanged();
	}
}
