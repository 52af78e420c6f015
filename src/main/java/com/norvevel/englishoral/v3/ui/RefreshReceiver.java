/*
 * Book screen receiver that dispatches on the action's suffix. A cover download redraws the book
 * list; a failed course load stops and hides the loading animation and shows the error view; any
 * other action reloads the data.
 */
package com.norvevel.englishoral.v3.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.norvevel.englishoral.v3.R;

/** The book screen's: new covers redraw the list, a failed load shows the error, new data reloads. */
public class RefreshReceiver extends BroadcastReceiver {
	private MallCourseActivity activity;

	public RefreshReceiver(MallCourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Matching on the suffix makes the package prefix of the action irrelevant.
		if (action.endsWith(".download_mall_cover")) {
			activity.bookList.getAdapter().notifyDataSetChanged();
		} else if (action.endsWith(".course_load_failed")) {
			((AnimationDrawable) activity.loadingImage.getBackground()).stop();
			activity.loadingImage.setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.download_error).setVisibility(View.VISIBLE);
		} else {
			// Every other action, including unknown ones, reloads the screen's data.
			activity.loadData();
		}
	}
}
