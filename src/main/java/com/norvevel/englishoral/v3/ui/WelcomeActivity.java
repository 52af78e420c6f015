/*
 * Splash screen that routes the user after a 2000 ms delay. forward runs first-launch setup and
 * gives an active user who has no learning course the default user's course. It then opens
 * SelectCourseActivity when there is still no course, ScheduleActivity when the course is
 * decompressed, or DownloadActivity with course_id otherwise, and finishes. On any exception the
 * splash stays open and a long toast is shown.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.guide.SelectCourseActivity;
import com.norvevel.englishoral.v3.util.Util;

public class WelcomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome);

		Util.performTaskAfterDelay(new Runnable() {
			public void run() {				
				forward();
			}			
		}, 2000);
	}

	@Override
	public void onBackPressed() {}

	private void forward() {
		try {
			// Setup runs before the user is read, so the first read on a fresh install sees the
			// imported data.
			if (ExtApplication.application.isFirstLaunch()) {
				ExtApplication.application.firstLaunchSetup();
			}
			User user = DataUtil.getUserActivated();
			// A non-default user without a learning course takes the default user's course
			if(user.learning_course_id == 0 && !user.id.equals(Constants.DEFAULT_USER_ID)) {
				User defaultUser = DataUtil.getUser(Constants.DEFAULT_USER_ID);
				user.learning_course_id = defaultUser.learning_course_id;
				// The borrowed course id is saved, so this copying happens only once per user.
				ExtApplication.application.dbHelper.getRTUserDao().update(user);
			}
			// A learning_course_id of 0 means no course has been chosen yet.
			if (user.learning_course_id == 0) {
				startActivity(new Intent(this, SelectCourseActivity.class));				
			} else {
				Course course = DataUtil.getCourse(user.learning_course_id);
				if(course.decompressed) {
					Intent intent = new Intent(this, ScheduleActivity.class);
					startActivity(intent);
				} else {
					startActivity(new Intent(this, DownloadActivity.class).putExtra("course_id", user.learning_course_id));
				}
			}
			finish();
		} catch (final Exception e) {
			Log.e("", "import courses error", e);
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplication(), "无法导入数据，程序无法使用", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
