package com.norvevel.englishoral.v3.ui;

import android.support.v7.widget.RecyclerView;

/** Fetches the missing covers of the books in view once the list stops. */
public class ScrollListener extends RecyclerView.OnScrollListener {
	private MallCourseActivity activity;

	public ScrollListener(MallCourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			activity.preloadCovers();
		}
	}
}
