/*
 * Reaches the feedback screen through the settings menu, the same way a learner does. A typed
 * reply should be added to the list, clear the input and still be there when the screen is opened
 * again. A blank reply should be dropped. Opening the screen clears the has_feedback flag that
 * makes settings show its new-feedback tip.
 */
package com.norvevel.englishoral.v3.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.ExtApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feedback conversation, opened from settings. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
	}

	private FeedbackActivity open() {
		// Each call builds a fresh settings screen and a fresh feedback screen, so a second open
		// shows only what was stored.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.menu_feedback).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
		// Idling lets the list finish loading before the tests read the adapter.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void send(FeedbackActivity activity, String text) {
		((EditText) activity.findViewById(R.id.feedback_input)).setText(text);
		activity.findViewById(R.id.feedback_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aReplyIsSentAndKept() {
		// The flag is set before settings is built, because the tip's visibility is set while the
		// screen opens.
		ExtApplication.application.defaultSp.edit().putBoolean("has_feedback", true).commit();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.new_feedback_tip).getVisibility());

		FeedbackActivity activity = open();
		// The default passed is true, so reading false proves the screen wrote false.
		assertFalse(ExtApplication.application.defaultSp.getBoolean("has_feedback", true));
		send(activity, "More stories, please");
		assertEquals(1, activity.getListAdapter().getCount());
		assertEquals("", ((EditText) activity.findViewById(R.id.feedback_input)).getText().toString());
		assertEquals("More stories, please", open().getListAdapter().getItem(0));
	}

	@Test
	public void anEmptyReplyIsNotSent() {
		FeedbackActivity activity = open();
		// A whitespace-only reply adds nothing to the list and, as the reopened screen shows,
		// stores nothing.
		send(activity, "  ");
		assertEquals(0, activity.getListAdapter().getCount());
		assertEquals(0, open().getListAdapter().getCount());
	}
}
