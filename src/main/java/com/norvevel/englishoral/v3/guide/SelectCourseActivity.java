/*
 * First course choice. Every course from DataUtil is listed as a plain text row; course 55 is
 * shown under a string resource instead of its title. A tap saves that course as the active user's
 * learning course. It then opens the schedule if the course is already unpacked, or the download
 * screen with course_id and isFirst set to true, and closes this screen.
 */
package com.norvevel.englishoral.v3.guide;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.ui.DownloadActivity;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;

import java.util.List;

/** The first course choice: the chosen course is downloaded, or learned when it is unpacked already. */
public class SelectCourseActivity extends ListActivity {
	/**
	 * Kept so that a row position maps back to its course; rows are added in the same order as
	 * this list.
	 */
	private List<Course> courseList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		courseList = DataUtil.getCourseList();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (Course course : courseList) {
			if (course.course_id == 55)
				adapter.add(getString(R.string.course_select_title4));
			else
				adapter.add(course.title);
		}
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Course course = courseList.get(position);
		User user = DataUtil.getUserActivated();
		user.learning_course_id = course.course_id;
		// The choice is saved before navigating, so the next screen finds the new learning course.
		ExtApplication.application.dbHelper.getRTUserDao().update(user);
		if (course.decompressed) {
			startActivity(new Intent(this, ScheduleActivity.class));
		} else {
			Intent intent = new Intent(this, DownloadActivity.class);
			intent.putExtra("course_id", course.course_id);
			intent.putExtra("isFirst", true);
			startActivity(intent);
		}
		// Closing the chooser removes it from the back stack, so Back does not return here.
		finish();
	}
}
