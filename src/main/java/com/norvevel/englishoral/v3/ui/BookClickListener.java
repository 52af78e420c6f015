package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.db.entity.MallElementScroll;
import com.norvevel.englishoral.v3.util.AppUtil;

/** A tapped book becomes the current mall book (with its last group) and the book screen shows it. */
public class BookClickListener implements View.OnClickListener {
	private Activity activity;

	public BookClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		MallBook book = (MallBook) v.getTag();
		AppUtil.putInt("current_mall_course_id", book.course_id);
		AppUtil.putInt("current_mall_book_id", book.book_id);
		MallElementScroll mes = DataUtil.getMallElementScroll(book.course_id, book.book_id);
		AppUtil.putInt("current_mall_group_id", mes == null ? -1 : mes.group_id);

		// back to the book screen under this one, or a new one
		Intent intent = new Intent(activity, MallGroupStoryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
