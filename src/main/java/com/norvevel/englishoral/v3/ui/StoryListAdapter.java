/*
 * Binds mall story rows from the given list. Each row shows the icon file stored for its story id
 * and the story name, and a tap posts a message to the given handler with the story id as arg1. A
 * row with a negative story id is the end of the list: it shows the end text, no icon and no tap
 * action.
 */
package com.norvevel.englishoral.v3.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.db.entity.MallStory;
import com.norvevel.englishoral.v3.util.AppUtil;

import java.util.List;

/** Story rows: icon and name; a tap sends the story id (arg1) to the handler. Story id -1 is the list's end. */
public class StoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private List stories;
	private Handler handler;

	public StoryListAdapter(Context context, List stories, Handler handler) {
		this.context = context;
		this.stories = stories;
		this.handler = handler;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.mall_row, parent, false)) {};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final MallStory story = (MallStory) stories.get(position);
		TextView title = (TextView) holder.itemView.findViewById(R.id.title);
		// Row views are reused, so the end row must clear the icon and click listener that an
		// earlier story may have left on this view.
		if (story.story_id < 0) {
			title.setText(R.string.mall_list_end);
			((ImageView) holder.itemView.findViewById(R.id.icon)).setImageBitmap(null);
			holder.itemView.setOnClickListener(null);
			return;
		}
		((ImageView) holder.itemView.findViewById(R.id.icon)).setImageBitmap(
				BitmapFactory.decodeFile(AppUtil.getStoryFilePath(story.story_id)));
		title.setText(story.story_name);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message's what and arg2 are both 0, so the receiver can tell stories apart
				// only by arg1.
				handler.obtainMessage(0, story.story_id, 0).sendToTarget();
			}
		});
	}

	@Override
	public int getItemCount() {
		return stories.size();
	}
}
