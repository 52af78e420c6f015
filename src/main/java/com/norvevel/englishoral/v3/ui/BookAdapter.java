/*
 * Binds MallBook rows: the cover, the book name and a percentage. The cover is decoded from <data
 * path>/CourseImage/ on each bind. The percentage comes from the progress list at the same
 * position, so 40 shows as "40%". Each row is tagged with its book, so one shared click listener
 * such as BookClickListener can tell which book was tapped.
 */
package com.norvevel.englishoral.v3.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.util.Util;

import java.util.List;

/** Book rows: cover, name, the learner's progress; a row's tag is its MallBook. */
public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	/**
	 * Raw lists: books holds MallBook objects, and progress is read by the same index, so it needs
	 * at least as many entries as books.
	 */
	private List books;
	private List progress;
	private View.OnClickListener listener;

	public BookAdapter(Context context, List books, List progress) {
		this.context = context;
		this.books = books;
		this.progress = progress;
	}

	public void setOnBookClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; child views are
		// looked up again on every bind.
		return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.mall_row, parent, false)) {};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		MallBook book = (MallBook) books.get(position);
		View row = holder.itemView;
		((ImageView) row.findViewById(R.id.icon)).setImageBitmap(
				BitmapFactory.decodeFile(Util.getDataPath() + "/CourseImage/" + book.cover_filepath));
		((TextView) row.findViewById(R.id.title)).setText(book.book_name);
		((TextView) row.findViewById(R.id.progress)).setText(progress.get(position) + "%");
		// BookClickListener reads the book back from this tag.
		row.setTag(book);
		// Rows bound before setOnBookClickListener is called keep the old listener until they are
		// bound again.
		row.setOnClickListener(listener);
	}

	@Override
	public int getItemCount() {
		// The count comes from books alone.
		return books.size();
	}
}
