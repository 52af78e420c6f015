package com.norvevel.englishoral.v3.learn;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** A fling to the left shows the next line, to the right the previous one. */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	private StoryListenAbilityActivity activity;

	public GestureListener(StoryListenAbilityActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float dx = e2.getX() - e1.getX();
		if (Math.abs(e1.getY() - e2.getY()) > 250 || Math.abs(dx) < 100 || Math.abs(velocityX) < 200) {
			return false;
		}
		if (dx < 0) {
			activity.next();
		} else {
			activity.previous();
		}
		return true;
	}
}
