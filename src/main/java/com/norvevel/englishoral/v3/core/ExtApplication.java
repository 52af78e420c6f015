/*
 * Sets up the process-wide application object: the static instance, the default preferences, the
 * database helper and the image loader. isFirstLaunch reads the first_launch_done flag.
 * firstLaunchSetup imports assets/courses.json into the course and story tables and creates the
 * activated default user. The flag is written only as the last step, so if the import throws
 * partway, the next launch still counts as a first launch.
 */
package com.norvevel.englishoral.v3.core;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvevel.englishoral.v3.db.DatabaseHelper;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtApplication extends Application {
	/**
	 * Assigned in onCreate; other classes reach the database and preferences through this static,
	 * so it is null before the application is created.
	 */
	public static ExtApplication application;
	public DatabaseHelper dbHelper;
	public SharedPreferences defaultSp;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		defaultSp = PreferenceManager.getDefaultSharedPreferences(this);
		dbHelper = new DatabaseHelper(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public boolean isFirstLaunch() {
		// Stays true until firstLaunchSetup reaches its final commit.
		return !defaultSp.getBoolean("first_launch_done", false);
	}

	/** Imports the course catalogue shipped in assets/courses.json and creates the default user. */
	public void firstLaunchSetup() throws IOException, JSONException {
		// The whole asset is buffered in 4096-byte reads and then decoded as a single UTF-8
		// string.
		InputStream in = getAssets().open("courses.json");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bout.write(buf, 0, len);
		}
		in.close();
		JSONObject catalogue = new JSONObject(bout.toString("utf-8"));

		JSONArray courses = catalogue.getJSONArray("courses");
		// Each course entry must have course_id, title, orders, story_count and packageSize; a
		// missing key throws JSONException out of the setup.
		for (int i = 0; i < courses.length(); i++) {
			JSONObject jo = courses.getJSONObject(i);
			Course course = new Course();
			course.course_id = jo.getInt("course_id");
			course.title = jo.getString("title");
			course.orders = jo.getInt("orders");
			course.story_count = jo.getInt("story_count");
			course.packageSize = jo.getLong("packageSize");
			// Rows are inserted with create, and course_id is the table's own id, so each
			// catalogue id has to be unique.
			dbHelper.getRTCourseDao().create(course);
		}
		JSONArray stories = catalogue.getJSONArray("stories");
		for (int i = 0; i < stories.length(); i++) {
			JSONObject jo = stories.getJSONObject(i);
			Story story = new Story();
			story.story_id = jo.getInt("story_id");
			story.course_id = jo.getInt("course_id");
			story.title = jo.getString("title");
			story.orders = jo.getInt("orders");
			// The package folder is the story id as text; for example, story 701 gets folder
			// "701".
			story.packageFolder = String.valueOf(story.story_id);
			story.packageSize = jo.getLong("packageSize");
			dbHelper.getRTStoryDao().create(story);
		}

		User user = new User();
		user.id = Constants.DEFAULT_USER_ID;
		// Activating user 1 gives the app an active user before anyone signs in.
		user.activated = true;
		dbHelper.getRTUserDao().create(user);

		// commit writes synchronously, so the flag is on disk before the method returns.
		defaultSp.edit().putBoolean("first_launch_done", true).commit();
	}
}
