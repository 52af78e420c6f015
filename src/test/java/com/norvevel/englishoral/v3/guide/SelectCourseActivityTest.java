/*
 * Checks the first-course picker after the catalogue is imported. Row 0 is a title string and row
 * 1 a course; clicking a row must finish the picker and start either DownloadActivity or the
 * schedule, and it records the chosen course as the learner's course.
 */
package com.norvevel.englishoral.v3.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.ui.DownloadActivity;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing the first course. */
@RunWith(RobolectricTestRunner.class)
public class SelectCourseActivityTest {

	@Before
	public void importCatalogue() throws Exception {
		ExtApplication.application.firstLaunchSetup();
	}

	private Intent choose(int position) {
		SelectCourseActivity activity = Robolectric.buildActivity(SelectCourseActivity.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(activity.getString(R.string.course_select_title4), list.getAdapter().getItem(0));
		assertEquals("日常口语", list.getAdapter().getItem(1));
		// The position is passed as both position and id, with no view.
		list.performItemClick(null, position, position);
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aChoiceDownloadsThatCourse() {
		Intent next = choose(1);
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("course_id", 0));
		// The download is marked as the first one.
		assertTrue(next.getBooleanExtra("isFirst", false));
		assertEquals(1, DataUtil.getUserActivated().learning_course_id);
	}

	@Test
	public void anUnpackedCourseGoesToTheSchedule() {
		// Marking course 55 unpacked first sends row 0, which selects course 55, to the schedule
		// instead of a download.
		Course course = DataUtil.getCourse(55);
		course.decompressed = true;
		ExtApplication.application.dbHelper.getRTCourseDao().update(course);
		assertEquals(ScheduleActivity.class.getName(), choose(0).getComponent().getClassName());
		assertEquals(55, DataUtil.getUserActivated().learning_course_id);
	}
}
