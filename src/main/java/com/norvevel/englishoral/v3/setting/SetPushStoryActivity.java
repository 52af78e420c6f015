/*
 * Lets the active user choose how many stories are pushed, from the fixed choices 3, 5 and 7. The
 * row matching the user's push_story_count is marked. Tapping another row saves that count on the
 * user record and returns it as the result code, which SettingActivity then displays. The rows
 * reuse the course screen's row layout with its download status hidden.
 */
package com.norvevel.englishoral.v3.setting;

import android.app.ListActivity;
import android.content.Context;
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
import com.norvevel.englishoral.v3.db.entity.User;

public class SetPushStoryActivity extends ListActivity implements View.OnClickListener
{
	private User mUser;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_push_story_activity);
		
		ImageButton btn = (ImageButton)findViewById(R.id.nav_left_btn);
		btn.setOnClickListener(this);
		
		TextView tv = (TextView)findViewById(R.id.nav_title);
		tv.setText(R.string.set_push_story_nav_title);
		
		RowAdapter adapter = new RowAdapter(this);
		mUser = DataUtil.getUserActivated();
		
		// If push_story_count holds any other value, no row is marked and every tap saves.
		int[] numbers = new int[]{3,5,7};
		for(int number : numbers)
		{
			adapter.add(new RowItem(number, mUser.push_story_count == number));
		}
		setListAdapter(adapter);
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
		// Choosing the current count returns without setting a result, so the caller sees
		// RESULT_CANCELED.
		if(item.selected)
			return;
		
		mUser.push_story_count = item.story_count;
		ExtApplication.application.dbHelper.getRTUserDao().update(mUser);
		
		// All counts are positive, for example 5, so SettingActivity's resultCode > 0 test accepts
		// them while ignoring a back-out (0).
		setResult(item.story_count);
		finish();
	}
	
	class RowItem
	{
		public int story_count;
		public boolean selected;
		RowItem(int story_count, boolean selected)
		{
			this.story_count = story_count;
			this.selected = selected;
		}
	}

	class RowAdapter extends ArrayAdapter<RowItem>
	{
		public RowAdapter(Context context)
		{
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent)
		{
			// Reuses set_course_row, so the ids course_name, status and select_icon come from the
			// course screen's layout.
			if(convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.set_course_row, null);
			
			RowItem item = getItem(position);
			
			TextView tv = (TextView)convertView.findViewById(R.id.course_name);
			tv.setText(item.story_count+ "个");
						
			// Always hidden, since the course row's download status has no meaning for a count.
			convertView.findViewById(R.id.status).setVisibility(View.INVISIBLE);
			
			if(item.selected)
				((ImageView)convertView.findViewById(R.id.select_icon)).setImageResource(R.drawable.lanyuan);
			else
				((ImageView)convertView.findViewById(R.id.select_icon)).setImageResource(R.drawable.huiyuan);

			return convertView;
		}
	}
}
