package com.norvevel.englishoral.v3.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** The mall lists' spacing: a gap after each item, across and down. */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
	private int space;

	public SpacingDecoration(Context context, int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, space, space);
	}
}
