/*
 * Runs story 101 from the entrance's fourth page through a recite, with segments 1 to 3 already
 * scored, so speaking the last line ends the recite on CheckErrorsActivity. The captured intent is
 * built into the check-errors screen, and the result of a click there is fed back to the recite
 * through receiveResult to see what the recite does next. Two tests build the screen from a
 * hand-made ten-segment grade list instead, to check paging and recreation.
 */
package com.norvevel.englishoral.v3.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;

import edu.cmu.pocketsphinx.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The end of a recite shows the check-errors screen; its four results go back to the recite. */
@RunWith(RobolectricTestRunner.class)
public class CheckErrorsActivityTest {
	/**
	 * The activated user's id, read once in setUp.
	 */
	private int user;

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
		// Set before any recite opens, so the recite runs with the recording notice already marked
		// as shown.
		ExtApplication.application.defaultSp.edit().putBoolean("record_notice_showed", true).commit();
		user = DataUtil.getUserActivated().id;
		for (int seg = 1; seg <= 3; seg++) {
			// Scores 100 - seg * 10 give 90, 80 and 70 for segments 1 to 3; segment 4 is scored by
			// the recite itself.
			DataUtil.updateUserStoryPoint(user, 101, seg, 100 - seg * 10, "");
		}
	}

	/** Reciting segment 4 in its entrance is the recite's last: it ends on the check-errors screen (returned). */
	public static Intent reciteLast(final StoryReciteActivity recite, String words) throws Exception {
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				// Recording can start only once the recognizer exists and the start button is
				// enabled.
				return recite.mRecognizer != null && recite.mSprStart.isEnabled();
			}
		});
		recite.findViewById(R.id.spr_start).performClick();
		SpeechRecognizer.speak(words);
		// Up to 400 rounds, each advancing the main looper's clock by 50 ms (20 s in all) with a
		// short real sleep; the first activity started is returned.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(recite).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the recite did not end");
	}

	private StoryReciteActivity recite;
	private Intent check;

	private void reciteFromEntrance() throws Exception {
		Intent intent = new Intent().putExtra("story_id", 101).putExtra("schedule", true);
		StoryEntranceActivity entrance = Robolectric.buildActivity(StoryEntranceActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) entrance.findViewById(R.id.pager);
		// Selects page 3, segment 4, and taps it with a down/up pair at the same point, which
		// starts the recite.
		pager.setCurrentItem(3);
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		recite = Robolectric.buildActivity(StoryReciteActivity.class, shadowOf(entrance).getNextStartedActivity()).setup().get();
		check = reciteLast(recite, "HAVE A NICE DAY");
		assertEquals(CheckErrorsActivity.class.getName(), check.getComponent().getClassName());
	}

	/** Clicks the view of the check-errors screen with that id (or text) and hands its result to the recite. */
	private void answer(int id, String text) {
		CheckErrorsActivity screen = Robolectric.buildActivity(CheckErrorsActivity.class, check).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// With text given, the match is the segment's label, and its parent is the clickable
		// segment element.
		View view = text == null ? screen.findViewById(id) : (View) found.get(0).getParent();
		view.performClick();
		assertTrue(screen.isFinishing());
		// Returns the screen's result code and intent to the recite, with check as the request
		// intent.
		shadowOf(recite).receiveResult(check, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theEndOfAReciteShowsEachSegmentsScoreAndReturnsToTheSchedule() throws Exception {
		reciteFromEntrance();
		assertEquals(1, (int) DataUtil.getUserStory(user, 101).learn_count);
		assertEquals(4, check.getIntExtra("length", 0));
		// The grade list maps segment keys to maps holding a "pic" path.
		assertTrue(((Map) ((HashMap) check.getSerializableExtra("gradeList")).get(1)).get("pic").toString().endsWith("101_1.png"));

		CheckErrorsActivity screen = Robolectric.buildActivity(CheckErrorsActivity.class, check).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// All four segments fit on one page.
		assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
		// 90, 80 and 70 come from setUp; 100 comes from the recite.
		int[] points = { 90, 80, 70, 100 };
		for (int seg = 1; seg <= 4; seg++) {
			ArrayList<View> found = new ArrayList<View>();
			// Segment labels are two digits, "01" to "04"; the label's parent holds that segment's
			// point bar.
			screen.getWindow().getDecorView().findViewsWithText(found, "0" + seg, View.FIND_VIEWS_WITH_TEXT);
			View elem = (View) found.get(0).getParent();
			assertEquals(points[seg - 1], ((ProgressBar) elem.findViewById(R.id.point_bar)).getProgress());
		}
		assertEquals(View.VISIBLE, screen.findViewById(R.id.done_group).getVisibility());

		// Next ends the recite and sends it to the schedule.
		answer(R.id.next, null);
		assertEquals(ScheduleActivity.class.getName(), shadowOf(recite).getNextStartedActivity().getComponent().getClassName());
		assertTrue(recite.isFinishing());
	}

	@Test
	public void aTappedSegmentIsSoughtAndRetryStartsTheStoryOver() throws Exception {
		reciteFromEntrance();
		// Tapping "02" moves the recite to segment 2; retry goes back to 1/4, clears the grades
		// and keeps the recite running.
		answer(0, "02");
		assertEquals("2/4", ((TextView) recite.findViewById(R.id.story_note)).getText().toString());
		answer(R.id.retry, null);
		assertEquals("1/4", ((TextView) recite.findViewById(R.id.story_note)).getText().toString());
		assertEquals(0, recite.mGradeList.size());
		assertTrue(!recite.isFinishing());
	}

	/** Ten segments, the first nine scored 50 with that picture. */
	private static Intent tenSegments(String pic) {
		// Keys 0 to 8 are filled and key 9 is left out, while length is 10.
		HashMap<Integer, Map<String, String>> grades = new HashMap<Integer, Map<String, String>>();
		for (int i = 0; i < 9; i++) {
			Map<String, String> grade = new HashMap<String, String>();
			grade.put("point", "50");
			grade.put("pic", pic);
			grades.put(i, grade);
		}
		return new Intent().putExtra("length", 10).putExtra("gradeList", grades);
	}

	@Test
	public void scoresArePagedByNineAndAnUnscoredSegmentShowsNoScore() {
		Intent intent = tenSegments("stubs/server/content/101/Picture/101_1.png");
		Activity screen = Robolectric.buildActivity(CheckErrorsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// Ten segments paged by nine give two pages, 9 + 1.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, "10", View.FIND_VIEWS_WITH_TEXT);
		// The segment labelled "10" has no grade, so its no_tip view shows.
		assertEquals(View.VISIBLE, ((View) found.get(0).getParent()).findViewById(R.id.no_tip).getVisibility());
	}

	@Test
	public void aRecreatedScreenShowsTheScoresAndAMissingPictureNone() {
		// Invalid image data now fails to decode, so "none.png" yields no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ActivityController<CheckErrorsActivity> screen = Robolectric.buildActivity(CheckErrorsActivity.class, tenSegments("none.png")).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Recreating runs the save and restore path; segment "09" must still show 50 and keep a
		// positive width.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		screen.get().getWindow().getDecorView().findViewsWithText(found, "09", View.FIND_VIEWS_WITH_TEXT);
		View elem = (View) found.get(0).getParent();
		assertTrue(elem.getLayoutParams().width > 0);
		assertEquals(50, ((ProgressBar) elem.findViewById(R.id.point_bar)).getProgress());
	}
}
