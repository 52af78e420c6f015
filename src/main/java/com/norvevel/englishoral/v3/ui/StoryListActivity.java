/*
 * Shows the active user's learned stories as a list, and lets the user open one story or play them
 * all. onCreate sets up the nav bar and calls resetDataList, which loads the stories from
 * DataUtil, turns each into a RowItem and puts them in a DataListAdapter. The listSize it records
 * then decides whether the right-hand button works or the empty view is shown. DataListAdapter
 * draws rows through a ViewHolder kept in each row's tag. Tapping a row opens
 * StoryEntranceActivity only when that story's course is decompressed, and the activity opens and
 * finishes with the same bottom slide animations.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.learn.StoryEntranceActivity;
import com.norvevel.englishoral.v3.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class StoryListActivity extends ListActivity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_list_activity);
		
		((TextView) findViewById(R.id.nav_title)).setText(R.string.learned_story_list_bar_title);

		findViewById(R.id.nav_left_btn).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.nav_left_btn)).setImageResource(R.drawable.shezhi_x);
        Button rightBtn = (Button)findViewById(R.id.nav_right_text_btn);
        rightBtn.setText(R.string.story_list_play_learned);
        rightBtn.setVisibility(View.VISIBLE);

		// resetDataList has to run before the check below, because it is what sets listSize.
		resetDataList();

        // With stories present the button is white and clickable; otherwise it never gets a click
        // listener, so it stays inert, and the empty placeholder is shown.
        if (listSize != 0) {
            rightBtn.setTextColor(getResources().getColor(android.R.color.white));
            rightBtn.setOnClickListener(this);
        } else {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            rightBtn.setTextColor(getResources().getColor(R.color.down_ctrl_btn_text_gray));
        }

		overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
	}

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

	/**
	 * Written by resetDataList and read only in onCreate to pick the button state.
	 */
	private int listSize;

	/**
	 * Rebuilds the adapter from the database: one enabled story row per learned story of the
	 * activated user, each with its icon path and final point filled in.
	 */
	private void resetDataList() {
		User currentUser = DataUtil.getUserActivated();
		List<Story> storyList = DataUtil.getLearnedStoryList(currentUser.id);
		listSize = storyList.size();
		DataListAdapter adapter = new DataListAdapter(this);

		// The three placeholders take course_id, story_id and story_id, so course 3, story 12
		// gives <data>/Course/3/12/Picture/12_big.png.
		String rowIconPath = Util.getDataPath()+"/Course/%s/%s/Picture/%s_big.png";
		
		for(Story story: storyList) {
			// A story without an id is skipped, because the row's int story_id and the icon path
			// both need one.
			if(story.story_id == null)
				continue;
			RowItem rowItem = new RowItem();
			rowItem.course_id = story.course_id;
			rowItem.story_id = story.story_id;
			rowItem.title = story.title;
			// Every row counts as finished at full progress, since the list only holds learned
			// stories.
			rowItem.is_finish = true;
			rowItem.progress = 100;
			rowItem.icon_path = String.format(rowIconPath, story.course_id, story.story_id, story.story_id);
			rowItem.viewType = VIEW_TYPE_STORY;
			// The point is looked up for this user and story, and getView shows it in the
			// story_point bar.
			rowItem.point = DataUtil.getUserStoryFinalPoint(currentUser.id, story.story_id);
			adapter.add(rowItem);
		}

		setListAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.nav_left_btn:
			finish();
			break;
		case R.id.nav_right_text_btn:
			startActivity(new Intent(this, StoryViewActivity.class));
			break;		
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter holds only RowItems, so the item at the tapped position can be cast straight
		// to one.
		RowItem rowItem = (RowItem) l.getItemAtPosition(position);
		Course course = DataUtil.getCourse(rowItem.course_id);
		// A course that isn't decompressed can't be opened; instead a dialog shows whose only
		// button just closes it.
		if(course.decompressed) {
			Intent intent = new Intent(this, StoryEntranceActivity.class);
			// The entrance screen gets the story id, schedule set to false and the learned status
			// text.
			intent.putExtra("story_id", rowItem.story_id);
			intent.putExtra("schedule", false);
			intent.putExtra("status_text", getString(R.string.status_text_learned));
			startActivity(intent);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.not_download).setMessage(R.string.story_list_course_not_exists).setPositiveButton(R.string.no_net_dialog_btn_text, null).create();
			alertDialog.show();
		}
	}

	/**
	 * Overridden so that every way of finishing, the nav button included, plays the same bottom
	 * animation as on entry.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
	}

	/**
	 * These values are view-type indices and must stay between 0 and getViewTypeCount() - 1.
	 */
	final int VIEW_TYPE_STORY = 0;
	final int VIEW_TYPE_FOOTER = 1;

	/**
	 * The display state of one row; viewType picks which layout getView builds for it.
	 */
	class RowItem {
		public int course_id;
		public String icon_path;
		public String title;
		public boolean is_finish;
		public int progress;
		public int viewType;
		public int point;
		public int story_id;
	}

	/**
	 * Caches a story row's child views so a recycled row needs no findViewById calls.
	 */
	class ViewHolder {
		public ImageView story_icon;
		public TextView story_title;
		public ProgressBar story_progress;
		public ImageView status_icon;
		public ProgressBar story_point;
	}

	/**
	 * Passes 0 as the layout resource because getView builds every row view itself.
	 */
	class DataListAdapter extends ArrayAdapter<RowItem> {
		public DataListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getItemViewType(int position) {
			RowItem item = getItem(position);
			return item.viewType;
		}

		@Override
		public int getViewTypeCount() {
			// Two types, story and footer, so the ListView recycles each kind of view only into
			// rows of the same kind.
			return 2;
		}

		/**
		 * Only story rows react to clicks; a footer row is disabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			RowItem item = getItem(position);
			if(item.viewType == VIEW_TYPE_STORY) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowItem item = getItem(position);

			final View view;

			ViewHolder viewHolder;
			switch (item.viewType) {
			case VIEW_TYPE_STORY:
				// A new row is inflated without a parent and its lookups are stored in the tag. A
				// recycled view is always a story row, because of getItemViewType, so its tag can
				// be cast back to a ViewHolder.
				if (convertView == null) {
					convertView = LayoutInflater.from(
							getContext()).inflate(
									R.layout.schedule_list_row, null);

					viewHolder = new ViewHolder();
					view = convertView;

					assert view != null;
					viewHolder.story_icon = (ImageView) view
							.findViewById(R.id.story_icon);
					viewHolder.story_progress = (ProgressBar) view
							.findViewById(R.id.progress);
					viewHolder.story_title = (TextView) view
							.findViewById(R.id.story_title);
					viewHolder.status_icon = (ImageView) view
							.findViewById(R.id.stauts_icon);
					viewHolder.story_point = (ProgressBar) view
							.findViewById(R.id.story_point);
					view.setTag(viewHolder);
				}
				else {
					view = convertView;
					viewHolder = (ViewHolder)view.getTag();
				}

				// For course 55 the icon comes from Constants.trainDrawableList at index story_id
				// - 701, so story 703 uses index 2, with the background cleared.
				if (item.course_id == 55) {
					viewHolder.story_icon
					.setBackgroundResource(0);
					viewHolder.story_icon
					.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					viewHolder.story_icon.setImageResource(Constants.trainDrawableList[item.story_id - 701]);
				}
				else {
					viewHolder.story_icon
					.setBackgroundResource(R.drawable.dwc_hongseyuan);
					viewHolder.story_icon
					.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// Other courses use the downloaded _big.png when it exists on disk and fall
					// back to logo_big otherwise.
					File file = new File(item.icon_path);
					if(file.exists())
						viewHolder.story_icon.setImageURI(Uri.parse(item.icon_path));
					else
						viewHolder.story_icon.setImageResource(R.drawable.logo_big);
				}

				viewHolder.story_title.setText(item.title);
				viewHolder.story_progress.setProgress(item.progress);
				// The status icon depends on is_finish; rows built by resetDataList always set it
				// to true.
				if (item.is_finish)
					viewHolder.status_icon
							.setImageResource(R.drawable.dwc_hongg);
				else
					viewHolder.status_icon
							.setImageResource(R.drawable.dwc_gou);

				viewHolder.story_point.setProgress(item.point);
				break;
			// A footer row is an ImageView built in code with a top padding and a centered tip
			// image, created once and then reused.
			case VIEW_TYPE_FOOTER:
				if (convertView == null) {
					ImageView image = new ImageView(getContext());
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
					image.setLayoutParams(params);
					image.setPadding(0, (int)getResources().getDimension(R.dimen.to_finish_tip_margin_top), 0, 0);
					image.setScaleType(ImageView.ScaleType.CENTER);
					image.setImageResource(R.drawable.to_finish_tip);
					convertView = image;
				}
				view = convertView;
				break;
			// For any other type the recycled view, possibly null, is returned as it is.
			default:
				view = convertView;
				break;
			}

			return view;
		}
	}
}
