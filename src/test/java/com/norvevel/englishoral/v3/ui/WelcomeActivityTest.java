/*
 * Checks the splash screen, which imports the course catalogue and the default user and then opens
 * the next screen. That screen is the course chooser, the download screen or the schedule,
 * depending on the active user's course and whether it is unpacked. Tests call launch again after
 * changing user or course rows to see the next choice, and to see that a repeat launch adds no
 * rows.
 */
package com.norvevel.englishoral.v3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.guide.SelectCourseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash imports the catalogue on first launch and picks the first screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/** Starts the launcher screen and waits for the screen that it goes to after the splash. */
	static Intent launch() throws InterruptedException {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Waits in real time, polling up to 100 times with 50 ms sleeps, about five seconds in
		// all, for the first screen the splash starts.
		for (int i = 0; i < 100; i++) {
			Intent next = shadowOf(welcome).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the splash went nowhere");
	}

	@Test
	public void firstLaunchImportsTheCatalogueOnceAndChoosesACourse() throws Exception {
		Intent next = launch();
		// With no course chosen, the splash opens the course chooser. The import gives two
		// courses, fourteen of the stories under course 55, and the default user as the active
		// user.
		assertEquals(SelectCourseActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, DataUtil.getCourseList().size());
		assertEquals(14, DataUtil.getStoryList(55).size());
		assertEquals("101", DataUtil.getStory(101).packageFolder);
		User user = DataUtil.getUserActivated();
		assertEquals(Integer.valueOf(Constants.DEFAULT_USER_ID), user.id);

		// A second launch leaves two courses, sixteen stories and one user, so no rows are added
		// twice.
		launch();
		assertEquals(2, DataUtil.getCourseList().size());
		assertEquals(16, ExtApplication.application.dbHelper.getRTStoryDao().countOf());
		assertEquals(1, ExtApplication.application.dbHelper.getRTUserDao().countOf());
	}

	@Test
	public void aChosenCourseIsDownloadedUntilItIsUnpacked() throws Exception {
		launch();
		User user = DataUtil.getUserActivated();
		user.learning_course_id = 1;
		ExtApplication.application.dbHelper.getRTUserDao().update(user);

		Intent next = launch();
		// Course 1 is not unpacked yet, so the splash sends it to the download screen. Once the
		// course is marked decompressed, the splash goes to the schedule.
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("course_id", 0));

		Course course = DataUtil.getCourse(1);
		course.decompressed = true;
		ExtApplication.application.dbHelper.getRTCourseDao().update(course);
		assertEquals(ScheduleActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void aSignedInLearnerWithoutCourseTakesTheDefaultUsersCourse() throws Exception {
		launch();
		User defaultUser = DataUtil.getUserActivated();
		defaultUser.learning_course_id = 1;
		ExtApplication.application.dbHelper.getRTUserDao().update(defaultUser);
		User learner = new User();
		learner.id = 5000;
		ExtApplication.application.dbHelper.getRTUserDao().create(learner);
		DataUtil.setUserActivated(5000);

		Intent next = launch();
		// The signed-in learner has no course, so it takes course 1 from the default user and is
		// marked activated. The splash then goes to download that course.
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, DataUtil.getUser(5000).learning_course_id);
		assertTrue(DataUtil.getUser(5000).activated);
	}
}
