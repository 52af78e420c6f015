/*
 * Lists all mall courses so the user can pick one, and remembers the list position in scroll slot
 * 1. onCreate stores the current course id in selectedCourseId and binds CourseListAdapter with
 * CourseSelectListener. It then scrolls back to the saved position. finish saves the first visible
 * position before the slide-out animation, and cancel sets result code 1.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.db.DataUtil;

import java.util.List;

public class MallSelectCourseActivity extends Activity implements OnClickListener
{
	private static final String TAG = MallSelectCourseActivity.class.getSimpleName();
	private RecyclerView courseList;
	List courses;
	/**
	 * Set from "current_mall_course_id" in onCreate, before the adapter and listener are created.
	 */
	int selectedCourseId;

	@Override
	public void finish()
	{
		super.finish();
		
		// Runs on every finish, including cancel, so the next opening returns to this position.
		LinearLayoutManager llm = (LinearLayoutManager)courseList.getLayoutManager();
		int pos = llm.findFirstVisibleItemPosition();
		
		AppUtil.setScrollPosition(1, pos);
		overridePendingTransition(R.anim.leftin, R.anim.rightout);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
		case R.id.segment_button_cancel:
		case R.id.segment_button_cancel_text:
			// The result is set before finish so that it reaches the calling activity.
			setResult(1);
			finish();
			break;
        default:
            break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_mall_select_course);
		
		TextView cancelText = (TextView)findViewById(R.id.segment_button_cancel_text);
		cancelText.setOnClickListener(this);
		
		View cancelButton = findViewById(R.id.segment_button_cancel);
		cancelButton.setOnClickListener(this);

		courses = DataUtil.getMallCourseList();
		
		courseList = (RecyclerView)findViewById(R.id.course_list_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		courseList.setHasFixedSize(true);
		courseList.setLayoutManager(layoutManager);
		
		SpacingDecoration sgid = new SpacingDecoration(
			this, 
			(int) getResources().getDimension(R.dimen.margin_medium)
		);
		
		courseList.addItemDecoration(sgid);
		this.selectedCourseId = AppUtil.getInt("current_mall_course_id");

		CourseListAdapter courseAdapter = new CourseListAdapter(this, courses);
		courseAdapter.setOnItemClickListener(new CourseSelectListener(this, courseAdapter));
		courseList.setAdapter(courseAdapter);
		
		int position = AppUtil.getScrollPosition(1);
		
		// A saved position of 0 is already the top. A negative one, as stored when no row was
		// visible, is skipped.
		if (position > 0) {
			LinearLayoutManager llm = (LinearLayoutManager)courseList.getLayoutManager();
			llm.scrollToPosition(position);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
