/*
 * Opens the course chooser from settings for a result and taps its first row. With story 701
 * installed, course 55 is taken at once, returned as the result code, and settings moves on to the
 * schedule. Without it, a dialog leads to the download screen for course 55 and the learner stays
 * on course 1. setUp builds settings and captures the for-result request, which each test uses to
 * build the chooser and to hand the result back with receiveResult. The last test does the same
 * round trip for the story count.
 */
package com.norvevel.englishoral.v3.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.ui.DownloadActivity;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Switching the course from the settings screen; the story count. */
@RunWith(RobolectricTestRunner.class)
public class SetCourseActivityTest {
	private SettingActivity setting;
	/**
	 * Kept so receiveResult can be called with the same Intent that settings started for the
	 * result.
	 */
	private ShadowActivity.IntentForResult request;

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.menu_learning_course).performClick();
		request = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(SetCourseActivity.class.getName(), request.intent.getComponent().getClassName());
	}

	/** Opens the course list from settings and taps the phonetic course (row 0). */
	private SetCourseActivity chooseTraining() {
		SetCourseActivity activity = Robolectric.buildActivity(SetCourseActivity.class, request.intent).setup().get();
		ListView list = activity.getListView();
		// Clicks row 0 by position, and the idle then runs work the click posted.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void anUnpackedCourseIsTakenAndTheScheduleShowsIt() throws Exception {
		TestData.installStory(701);
		TestData.installStory(101);
		SetCourseActivity activity = chooseTraining();
		assertTrue(activity.isFinishing());
		assertEquals(55, DataUtil.getUserActivated().learning_course_id);
		// The result code carries the chosen course id, 55, back to settings.
		int result = shadowOf(activity).getResultCode();
		assertEquals(55, result);

		// Handing the result back makes settings show course_select_title4, start the schedule and
		// finish itself.
		shadowOf(setting).receiveResult(request.intent, result, null);
		assertEquals(setting.getString(R.string.course_select_title4), ((TextView) setting.findViewById(R.id.course_text)).getText().toString());
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void aPackedCourseAsksAndOpensItsDownload() {
		SetCourseActivity activity = chooseTraining();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming starts the download screen with course_id 55, while the chooser stays open
		// and the learner's course is still 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(55, next.getIntExtra("course_id", 0));
		assertFalse(activity.isFinishing());
		assertEquals(1, DataUtil.getUserActivated().learning_course_id);
	}

	@Test
	public void theStoryCountIsStoredForTheLearner() {
		// Before any change the count text shows 3.
		assertEquals("3个", ((TextView) setting.findViewById(R.id.story_count_text)).getText().toString());
		setting.findViewById(R.id.menu_push_story).performClick();
		ShadowActivity.IntentForResult pushRequest = shadowOf(setting).getNextStartedActivityForResult();
		SetPushStoryActivity activity = Robolectric.buildActivity(SetPushStoryActivity.class, pushRequest.intent).setup().get();
		ListView list = activity.getListView();
		// Row 2 stands for a count of 7, which is stored for the learner and also returned as the
		// result code.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(7, DataUtil.getUserActivated().push_story_count);
		assertEquals(7, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		shadowOf(setting).receiveResult(pushRequest.intent, 7, null);
		// Once the result arrives, settings shows the new count.
		assertEquals("7个", ((TextView) setting.findViewById(R.id.story_count_text)).getText().toString());
	}
}
