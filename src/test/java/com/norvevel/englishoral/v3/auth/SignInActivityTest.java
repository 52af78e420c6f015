/*
 * Drives sign-in through the settings screen. Each test installs story 101, starts the server,
 * opens SignInActivity from the settings user menu, fills in account and password and clicks
 * sign-in. The first test checks the result code, the schedule screen, the new activated user and
 * its course, and then that a second sign-in to the same account reuses that user's record. The
 * second test checks the empty-field toast and a refused password.
 */
package com.norvevel.englishoral.v3.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.setting.SettingActivity;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;

import java.util.concurrent.Callable;

import oralserver.OralServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		// installStory also sets the default learner's course to the story's course before any
		// sign-in happens.
		TestData.installStory(101);
		OralServer.startOnce();
	}

	/** Opens sign-in from the signed-out settings screen as the learner does. */
	private SignInActivity open() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The signed-out state is recognised by a user label that starts with the login text.
		assertTrue(((TextView) setting.findViewById(R.id.user_name)).getText().toString().startsWith(setting.getString(R.string.menu_text_login)));
		setting.findViewById(R.id.user_menu).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SignInActivity.class, next).setup().get();
	}

	private void signIn(final SignInActivity activity, String account, String password) throws Exception {
		((EditText) activity.findViewById(R.id.account)).setText(account);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.sign_in_btn).performClick();
		// Sign-in ends when the activity finishes; await drains the main looper for up to 10 s and
		// throws "timed out" if it never finishes.
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void anAccountSignsInAndKeepsItsCourseNextTime() throws Exception {
		SignInActivity activity = open();
		signIn(activity, "alice", "secret");
		assertEquals(2, shadowOf(activity).getResultCode());
		assertEquals(ScheduleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		User user = DataUtil.getUserActivated();
		assertFalse(user.id.equals(Constants.DEFAULT_USER_ID));
		assertEquals("alice", user.nickname);
		assertEquals("http://www.oralapp.example/index.php/oral/login/avatar?account=alice", user.avatar);
		assertEquals(1, user.learning_course_id);
		// The first broadcast the application sent must be the progress update.
		assertEquals("com.norvevel.englishoral.v3.progress_update",
				shadowOf(ExtApplication.application).getBroadcastIntents().get(0).getAction());

		// Alice's course is changed to 55 and the default user is made active again, so the second
		// sign-in has to find alice's stored record rather than create a new one.
		user.learning_course_id = 55;
		ExtApplication.application.dbHelper.getRTUserDao().update(user);
		DataUtil.setUserActivated(Constants.DEFAULT_USER_ID);
		// A different password for the same account still signs in here.
		signIn(open(), "alice", "other");
		assertEquals(user.id, DataUtil.getUserActivated().id);
		assertEquals(55, DataUtil.getUserActivated().learning_course_id);
		// Two users in total, the default one and alice, so no duplicate was created.
		assertEquals(2, ExtApplication.application.dbHelper.getRTUserDao().countOf());
	}

	@Test
	public void anEmptyFieldOrARefusedAccountStays() throws Exception {
		SignInActivity activity = open();
		// A blank-space account and an empty password both fail the form check and show the
		// sign_in_empty toast at once, without any server round trip.
		String[][] cases = { { " ", "secret" }, { "alice", "" } };
		for (String[] c : cases) {
			((EditText) activity.findViewById(R.id.account)).setText(c[0]);
			((EditText) activity.findViewById(R.id.password)).setText(c[1]);
			activity.findViewById(R.id.sign_in_btn).performClick();
			assertEquals(activity.getString(R.string.sign_in_empty), ShadowToast.getTextOfLatestToast());
			// Cleared so that each case, and the wait below, sees only a new toast.
			ShadowToast.reset();
		}
		// a blank password leaves the form and the server refuses it
		((EditText) activity.findViewById(R.id.account)).setText("alice");
		((EditText) activity.findViewById(R.id.password)).setText("  ");
		activity.findViewById(R.id.sign_in_btn).performClick();
		// The refusal comes back through the main looper, so this waits until any toast appears.
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// The default user stays active after a refusal.
		assertEquals(Integer.valueOf(Constants.DEFAULT_USER_ID), DataUtil.getUserActivated().id);
	}
}
