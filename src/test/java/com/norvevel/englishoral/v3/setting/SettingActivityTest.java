/*
 * Checks the settings screen for a signed-in learner, its update tip and its share action, with
 * OralServer.startOnce run before each test. The signed-in test writes a user and two learned
 * stories through the DAOs and activates that user before building the screen, because settings
 * reads them while it is set up. Signing out should switch back to the default user and start the
 * schedule with FLAG_ACTIVITY_CLEAR_TOP. Constants.updateResponse is static, so tearDown clears it
 * after every test.
 */
package com.norvevel.englishoral.v3.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;
import com.umeng.update.UpdateResponse;

import java.util.concurrent.Callable;

import oralserver.OralServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (signed in, sign-out, update dialog, share). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
		OralServer.startOnce();
	}

	@After
	public void tearDown() {
		// Keeps a response set by one test from showing the update tip in the next.
		Constants.updateResponse = null;
	}

	@Test
	public void aSignedInLearnerSeesHisNameAndCountAndSignsOut() throws Exception {
		User user = new User();
		// An id other than the default user's, so signing out visibly changes the active user.
		user.id = 5000;
		user.nickname = "alice";
		user.avatar = "http://www.oralapp.example/index.php/oral/login/avatar?account=alice";
		user.learning_course_id = 1;
		ExtApplication.application.dbHelper.getRTUserDao().create(user);
		// Two stories with learn_count 1 produce the 2 in the count line below.
		for (int i = 0; i < 2; i++) {
			UserStory us = new UserStory();
			us.user_id = 5000;
			us.story_id = 101 + i;
			us.course_id = 1;
			us.learn_count = 1;
			ExtApplication.application.dbHelper.getRTUserStoryDao().create(us);
		}
		// Must happen before the screen is built, since its name and count are read during setup.
		DataUtil.setUserActivated(5000);

		final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("alice", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
		assertEquals("已学2个故事", ((TextView) activity.findViewById(R.id.logout_tip)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.user_dot).getVisibility());
		final ImageView avatar = (ImageView) activity.findViewById(R.id.user_avatar);
		// The avatar counts as loaded once the drawable is a different object, so the comparison
		// is by reference.
		final Object before = avatar.getDrawable();
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				return avatar.getDrawable() != before;
			}
		});

		activity.findViewById(R.id.user_menu).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the dialog signs out: the default user becomes active and the schedule
		// restarts on top.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(Constants.DEFAULT_USER_ID), DataUtil.getUserActivated().id);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFoundUpdateIsOfferedAndCanBeIgnored() throws Exception {
		// Any non-null response counts as a found update, which shows the tip.
		Constants.updateResponse = new UpdateResponse();
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.new_version_tip).getVisibility());
		activity.findViewById(R.id.menu_version).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button ignores the update and sets the static response back to null.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, Constants.updateResponse);
	}

	@Test
	public void shareStartsAChooserWithTheAppsText() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		activity.findViewById(R.id.menu_promote).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its text starts with the
		// app's name.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(send);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("口语巴比塔"));
	}
}
