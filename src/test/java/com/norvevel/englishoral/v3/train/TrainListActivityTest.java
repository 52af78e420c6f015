/*
 * Follows the first sound of the training course from the grid through listen, recite and
 * check-errors to the next sound. Along the way it checks the grid's learn-count tip and the
 * stored learn dates. The listen screen is opened twice. The first copy is backed out of and
 * destroyed once playback shows the pause icon. A fresh copy from the same Intent is then left to
 * play until it starts the recite screen. Check-errors' result is handed back to recite with
 * receiveResult, which makes recite open story 702.
 */
package com.norvevel.englishoral.v3.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.learn.CheckErrorsActivity;
import com.norvevel.englishoral.v3.learn.CheckErrorsActivityTest;
import com.norvevel.englishoral.v3.util.Util;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The grid of sounds, listen, recite, check errors, next sound. */
@RunWith(RobolectricTestRunner.class)
public class TrainListActivityTest {

	private static String tip(GridView grid, int position) {
		// Asks the adapter for a new row with no view to reuse, so the tip reflects the current
		// data rather than an old on-screen row.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tip)).getText().toString();
	}

	@Test
	public void aSoundIsListenedRecitedCheckedAndTheNextSoundOpens() throws Exception {
		TestData.setUp();
		TestData.installStory(701);
		ExtApplication.application.defaultSp.edit().putBoolean("record_notice_showed", true).putBoolean("train_viewed", true).commit();
		TrainListActivity list = Robolectric.buildActivity(TrainListActivity.class).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.grid);
		// The grid holds 14 sounds.
		assertEquals(14, grid.getAdapter().getCount());
		assertEquals("已学0次", tip(grid, 0));

		grid.performItemClick(null, 0, 0);
		Intent sound = shadowOf(list).getNextStartedActivity();
		ActivityController<TrainListenActivity> left = Robolectric.buildActivity(TrainListenActivity.class, sound).setup();
		final ImageView playCtrl = (ImageView) left.get().findViewById(R.id.play_ctrl_button);
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				// The pause icon is taken as the sign that playback has started.
				return shadowOf(playCtrl.getDrawable()).getCreatedFromResId() == R.drawable.icon_pause_play_mix;
			}
		});
		left.get().onBackPressed();
		assertTrue(left.get().isFinishing());
		// Running the lifecycle down to destroy ends the first copy before a second one is built
		// from the same Intent.
		left.pause().stop().destroy();
		TrainListenActivity listen = Robolectric.buildActivity(TrainListenActivity.class, sound).setup().get();
		Intent next = null;
		// Gives up to 200 steps of 200 ms looper time plus 10 ms real sleep (about 40 s of
		// playback) for the listen screen to start recite.
		for (int i = 0; i < 200 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(10);
			next = shadowOf(listen).getNextStartedActivity();
		}
		assertEquals(TrainReciteActivity.class.getName(), next.getComponent().getClassName());

		int user = DataUtil.getUserActivated().id;
		// Segments 2 and 3 get points 100 and 50 directly, so only the last segment has to be
		// recited.
		DataUtil.updateUserStoryPoint(user, 701, 2, 100, "");
		DataUtil.updateUserStoryPoint(user, 701, 3, 50, "");
		TrainReciteActivity recite = Robolectric.buildActivity(TrainReciteActivity.class, next).setup().get();
		Intent check = CheckErrorsActivityTest.reciteLast(recite, "SEE");
		// The check screen is told the sound has 3 segments and that this run is a finished
		// training one.
		assertEquals(3, check.getIntExtra("length", 0));
		assertTrue(check.getBooleanExtra("is_train", false) && check.getBooleanExtra("is_finish", false));
		// The count tip now reads one learning, as the recorded learn date also shows.
		assertEquals("已学1次", tip(grid, 0));
		UserStory learned = DataUtil.getUserStory(user, 701);
		assertEquals(Util.getDateString(new Date()).substring(0, 10), learned.learn_date.substring(0, 10));
		assertEquals(learned.learn_date, learned.first_learn_date);

		CheckErrorsActivity screen = Robolectric.buildActivity(CheckErrorsActivity.class, check).setup().get();
		screen.findViewById(R.id.next).performClick();
		// Check-errors' result code and Intent are handed back to recite, which then starts
		// listening to sound 702 and finishes.
		shadowOf(recite).receiveResult(check, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		next = shadowOf(recite).getNextStartedActivity();
		assertEquals(TrainListenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(702, next.getIntExtra("story_id", 0));
		assertTrue(recite.isFinishing());
	}
}
