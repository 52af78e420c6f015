package com.norvevel.englishoral.v3.ui;

import android.view.View;

import com.norvevel.englishoral.v3.db.entity.MallCourse;
import com.norvevel.englishoral.v3.util.AppUtil;

/**
 * The chosen course is kept as current_mall_course_id (the chooser's selection) and the chooser closes;
 * MallCourseActivity.onActivityResult (result 0) makes it current_select_course_id.
 */
public class CourseSelectListener implements View.OnClickListener {
	private MallSelectCourseActivity activity;

	public CourseSelectListener(MallSelectCourseActivity activity, CourseListAdapter adapter) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.selectedCourseId = ((MallCourse) v.getTag()).course_id;
		AppUtil.putInt("current_mall_course_id", activity.selectedCourseId);
		activity.finish();
	}
}
