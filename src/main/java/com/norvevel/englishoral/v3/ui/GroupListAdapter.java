/*
 * Binds MallGroup names into mall_name_row rows, which are TextViews, and tags each row with its
 * group for the shared click listener. A row is marked selected when its group_id equals the saved
 * current_mall_group_id.
 */
package com.norvevel.englishoral.v3.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.db.entity.MallGroup;
import com.norvevel.englishoral.v3.util.AppUtil;

import java.util.List;

/** Group rows: the name, selected when it is the current group; a row's tag is its MallGroup. */
public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private List groups;
	private View.OnClickListener listener;

	public GroupListAdapter(Context context, List groups) {
		this.context = context;
		this.groups = groups;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.mall_name_row, parent, false)) {};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		MallGroup group = (MallGroup) groups.get(position);
		((TextView) holder.itemView).setText(group.group_name);
		// Read from preferences at every bind, so the list must be rebound after the current group
		// changes. For example, if 12 is stored, group 12's row is selected. The unset value is
		// -1.
		holder.itemView.setSelected(group.group_id == AppUtil.getInt("current_mall_group_id"));
		// The click listener reads the tapped group from this tag.
		holder.itemView.setTag(group);
		holder.itemView.setOnClickListener(listener);
	}

	@Override
	public int getItemCount() {
		return groups.size();
	}
}
