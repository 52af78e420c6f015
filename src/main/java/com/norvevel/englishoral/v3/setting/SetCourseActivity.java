/*
 * Lets the active user pick which course to learn, from a list built from every stored course.
 * onCreate turns each Course into a RowItem, which is marked downloaded from the course's
 * decompressed flag and selected when it matches the user's learning_course_id; RowAdapter then
 * draws those rows. Tapping a downloaded row that is not selected saves the new course on the user
 * record and returns the course id as the activity's result code. Tapping a course not yet
 * downloaded asks first and, if the user confirms, opens DownloadActivity with that id.
 */
package com.norvevel.englishoral.v3.setting;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.ui.DownloadActivity;

import java.util.List;

public class SetCourseActivity extends ListActivity implements View.OnClickListener
{
	/**
	 * Loaded once in onCreate; onListItemClick edits and saves this same object, so the list marks
	 * and the saved record start from one read.
	 */
	private User mUser;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_course_activity);
		
		ImageButton btn = (ImageButton)findViewById(R.id.nav_left_btn);
		btn.setOnClickListener(this);
		
		TextView tv = (TextView)findViewById(R.id.nav_title);
		tv.setText(R.string.set_course_nav_title);
		
		mUser = DataUtil.getUserActivated();
		
		List<Course> list = DataUtil.getCourseList();
		RowAdapter adpater = new RowAdapter(this);
		for(Course course : list)
		{
			RowItem item = new RowItem();
			item.course_id = course.course_id;
			// Course id 55 shows a string resource title instead of its stored title;
			// SettingActivity applies the same rule to its course label.
			if(item.course_id == 55)
			item.courseName = getString(R.string.course_select_title4);
			else
				item.courseName = course.title;
			item.downloaded = course.decompressed;
			// Only a row whose id equals the user's learning_course_id gets the selected mark, and
			// the marks are set once, so they don't change while the screen stays open.
			item.selected = course.course_id.equals(mUser.learning_course_id);
			adpater.add(item);
		}
		setListAdapter(adpater);
		
		
		// Paired with the reverse animation in finish, so the screen slides in and back out the
		// same way.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.nav_left_btn:
			{
				finish();
				break;
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		final RowItem item = (RowItem)l.getItemAtPosition(position);
		// Picking the current course again neither saves nor closes the screen.
		if(item.selected)
			return;
		
		// The broadcast goes out before the downloaded check, so it is also sent when the user
		// only gets the download prompt and then cancels it.
		sendBroadcast(new Intent("com.norvevel.englishoral.v3.progress_update"));

		if(item.downloaded)
		{
			mUser.learning_course_id = item.course_id;
			ExtApplication.application.dbHelper.getRTUserDao().update(mUser);
			
			
			// The course id travels as the result code, not in an Intent; SettingActivity reads it
			// back as resultCode, and a back-out gives RESULT_CANCELED (0), so a positive code
			// means a course was chosen.
			setResult(item.course_id);
			finish();
		}
		else
		{
			AlertDialog dialog = new AlertDialog.Builder(SetCourseActivity.this).
					setTitle(R.string.set_course_dialog_title).
					setMessage(String.format(getString(R.string.set_course_dialog_msg), item.courseName)).
					setCancelable(true).
					setNegativeButton(R.string.set_course_negative_btn_text, null).
					setPositiveButton(R.string.set_course_positive_btn_text, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The user record is not changed on this path, and this screen stays
							// open under the download screen.
							Intent intent = new Intent(SetCourseActivity.this, DownloadActivity.class);
							intent.putExtra("course_id", item.course_id);
							startActivity(intent);
						}
					}).
					create();
			dialog.show();
		}
	}
	
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	/**
	 * Row model copied out of Course, so the adapter needs no database access.
	 */
	class RowItem
	{
		public int course_id;
		public String courseName;
		public boolean downloaded;
		public boolean selected;
	}

	class RowAdapter extends ArrayAdapter<RowItem>
	{
		public RowAdapter(Context context)
		{
			// Resource id 0 is accepted because getView inflates its own row layout and never uses
			// ArrayAdapter's default view.
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent)
		{
			// Rows are recycled, so each field below is set in both branches, which clears any
			// state left by the row the view showed before.
			if(convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.set_course_row, null);
			
			RowItem item = getItem(position);
			
			TextView tv = (TextView)convertView.findViewById(R.id.course_name);
			tv.setText(item.courseName);
						
			// The status view is shown only for courses not yet downloaded.
			if(item.downloaded)
				convertView.findViewById(R.id.status).setVisibility(View.INVISIBLE);
			else
				convertView.findViewById(R.id.status).setVisibility(View.VISIBLE);
			
			if(item.selected)
				((ImageView)convertView.findViewById(R.id.select_icon)).setImageResource(R.drawable.lanyuan);
			else
				((ImageView)convertView.findViewById(R.id.select_icon)).setImageResource(R.drawable.huiyuan);

			return convertView;
		}
	}
}
