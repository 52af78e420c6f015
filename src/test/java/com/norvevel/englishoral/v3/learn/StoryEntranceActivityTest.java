/*
 * Exercises the entrance screen of installed story 101, opened as the schedule opens it. Helpers
 * find a pager child by the Integer tag on its pageOf view, read its lock icon and the story point
 * bar, and tap a page with a short down/up pair. Tests check that a scored segment unlocks the
 * next page, that the story score appears once all four segments are scored, and what happens with
 * missing pictures, a null learn count and a missing line file.
 */
package com.norvevel.englishoral.v3.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.util.Util;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The story entrance. */
@RunWith(RobolectricTestRunner.class)
public class StoryEntranceActivityTest {

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
	}

	/** Opens the entrance as the schedule does. */
	static StoryEntranceActivity open() {
		Intent intent = new Intent().putExtra("story_id", 101).putExtra("schedule", true);
		return Robolectric.buildActivity(StoryEntranceActivity.class, intent).setup().get();
	}

	/** The pager's view of the page. */
	static View page(StoryEntranceActivity activity, int index) {
		// Only pages the pager has already built are searched; any other index throws an
		// AssertionError.
		for (int i = 0; i < activity.mPager.getChildCount(); i++) {
			View view = activity.mPager.getChildAt(i);
			if (Integer.valueOf(index).equals(view.findViewById(R.id.pageOf).getTag())) {
				return view;
			}
		}
		throw new AssertionError("no page " + index);
	}

	static boolean locked(StoryEntranceActivity activity, int index) {
		return page(activity, index).findViewById(R.id.iv_segment_lock).getVisibility() == View.VISIBLE;
	}

	/** Taps the current page; returns the screen it starts, or null. */
	static Intent tap(StoryEntranceActivity activity, int index) {
		// No smooth scroll, so the page is current at once.
		activity.mPager.setCurrentItem(index, false);
		activity.mPager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The up comes 50 ms later and 2 px and 1 px away from the down, and the test expects this
		// to count as a tap.
		activity.mPager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 102, 101, 0));
		return shadowOf(activity).getNextStartedActivity();
	}

	static int storyScore(StoryEntranceActivity activity) {
		return ((ProgressBar) activity.findViewById(R.id.point_bar)).getProgress();
	}

	@Test
	public void showsTheSegmentsAndOpensListenPlayAndRecite() {
		StoryEntranceActivity activity = open();
		assertEquals(4, activity.mPager.getAdapter().getCount());
		assertEquals(false, locked(activity, 0));
		assertEquals(true, locked(activity, 1));
		// The story score stays 0 while not every segment is scored.
		assertEquals(0, storyScore(activity));

		Intent recite = tap(activity, 0);
		assertEquals(StoryReciteActivity.class.getName(), recite.getComponent().getClassName());
		assertEquals(101, recite.getIntExtra("story_id", 0));
		assertEquals(0, recite.getIntExtra("segIndex", -1));
		assertEquals("recite", recite.getStringExtra("entrance_type"));
		// A locked page starts nothing.
		assertNull(tap(activity, 1));

		activity.findViewById(R.id.go_listen).performClick();
		Intent listen = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoryListenActivity.class.getName(), listen.getComponent().getClassName());
		assertEquals(101, listen.getIntExtra("story_id", 0));
		activity.findViewById(R.id.go_title).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoryPlayActivity.class.getName(), play.getComponent().getClassName());
		// The title button plays the story's 101_b.mp3.
		assertEquals(true, play.getStringExtra("mp3").endsWith("/Mp3/101_b.mp3"));
	}

	@Test
	public void aScoredSegmentUnlocksTheNextPageAndAllScoredGiveTheStoryScore() {
		open();
		DataUtil.updateUserStoryPoint(Constants.DEFAULT_USER_ID, 101, 1, 80, "");
		StoryEntranceActivity activity = open();
		assertEquals(false, locked(activity, 1));
		assertEquals(true, locked(activity, 2));
		assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.point_bar).getVisibility());
		assertEquals(0, storyScore(activity));
		assertEquals(101, tap(activity, 1).getIntExtra("story_id", 0));

		DataUtil.updateUserStoryPoint(Constants.DEFAULT_USER_ID, 101, 2, 60, "");
		DataUtil.updateUserStoryPoint(Constants.DEFAULT_USER_ID, 101, 3, 100, "");
		DataUtil.updateUserStoryPoint(Constants.DEFAULT_USER_ID, 101, 4, 40, "");
		// The story score is the average of 80, 60, 100 and 40, which is 280 / 4 = 70.
		assertEquals(70, storyScore(open()));
	}

	@Test
	public void missingPicturesAndANullLearnCountStillShowTheLockedPagesAndNoSegmentFileCloses() {
		// Invalid image data now fails to decode, so the deleted cover and page-2 pictures give no
		// bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String dir = Util.getDataPath() + "/Course/" + DataUtil.getStory(101).course_id + "/101/Picture/101_";
		new File(dir + "cover.gif").delete();
		new File(dir + "2.png").delete();
		UserStory story = DataUtil.getUserStory(Constants.DEFAULT_USER_ID, 101);
		story.learn_count = null;
		ExtApplication.application.dbHelper.getRTUserStoryDao().update(story);
		StoryEntranceActivity activity = open();
		assertEquals(true, locked(activity, 1));
		assertEquals(true, locked(activity, 2));
		// Without the 101_a.txt line file the entrance finishes as soon as it opens.
		new File(dir + "a.txt").delete();
		assertEquals(true, open().isFinishing());
	}
}
