/*
 * Dismisses the popup passed to the constructor whenever the view it is attached to is clicked.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

/** Closes a popup of the book screen. */
public class DismissListener implements View.OnClickListener {
	private PopupWindow popup;

	public DismissListener(Activity activity, PopupWindow popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		popup.dismiss();
	}
}
