// Stand-in for the support library's RecyclerView (android.support.v7.widget, recyclerview-v7),
// which no reachable registry serves: a plain scrolling list (a ScrollView or HorizontalScrollView
// around a LinearLayout) that creates and binds one holder per item (no recycling), applies the
// decorations' offsets as margins and reports scrolling to its OnScrollListener.
package android.support.v7.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends FrameLayout {
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	public static abstract class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * This stub rebuilds every item view at once; the support library's version only flags the
		 * change and rebinds items on the next layout pass.
		 */
		public final void notifyDataSetChanged() {
			if (recyclerView != null)
				recyclerView.rebuild();
		}
	}

	public static abstract class ViewHolder {
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	/**
	 * This stub's LayoutManager has no layout methods, while the real one measures and positions
	 * the items. Here it only tells rebuild, through LinearLayoutManager's orientation, whether to
	 * scroll horizontally.
	 */
	public static abstract class LayoutManager {
		RecyclerView recyclerView;
	}

	public static class State {
	}

	public static abstract class ItemDecoration {
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}
	}

	public static abstract class OnScrollListener {
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}

		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	}

	FrameLayout scroller;
	LinearLayout items;
	private LayoutManager layout;
	private Adapter adapter;
	private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
	private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
	private OnScrollListener scrollListener;
	private int scrollState = SCROLL_STATE_IDLE;
	private boolean touching;
	private int pendingPosition = -1;

	private final Runnable idle = new Runnable() {
		@Override
		public void run() {
			setScrollState(SCROLL_STATE_IDLE);
		}
	};

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rebuild();
	}

	/**
	 * This stub ignores the flag, unlike the library, which uses it to skip relayout of the list
	 * itself when the adapter contents change.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		layout = layoutManager;
		layout.recyclerView = this;
		rebuild();
	}

	public LayoutManager getLayoutManager() {
		return layout;
	}

	public void addItemDecoration(ItemDecoration decoration) {
		decorations.add(decoration);
		rebuild();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.recyclerView = null;
		this.adapter = adapter;
		if (adapter != null)
			adapter.recyclerView = this;
		rebuild();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	/** The adapter position of an item view, or -1. */
	public int getChildAdapterPosition(View child) {
		for (ViewHolder h : holders) {
			if (h.itemView == child)
				return h.position;
		}
		return -1;
	}

	boolean isHorizontal() {
		return layout instanceof LinearLayoutManager
				&& ((LinearLayoutManager) layout).orientation == LinearLayoutManager.HORIZONTAL;
	}

	/** Makes the scroller for the orientation, then one bound holder per item. */
	@SuppressWarnings("unchecked")
	void rebuild() {
		boolean horizontal = isHorizontal();
		if (scroller == null || horizontal != (scroller instanceof HorizontalScrollView)) {
			removeAllViews();
			scroller = horizontal ? new HorizontalScrollView(getContext()) {
				@Override
				protected void onScrollChanged(int l, int t, int oldl, int oldt) {
					super.onScrollChanged(l, t, oldl, oldt);
					scrolled(l - oldl, t - oldt);
				}
			} : new ScrollView(getContext()) {
				@Override
				protected void onScrollChanged(int l, int t, int oldl, int oldt) {
					super.onScrollChanged(l, t, oldl, oldt);
					scrolled(l - oldl, t - oldt);
				}
			};
			items = new LinearLayout(getContext());
			items.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			scroller.addView(items, new FrameLayout.LayoutParams(
					horizontal ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
					horizontal ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
			addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		items.removeAllViews();
		holders.clear();
		if (adapter == null)
			return;
		State state = new State();
		Rect offsets = new Rect();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			ViewHolder h = adapter.onCreateViewHolder(items, adapter.getItemViewType(i));
			h.position = i;
			holders.add(h);
			adapter.onBindViewHolder(h, i);
			ViewGroup.LayoutParams p = h.itemView.getLayoutParams();
			LinearLayout.LayoutParams lp;
			if (p instanceof ViewGroup.MarginLayoutParams)
				lp = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) p);
			else if (p != null)
				lp = new LinearLayout.LayoutParams(p);
			else
				lp = new LinearLayout.LayoutParams(
						horizontal ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
			items.addView(h.itemView, lp);
			for (ItemDecoration d : decorations) {
				offsets.set(0, 0, 0, 0);
				d.getItemOffsets(offsets, h.itemView, this, state);
				lp.leftMargin += offsets.left;
				lp.topMargin += offsets.top;
				lp.rightMargin += offsets.right;
				lp.bottomMargin += offsets.bottom;
			}
			h.itemView.setLayoutParams(lp);
		}
	}

	/** Scrolls the item's start to the top (left); waits for a layout if there is none yet. */
	void scrollToPosition(int position) {
		// This stub's scrollToPosition is package-private, whereas the support library's is
		// public.
		pendingPosition = position;
		applyPendingScroll();
		if (pendingPosition >= 0)
			requestLayout();
	}

	private void applyPendingScroll() {
		if (pendingPosition < 0 || pendingPosition >= items.getChildCount()
				|| scroller.getWidth() == 0 || scroller.getHeight() == 0)
			return;
		View child = items.getChildAt(pendingPosition);
		pendingPosition = -1;
		if (isHorizontal())
			scroller.scrollTo(child.getLeft(), 0);
		else
			scroller.scrollTo(0, child.getTop());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyPendingScroll();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			if (scrollState != SCROLL_STATE_IDLE) {
				removeCallbacks(idle);
				postDelayed(idle, 100);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void scrolled(int dx, int dy) {
		if (touching) {
			setScrollState(SCROLL_STATE_DRAGGING);
		} else {
			// a fling or a scroll by code: idle once the scrolling stops
			setScrollState(SCROLL_STATE_SETTLING);
			removeCallbacks(idle);
			// This stub reports idle 100 ms after the last scroll callback, a delay the library
			// does not use; it reports idle when its own fling or smooth scroll ends.
			postDelayed(idle, 100);
		}
		if (scrollListener != null)
			scrollListener.onScrolled(this, dx, dy);
	}

	private void setScrollState(int state) {
		if (state == scrollState)
			return;
		scrollState = state;
		if (scrollListener != null)
			scrollListener.onScrollStateChanged(this, state);
	}
}
