/*
 * Drives the story listen and play-through screens under Robolectric. Each screen is built from
 * the Intent that a story entrance button starts, then the paused main looper's clock is moved
 * forward until the media has played far enough. playUntil is the shared pump, and the recite
 * tests in this package reuse it. fling feeds a synthetic swipe straight into a story screen's
 * onTouchEvent. The assertions read the activity's package-visible fields (segment index, current
 * segment, player) as well as its views.
 */
package com.norvevel.englishoral.v3.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.db.DataUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 6 and 7: listening to the story segment by segment, and playing the whole story. */
@RunWith(RobolectricTestRunner.class)
public class StoryListenActivityTest {

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
		// With the choreographer paused, frame callbacks run only as the main looper's clock is
		// advanced, so screen updates follow playUntil's steps.
		ShadowChoreographer.setPaused(true);
	}

	/** Lets the media play on (the main looper's clock runs) until the condition holds. */
	static void playUntil(Callable<Boolean> condition) throws Exception {
		// Each round advances 50 ms of looper time and sleeps 20 ms of real time. Over 1000 rounds
		// that allows about 50 s of media time, or roughly 20 s of wall time, before the timeout.
		// The real sleep gives work on other threads time to progress.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The screen that the entrance's button starts. */
	static Intent fromEntrance(int button) {
		StoryEntranceActivity entrance = StoryEntranceActivityTest.open();
		entrance.findViewById(button).performClick();
		return shadowOf(entrance).getNextStartedActivity();
	}

	@Test
	public void listenPlaysTheIntroThenEverySegmentAndMarksTheStoryListened() throws Exception {
		final StoryListenActivity activity = Robolectric.buildActivity(StoryListenActivity.class,
				fromEntrance(R.id.go_listen)).setup().get();
		playUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.voicePlayer.isPlaying();
			}
		});
		// While the intro plays, the index is still -1, since segments count from 0.
		assertEquals(-1, activity.mSegIndex);
		// The condition is polled many times per segment, so a state equal to the last entry is
		// skipped and each segment is recorded once.
		final List<String> heard = new ArrayList<String>();
		final View endButtons = activity.findViewById(R.id.listen_button_group);
		playUntil(new Callable<Boolean>() {
			public Boolean call() {
				if (activity.mCurSegment != null) {
					String now = new File(activity.mCurSegment.mp3Path).getName() + "@"
							+ new File(activity.mCurSegment.picturePath).getName() + " " + activity.mNoteView.getText();
					if (heard.isEmpty() || !heard.get(heard.size() - 1).equals(now)) {
						heard.add(now);
					}
				}
				return endButtons.getVisibility() == View.VISIBLE;
			}
		});
		// Four segments share two pictures: segments 1 and 2 show 101_1.png, and segments 3 and 4
		// show 101_2.png.
		assertEquals(Arrays.asList("101_1.mp3@101_1.png 1/4", "101_2.mp3@101_1.png 2/4", "101_3.mp3@101_2.png 3/4",
				"101_4.mp3@101_2.png 4/4"), heard);
		assertTrue(DataUtil.getUserStory(Constants.DEFAULT_USER_ID, 101).listened);

		activity.findViewById(R.id.listen_button_relisten).performClick();
		// Relisten starts again at segment 0 directly, not at the intro's -1.
		assertEquals(0, activity.mSegIndex);
		assertTrue(activity.voicePlayer.isPlaying());
		activity.findViewById(R.id.listen_button_back).performClick();
		assertTrue(activity.isFinishing());
	}

	static void fling(StoryActivity activity, float fromX, float toX) {
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		// The move at 20 ms gives the gesture a midpoint between the down and up events. Only the
		// x values differ, so the direction comes from fromX against toX.
		activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void pauseHoldsTheSegmentAndSwipesMoveBetweenSegments() throws Exception {
		final StoryListenActivity activity = Robolectric.buildActivity(StoryListenActivity.class,
				fromEntrance(R.id.go_listen)).setup().get();
		playUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.mSegIndex == 0;
			}
		});
		activity.mPlayCtrlButton.performClick();
		// Five seconds of looper time pass while paused, and both the index and the stopped player
		// stay as they were.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, activity.mSegIndex);
		assertEquals(false, activity.voicePlayer.isPlaying());
		activity.mPlayCtrlButton.performClick();
		assertTrue(activity.voicePlayer.isPlaying());

		// Starting from 1/4, this leftward fling gives 2/4, and the two rightward flings below end
		// on 4/4.
		fling(activity, 300, 50);
		assertEquals("2/4", activity.mNoteView.getText().toString());
		fling(activity, 50, 300);
		fling(activity, 50, 300);
		assertEquals("4/4", activity.mNoteView.getText().toString());
	}

	@Test
	public void playShowsElapsedAndTotalTimeAndPauses() throws Exception {
		final StoryPlayActivity activity = Robolectric.buildActivity(StoryPlayActivity.class,
				fromEntrance(R.id.go_title)).setup().get();
		// The title view shows elapsed and total time as mm:ss/mm:ss, and story 101's total is
		// 00:05.
		final TextView time = (TextView) activity.findViewById(R.id.play_title);
		playUntil(new Callable<Boolean>() {
			public Boolean call() {
				return time.getText().toString().equals("00:01/00:05");
			}
		});
		View ctrl = activity.findViewById(R.id.play_title_ctrl_button);
		ctrl.performClick();
		// Three paused seconds leave the text at 00:01, and after resuming it reaches 00:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:01/00:05", time.getText().toString());
		ctrl.performClick();
		playUntil(new Callable<Boolean>() {
			public Boolean call() {
				return time.getText().toString().equals("00:03/00:05");
			}
		});
	}
}
