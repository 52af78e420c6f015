/*
 * Binds MallCourse names into rows inflated from mall_name_row, whose root is itself a TextView.
 * Each row is tagged with its course, so the shared click listener reads the chosen course from
 * the tapped view.
 */
package com.norvevel.englishoral.v3.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.db.entity.MallCourse;

import java.util.List;

/** Course rows: the name; a row's tag is its MallCourse. */
public class CourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	/**
	 * Raw list of MallCourse objects.
	 */
	private List courses;
	private View.OnClickListener listener;

	public CourseListAdapter(Context context, List courses) {
		this.context = context;
		this.courses = courses;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
		return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.mall_name_row, parent, false)) {};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		MallCourse course = (MallCourse) courses.get(position);
		((TextView) holder.itemView).setText(course.course_name);
		// CourseSelectListener reads the course from this tag.
		holder.itemView.setTag(course);
		// The listener set before binding is used; null leaves the row without a click handler.
		holder.itemView.setOnClickListener(listener);
	}

	@Override
	public int getItemCount() {
		return courses.size();
	}
}
