// Stand-in for the support library's LinearLayoutManager (android.support.v7.widget, recyclerview-v7),
// which no reachable registry serves: the orientation of the stand-in RecyclerView's list, and
// which items show in it.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	int orientation = VERTICAL;

	public LinearLayoutManager(Context context) {
	}

	/**
	 * Any int is kept here, unlike the support library, which throws IllegalArgumentException for
	 * other than HORIZONTAL or VERTICAL.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		if (recyclerView != null)
			recyclerView.rebuild();
	}

	public int findFirstVisibleItemPosition() {
		return findVisible(true);
	}

	public int findLastVisibleItemPosition() {
		return findVisible(false);
	}

	public void scrollToPosition(int position) {
		if (recyclerView != null)
			recyclerView.scrollToPosition(position);
	}

	/** -1 without items; the whole list before the first layout. */
	private int findVisible(boolean first) {
		if (recyclerView == null || recyclerView.items.getChildCount() == 0)
			return -1;
		int count = recyclerView.items.getChildCount();
		boolean horizontal = orientation == HORIZONTAL;
		int start = horizontal ? recyclerView.scroller.getScrollX() : recyclerView.scroller.getScrollY();
		int size = horizontal ? recyclerView.scroller.getWidth() : recyclerView.scroller.getHeight();
		if (size == 0)
			return first ? 0 : count - 1;
		int found = -1;
		for (int i = 0; i < count; i++) {
			View child = recyclerView.items.getChildAt(i);
			int childStart = horizontal ? child.getLeft() : child.getTop();
			int childEnd = horizontal ? child.getRight() : child.getBottom();
			if (childEnd > start && childStart < start + size) {
				if (first)
					return i;
				found = i;
			}
		}
		return found;
	}
}
