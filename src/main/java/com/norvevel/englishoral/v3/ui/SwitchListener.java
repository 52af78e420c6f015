package com.norvevel.englishoral.v3.ui;

import android.view.View;

import dormeTix.SwitchButton;

/** The book screen's tab: on is "All" books, off is "My" books. */
public class SwitchListener implements SwitchButton.OnChangeListener {
	private MallCourseActivity activity;

	public SwitchListener(MallCourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChange(SwitchButton sb, boolean state) {
		// The tag is set before refreshList runs. Turning the switch off leaves emptyView as it
		// is.
		activity.tabView.setTag(state ? "All" : "My");
		if (state) {
			activity.emptyView.setVisibility(View.INVISIBLE);
		}
		activity.refreshList();
	}
}
