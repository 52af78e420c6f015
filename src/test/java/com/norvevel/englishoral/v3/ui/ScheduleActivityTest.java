/*
 * Checks the schedule screen: the learned count in its title, each story's mean score, the tip to
 * training once the course is finished, and two-way syncing of a signed-in learner's progress. It
 * also checks the update dot and that a double back press leaves. Stories 101 and 102 are
 * installed before each test, and the update state, which lives in statics, is cleared after each
 * one.
 */
package com.norvevel.englishoral.v3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.db.entity.UserStoryPoint;
import com.norvevel.englishoral.v3.train.TrainListActivity;
import com.norvevel.englishoral.v3.util.Util;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import oralserver.OralServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The schedule. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		OralServer.startOnce();
		OralServer.reset();
		TestData.installStory(101);
		TestData.installStory(102);
	}

	@After
	public void noUpdate() {
		// Both the agent's canned response and its static copy are cleared, so a later test starts
		// with no update and a hidden menu dot.
		UmengUpdateAgent.setServerResponse(null);
		Constants.updateResponse = null;
	}

	private static ScheduleActivity start() {
		ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
		// Idling runs work the screen posted while starting, so the title and rows are ready when
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String title(ScheduleActivity activity) {
		return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
	}

	private static int point(ListView list, int row) {
		// Reads a laid-out child, so the row must be on screen.
		return ((ProgressBar) list.getChildAt(row).findViewById(R.id.story_point)).getProgress();
	}

	@Test
	public void listsTheStoriesWithScoresStoresTheTipAndLeavesOnBackTwice() throws Exception {
		// The four segment scores 80, 60, 100 and 40 average to 70 on the first row. The unlearned
		// row stays at 0, and with one of two stories learned the training tip stays gone.
		TestData.learn(Constants.DEFAULT_USER_ID, 101, 1, "2024-05-01 09:00:00", 80, 60, 100, 40);
		final ScheduleActivity activity = start();
		assertEquals("日常口语(1/2)", title(activity));
		ListView list = activity.getListView();
		assertEquals(70, point(list, 0));
		assertEquals(0, point(list, 1));
		assertEquals(View.GONE, activity.findViewById(R.id.tip2).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_dot).getVisibility());
		// The tip arrives off the main thread and must be one of the texts in tips.txt, read as
		// UTF-8.
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				return Util.getTip(null) != null;
			}
		});
		assertTrue(new String(Files.readAllBytes(new File("stubs/server/tips.txt").toPath()), "UTF-8").contains(Util.getTip(null)));

		// The first back press does not finish the screen; the second one does.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFinishedCourseShowsTheTipToTheTrainingList() {
		TestData.learn(Constants.DEFAULT_USER_ID, 101, 1, "2024-05-01 09:00:00", 80, 60, 100, 40);
		TestData.learn(Constants.DEFAULT_USER_ID, 102, 1, "2024-05-02 09:00:00", 90, 90, 90);
		ScheduleActivity activity = start();
		assertEquals("日常口语(2/2)", title(activity));
		View tip = activity.findViewById(R.id.tip2);
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.performClick();
		assertEquals(TrainListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSignedInLearnersProgressIsSyncedBothWays() throws Exception {
		User learner = new User();
		learner.id = 5000;
		learner.learning_course_id = 1;
		ExtApplication.application.dbHelper.getRTUserDao().create(learner);
		DataUtil.setUserActivated(5000);
		// server newer for 101, local newer (and unknown to the server) for 102
		OralServer.putUserStory(5000, 101, 3, "2024-05-02 10:00:00");
		for (int seg = 1; seg <= 4; seg++) {
			OralServer.putStoryPoint(5000, 101, seg, 90);
		}
		TestData.learn(5000, 101, 1, "2024-05-01 09:00:00", 50, 50, 50, 50);
		TestData.learn(5000, 102, 2, "2024-05-03 08:00:00", 70, 80, 90);

		final ScheduleActivity activity = start();
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				// Syncing is done when the server holds 102's three points and the first row shows
				// the server's 90 in place of the local 50.
				return OralServer.storyPoints(5000, 102).size() == 3 && point(activity.getListView(), 0) == 90;
			}
		});
		UserStory local = DataUtil.getUserStory(5000, 101);
		assertEquals(3, (int) local.learn_count);
		assertEquals("2024-05-02 10:00:00", local.learn_date);
		for (UserStoryPoint usp : DataUtil.getUserStoryPointList(5000, 101)) {
			assertEquals(90, (int) usp.point);
		}
		assertEquals("日常口语(2/2)", title(activity));

		// The server keeps its 101 record at index 0 and gains 102 at index 1, with the local
		// count and time under lastest_learn. The second of 102's points is the local second
		// score, 80.
		assertEquals(2, OralServer.userStories(5000).size());
		JSONObject posted = OralServer.userStories(5000).get(1);
		assertEquals(102, posted.getInt("story_id"));
		assertEquals(2, posted.getInt("learn_count"));
		assertEquals("2024-05-03 08:00:00", posted.getString("lastest_learn"));
		assertEquals(80, OralServer.storyPoints(5000, 102).get(1).getInt("point"));
		assertEquals(3, OralServer.userStories(5000).get(0).getInt("learn_count"));
	}

	@Test
	public void anUpdateSetsTheMenuDot() {
		UpdateResponse update = new UpdateResponse();
		// Any non-null response from the update agent shows the menu dot, and the same object is
		// kept in Constants.updateResponse.
		UmengUpdateAgent.setServerResponse(update);
		ScheduleActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_dot).getVisibility());
		assertSame(update, Constants.updateResponse);
	}
}
