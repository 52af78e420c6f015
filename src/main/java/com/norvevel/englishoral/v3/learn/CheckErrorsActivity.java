/*
 * Displays a paged grid with one element per segment, built from intent extras: the segment count,
 * a next-story id, flags, and a grade map. The segments are split into `Page` objects of nine. The
 * pager gets its adapter only after its first layout, because element and bar sizes are scaled
 * from a 720x651 design to the pager's real size. Each `CheckErrorFragment` reads those sizes and
 * the grade map from the activity to fill three rows of three. Clicks, back and the nav button all
 * set a result code for `StoryReciteActivity` and finish.
 */
package com.norvevel.englishoral.v3.learn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckErrorsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	/**
	 * Must equal `rowSize` squared: the fragment layout has three rows of `rowSize`, so a page
	 * holds exactly `pageSize` elements.
	 */
	private final int pageSize = 9;
	private final int rowSize = 3;
	/**
	 * Design-time pixel sizes; each is multiplied by the `rate` computed in `onGlobalLayout`.
	 */
	private final int originPagerWidth = 720;
	private final int originPagerHeight = 651;
	private final int originElemDiameter = 200;
	private final int originBarWidth = 140;
	private final int originBarHeight = 26;
	private List<Page> pageList;
	/**
	 * Zero until the pager's first global layout fills them in.
	 */
	private int targetElemDiameter, targetElemMargin, targetRowMargin, targetBarWidth, targetBarHeight;
	private ViewPager pager;
	private ImageView []pointArr;
	private int mSegLength, nextStoryId;
	private Drawable barBackground, barProgress;
	/**
	 * Keyed by zero-based segment index; each value maps "pic" to a bitmap file path and "point"
	 * to an integer string used as bar progress.
	 */
	private HashMap<Integer, Map<String, String>>mGradeList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_errors_activity);
		
		// A length of 0 adds no page, so the adapter reports zero pages and no dots are made.
		mSegLength = getIntent().getIntExtra("length", 0);
		nextStoryId = getIntent().getIntExtra("next", 0);
		// The value read here is discarded.
		getIntent().getBooleanExtra("in_schedule", false);
		
		findViewById(R.id.nav_left_btn).setOnClickListener(this);
		
		boolean isTrain = getIntent().getBooleanExtra("is_train", false);
		boolean isFinish = getIntent().getBooleanExtra("is_finish", false);
		if (isTrain) {
			((TextView) findViewById(R.id.nav_title)).setText(R.string.train_nav_title);
			if (isFinish)
				((Button) findViewById(R.id.retry)).setText(R.string.recite_once);
			else {
				((Button) findViewById(R.id.retry2)).setText("");
				findViewById(R.id.retry2).setBackgroundResource(R.drawable.retrain_again_undone);
			}
			((Button) findViewById(R.id.next)).setText(R.string.next_story);
			((TextView) findViewById(R.id.text2)).setText(R.string.check_errors_title);
		}
		else {
			((TextView) findViewById(R.id.nav_title)).setText(R.string.recite_story_nav_title_text);
		}
		
		// A serializable extra that is not a `HashMap` throws `ClassCastException` here, which
		// closes the activity.
		try {
			mGradeList = (HashMap<Integer, Map<String, String>>) getIntent().getSerializableExtra("gradeList");
		} catch (Exception exp) {
			exp.printStackTrace();
			finish();
			return;
		}
		
		// A missing "gradeList" extra also closes the activity before any view is built.
		if (null == mGradeList) {
			finish();
			return;
		}
		
		Button nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);
		// Exactly one of the two button groups is visible, and only its buttons get click
		// listeners besides `next`.
		if (!isFinish) {
			findViewById(R.id.done_group).setVisibility(View.INVISIBLE);
			findViewById(R.id.undone_group).setVisibility(View.VISIBLE);
			findViewById(R.id.retry2).setOnClickListener(this);
		}
		else {
			findViewById(R.id.done_group).setVisibility(View.VISIBLE);
			findViewById(R.id.undone_group).setVisibility(View.INVISIBLE);
			findViewById(R.id.next).setOnClickListener(this);
			findViewById(R.id.retry).setOnClickListener(this);
		}
		
		pageList = new ArrayList<Page>();
		
		int pageIndex = 0;
		
		Page page = new Page();
		page.index = pageIndex;
		// 1-based counter, so a page closes on every ninth segment. For length 20, pages close at
		// the 9th and 18th segments, and the trailing page of size 2 is added below. For length
		// 18, the third page made after the last close stays empty and is never added.
		int index = 1;
		// split the segments into pages of pageSize elements
		for (int i = 0; i < mSegLength; i++) {
			page.size ++;
			if (index ++ % pageSize == 0) {
				pageList.add(page);
				
				page = new Page();
				page.index = ++ pageIndex;
			}
		}
		if (mSegLength % pageSize != 0) {
			pageList.add(page);
		}
		
		// Dots exist only for more than one page; otherwise `pointArr` stays null, which
		// `onPageSelected` checks.
		if (pageList.size() > 1) {
			pointArr = new ImageView[pageList.size()];
			LinearLayout pointGroup = (LinearLayout) findViewById(R.id.page_point_group);
			int pointDiameter = (int) getResources().getDimension(R.dimen.page_point_diameter);
			int pointMargin = (int) getResources().getDimension(R.dimen.page_point_margin);
			for (int i = 0; i < pointArr.length; i++) {
				ImageView point = new ImageView(this);
				LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(pointDiameter, pointDiameter);
				pp.rightMargin = pointMargin;
				pp.leftMargin = pointMargin;
				point.setLayoutParams(pp);
				if (i == 0)
					point.setImageResource(R.drawable.mofang_huangdian);
				else
					point.setImageResource(R.drawable.mofang_huidian);
				pointGroup.addView(point);
				pointArr[i] = point;
			}
		}
		
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);
		
		// Width and height are zero before layout, so sizing and `setAdapter` wait here. Fragments
		// are therefore created only after the bar drawables exist.
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				int realPagerWidth = pager.getWidth();
				int realPagerHeight = pager.getHeight();
				
				float rate = 0;
				
				// scale the original design to fit the real pager size
				if ((float) realPagerHeight / originPagerHeight <= (float) realPagerWidth / originPagerWidth)
					rate = (float) realPagerHeight / originPagerHeight;
				else
					rate = (float) realPagerWidth / originPagerWidth;
				
				targetElemDiameter = (int) (originElemDiameter * rate);
				// Leftover width is split into `rowSize`+1 gaps: (1080−828)/4 = 63. Leftover
				// height is split into `rowSize`−1 gaps between rows: (900−828)/2 = 36.
				targetElemMargin = (int) ((realPagerWidth - targetElemDiameter * rowSize) / (rowSize + 1f));
				targetRowMargin = (realPagerHeight - targetElemDiameter * rowSize) / (rowSize - 1);
				targetBarWidth = (int) (originBarWidth * rate);
				targetBarHeight = (int) (originBarHeight * rate);
				
				// Both bar bitmaps are scaled once, and every fragment reuses the same drawables.
				Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.recite_point_bar_1);
				barBackground = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap1, targetBarWidth, targetBarHeight, false));
				
				Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.recite_point_bar_2);
				barProgress = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap2, targetBarWidth, targetBarHeight, false));
				
				pager.setAdapter(new ListPagerAdapter(getSupportFragmentManager()));
				
				// Removing the listener stops later layouts from resetting the adapter. The
				// removal method differs by API level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The position indexes `pointArr` directly, which holds one dot per page.
		if (null != pointArr) {
			for (ImageView point : pointArr) {
				point.setImageResource(R.drawable.mofang_huidian);
			}
			pointArr[position].setImageResource(R.drawable.mofang_huangdian);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	class ListPagerAdapter extends FragmentPagerAdapter {

		public ListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new CheckErrorFragment(position);
		}

		@Override
		public int getCount() {
			return pageList.size();
		}
		
		/**
		 * Reports each fragment's own page index as its position.
		 */
		@Override
		public int getItemPosition(Object object) {
			CheckErrorFragment fragment = (CheckErrorFragment) object;
			return fragment.pageIndex;
		}
		
		/**
		 * An id equal to position makes `FragmentPagerAdapter` tag fragments by page, so a
		 * restored fragment is reused for the same page.
		 */
		public long getItemId(int position) {
			return position;
		}
		
	}
	
	/**
	 * `size` counts the segments shown on the page; `index` is its zero-based page number.
	 */
	class Page {
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		int index, size;
	}
	
	/**
	 * Static with a no-arg constructor so the framework can recreate it. The page index travels in
	 * the arguments bundle and is read back in `onCreate`.
	 */
	public static class CheckErrorFragment extends Fragment {
		private int pageIndex;
		
		public CheckErrorFragment() {
		}
		public CheckErrorFragment(int pageIndex) {
			Bundle arguments = new Bundle();
			arguments.putInt("pageIndex", pageIndex);
			setArguments(arguments);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.error_fragment, container, false);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			pageIndex = getArguments().getInt("pageIndex");
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			CheckErrorsActivity activity = (CheckErrorsActivity) getActivity();
			if (null == activity.barBackground) {
				// restored before the pager's first layout: the adapter attaches it again once the sizes are known
				getFragmentManager().beginTransaction().detach(this).commit();
				return;
			}

			// `pageIndex` selects the `Page`, and all sizes come from the activity, so this needs
			// `onGlobalLayout` to have run.
			Page page = activity.pageList.get(pageIndex);
			int rowIndex = 0;
			int []rowViewIdArr = new int[]{R.id.row1, R.id.row2, R.id.row3};
			LinearLayout rowView = (LinearLayout) getView().findViewById(rowViewIdArr[rowIndex]);
			LinearLayout.LayoutParams rowP = (LinearLayout.LayoutParams) rowView.getLayoutParams();
			rowP.height = activity.targetElemDiameter;
			rowP.bottomMargin = activity.targetRowMargin;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			
			final int picWidth = activity.targetElemDiameter;
			final int picHeight = activity.targetElemDiameter;
			
			for (int i = 1; i <= page.size; i++) {
				// 1-based segment number. For example, page 1, element 4 gives 13, whose grade is
				// looked up under key 12.
				int segNo = pageIndex * activity.pageSize + i;
				RelativeLayout errorView = (RelativeLayout) inflater.inflate(R.layout.error_elem, rowView, false);
				// The tag carries the 1-based number that `onClick` turns back into a zero-based
				// seek.
				errorView.setTag(segNo);
				errorView.setOnClickListener(activity);
				LinearLayout.LayoutParams errorP = (LinearLayout.LayoutParams) errorView.getLayoutParams();
				errorP.width = activity.targetElemDiameter;
				errorP.height = activity.targetElemDiameter;
				errorP.leftMargin = activity.targetElemMargin;
				RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) errorView.findViewById(R.id.point_bar).getLayoutParams();
				pp.width = activity.targetBarWidth;
				pp.height = activity.targetBarHeight;
				
				Map<String, String> grade = activity.mGradeList.get(segNo - 1);
				// A segment with no grade shows the `no_tip` view and an empty bar instead of a
				// picture.
				if (null == grade) {
					errorView.findViewById(R.id.no_tip).setVisibility(View.VISIBLE);
					ProgressBar bar = (ProgressBar) errorView.findViewById(R.id.point_bar);
					bar.setBackgroundDrawable(activity.barBackground);
					bar.setProgressDrawable(new ClipDrawable(activity.barProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL));
		            bar.setProgress(0);
				}
				else {
					ImageView pic = (ImageView) errorView.findViewById(R.id.pic);
					// An unreadable file leaves `pic` unchanged, since `decodeFile` then returns
					// null.
					Bitmap bm = BitmapFactory.decodeFile(grade.get("pic"));
					if (null != bm) {
						bm = Bitmap.createScaledBitmap(bm, picWidth, picHeight, false);
						pic.setImageBitmap(bm);
					}
					ProgressBar bar = (ProgressBar) errorView.findViewById(R.id.point_bar);
					bar.setBackgroundDrawable(activity.barBackground);
					bar.setProgressDrawable(new ClipDrawable(activity.barProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL));
		            // A missing or non-numeric "point" value makes `parseInt` throw
		            // `NumberFormatException`.
		            bar.setProgress(Integer.parseInt(grade.get("point")));
				}
				TextView tv = (TextView) errorView.findViewById(R.id.text);
				// Two-digit label, e.g. segment 7 shows "07".
				tv.setText(String.format("%02d", segNo));
				rowView.addView(errorView);
				
				// move on to the next row after rowSize elements
				if (i % activity.rowSize == 0) {
					// After the ninth element `rowIndex` reaches 3 and there is no further row.
					// The last row gets no bottom margin, so the margins fill exactly the height
					// between rows.
					if (++ rowIndex >= rowViewIdArr.length)
						continue;
					rowView = (LinearLayout) getView().findViewById(rowViewIdArr[rowIndex]);
					if (null != rowView) {
						rowP = (LinearLayout.LayoutParams) rowView.getLayoutParams();
						rowP.height = activity.targetElemDiameter;
						if (rowIndex < rowViewIdArr.length - 1)
							rowP.bottomMargin = activity.targetRowMargin;
					}
				}
			}
		}
		
	}
	
	/**
	 * Every branch that finishes sets a distinct result code for the caller to act on.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.retry:
			setResult(StoryReciteActivity.check_error_retry);
			finish();
			break;
		case R.id.retry2:
			setResult(StoryReciteActivity.check_error_retry);
			finish();
			break;
		case R.id.next:
			// A `nextStoryId` of 0, the default when the "next" extra is absent, means there is no
			// next story, so it exits with the return code instead.
			if (nextStoryId == 0) {
				tryExit();
			}
			else {
				setResult(StoryReciteActivity.check_error_next);
				finish();
			}
			break;
		case R.id.nav_left_btn:
			tryExit();
			break;
		case R.id.err_elem:
			// Converts the 1-based tag back to a zero-based segment index for the caller's "seek"
			// extra.
			int seek = ((Integer)view.getTag()) - 1;
			Intent intent = new Intent();
			intent.putExtra("seek", seek);
			setResult(StoryReciteActivity.check_error_seek, intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shared by the nav button, the back key, and `next` when there is no next story, so all three
	 * report the same result.
	 */
	public void tryExit() {
		setResult(StoryReciteActivity.check_error_return);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		tryExit();
	}
	
}
