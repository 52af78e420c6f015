/*
 * Shows the entrance screen for one story: a round cover icon, an overall score bar, buttons that
 * open the listen and title-play screens, and a swipeable pager with one page per voice segment.
 * onCreate finds the story from the "story_id" extra and builds its folder paths. loadSegments
 * then parses the segment list into static fields (mVoiceList, mStorySegmentLocked, mSegCount),
 * which the static SegmentFragment pages read directly, so loadSegments must run before the
 * adapter is created. A tap on an unlocked page opens the recite screen, and two broadcasts reload
 * the segments and rebuild every page.
 */
package com.norvevel.englishoral.v3.learn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.db.entity.UserStoryPoint;
import com.norvevel.englishoral.v3.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import dormeTix.ViewPager;
import dormeTix.ZoomOutPageTransformer;

public class StoryEntranceActivity extends FragmentActivity implements View.OnClickListener
{
	private final String TAG = "entrance";
	/**
	 * These fields are static so that the static SegmentFragment can read them; they hold
	 * whichever story was loaded last.
	 */
	private static Story mStory;
	private static UserStory mUserStory;
	private static int mSegCount;
	private static String mPictureDirPath;
	private String mStoryDirPath;
	private String mCoverPicturePath;
	private String mBmp3Path;
	private static User mUser;
	private Button navRightBtn;
	private BroadcastReceiver mUnlockReciteReceiver;
	private BroadcastReceiver progressReceiver;
	private FragmentManager mFragmentManager;

	/**
	 * Largest movement between touch-down and touch-up that still counts as a tap on a page rather
	 * than a swipe.
	 */
	private static final int MAX_CLICK_DISTANCE = 15;
	protected ViewPager mPager;
	protected static ArrayList<VoiceSegment> mVoiceList;
	/**
	 * Lock flag per key: segments use their 1-based running number, and key 0 is always unlocked;
	 * true means locked.
	 */
	private static SparseArray<Boolean> mStorySegmentLocked;
	private ImageButton mReciteButton;
	private float pressedX1, pressedY1;		
	private String mStatusText;
	private RelativeLayout mPagerContainer;
	BroadcastReceiver exitSignalReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_display_activity);
		
		TextView navTitle = (TextView) findViewById(R.id.nav_title);
		navTitle.setText(R.string.story_entrance_nav_title_text);
		final ImageButton navLeftBtn = (ImageButton) findViewById(R.id.nav_left_btn);
		navLeftBtn.setOnClickListener(this);
        
        exitSignalReceiver = new BroadcastReceiver() {
			//当接收到广播消息的时候执行的onReceive方法
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// This is registered before the story lookup, so it exists even when onCreate finishes
		// early, and onDestroy always unregisters it.
		this.registerReceiver(exitSignalReceiver, new IntentFilter("com.norvevel.englishoral.v3.exit"));

		Intent in = getIntent();
		// A missing extra gives 0; if no story matches, the activity finishes and both reload
		// receivers stay null.
		int story_id = in.getIntExtra("story_id", 0);
		mStory = DataUtil.getStory(story_id);
		if(mStory == null)
		{
			finish();
		}
		else
		{
			Course course = DataUtil.getCourse(mStory.course_id);
			TextView navTextView = (TextView) findViewById(R.id.nav_title);
			navTextView.setText(mStory.title);
			View bottomGroup = findViewById(R.id.bottom_group);
			// Alpha is on a 0 to 255 scale, so 50 leaves the bottom bar's background mostly
			// transparent.
			bottomGroup.getBackground().setAlpha(50);
			// For example, course 12 with folder "abc" gives pictures in
			// ".../Course/12/abc/Picture", the cover ".../Picture/abc_cover.gif" and the title
			// audio ".../Mp3/abc_b.mp3".
			mStoryDirPath = Util.getDataPath() + "/Course/" + mStory.course_id + "/" + mStory.packageFolder; // 情景目录
			mPictureDirPath = mStoryDirPath + "/" + "Picture"; // 图片目录
			mCoverPicturePath = mPictureDirPath + "/" + mStory.packageFolder + "_cover.gif";
			String mp3DirPath = mStoryDirPath + "/" + "Mp3"; // mp3 目录
			mBmp3Path = mp3DirPath + "/" + mStory.packageFolder + "_b.mp3";
			Bitmap bmp = BitmapFactory.decodeFile(mCoverPicturePath);
			// For this course the icon comes from a bundled drawable indexed by story_id - 701, so
			// story 703 uses entry 2 and replaces the decoded cover.
			if(course.course_id == 55)
			{
				bmp =  BitmapFactory.decodeResource(getResources(), 
						Constants.trainDrawableList[(mStory.story_id - 701)]);
			}
			ImageView storyIcon = (ImageView) findViewById(R.id.story_icon);
			if(bmp != null)
			{
				storyIcon.setImageBitmap(Util.toRoundBitmap(bmp, (int) getResources().getDimension(R.dimen.story_entrance_icon_diameter)));
				bmp.recycle();
			}

			// user information
			mUser = DataUtil.getUserActivated();
			DataUtil.getUserStory(mUser.id, mStory.story_id);

			findViewById(R.id.go_listen).setOnClickListener(this);
			File bmp3 = new File(mBmp3Path);
			// The title button appears only when the "_b.mp3" file exists; INVISIBLE keeps its
			// space in the layout.
			if(bmp3.exists())
			{
				findViewById(R.id.go_title).setVisibility(View.VISIBLE);
				findViewById(R.id.go_title).setOnClickListener(this);
			}
			else
			{
				findViewById(R.id.go_title).setVisibility(View.INVISIBLE);
			}
			
			loadSegments();

			// Find the ViewPager that will handle the elements.
			SegmentAdapter sa = new SegmentAdapter(getSupportFragmentManager());
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setOnPageChangeListener(new FragmentOnPageChangeListener());
			mPager.setPageTransformer(true, new ZoomOutPageTransformer());
			mPager.setClipToPadding(false);
			// Keeps two pages on each side of the current one alive.
			mPager.setOffscreenPageLimit(2);
			mPager.setAdapter(sa);
			// The listener returns false, so the pager still gets every event and can swipe. A
			// release within MAX_CLICK_DISTANCE of the press point counts as a tap: a press at
			// (100,200) released at (108,206) is 10 away and opens the page, while an 80-pixel
			// drag does not.
			mPager.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					int action = event.getAction();
					switch(action)
					{
						case MotionEvent.ACTION_DOWN:
						{
							pressedX1 = event.getX();
							pressedY1 = event.getY();
							break;
						}
						case MotionEvent.ACTION_UP:
						{
							float x = event.getX();
							float y = event.getY();
							// a short press without much movement counts as a click on the page
							float distance = Util.distance(pressedX1, pressedY1, x, y);
							if(distance < MAX_CLICK_DISTANCE)
							{
								doViewPageClick();
							}
							break;
						}
					}
					return false;
				}
			});
			mPagerContainer = (RelativeLayout) findViewById(R.id.pagerContainer);

			// Both receivers are the same class, so either broadcast triggers a full reload and
			// rebuild of the pages.
			mUnlockReciteReceiver = new ReloadReceiver();
			registerReceiver(mUnlockReciteReceiver, new IntentFilter("com.norvevel.englishoral.v3.unlock_recite"));
			progressReceiver = new ReloadReceiver();
			registerReceiver(progressReceiver, new IntentFilter("com.norvevel.englishoral.v3.progress_update"));
		}
	}

	/** 读入片断、锁和故事得分 */
	private void loadSegments()
	{
		// Reads "<folder>_a.txt" from the picture folder. Each non-empty line looks like
		// "p1.jpg:{a.mp3||x||y}:{b.mp3||z||w}". The first part names the picture, and each later
		// part has its first and last characters cut off and is split on "||". This example yields
		// segments 1 and 2 on p1.jpg, with the first one flagged true.
		String mp3DirPath = mStoryDirPath + "/" + "Mp3"; // mp3 目录
		mUserStory = DataUtil.getUserStory(mUser.id, mStory.story_id);
		File apath = new File(mPictureDirPath, mStory.packageFolder + "_a" + ".txt");
		mSegCount = 0;
		try
		{
			// Decoded as gb2312. A missing or unreadable file ends in the catch block, which
			// finishes the activity.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(apath), "gb2312"));
			String line;
			
			// New collections on every call, so a reload replaces the old segments instead of
			// appending to them.
			mStorySegmentLocked = new SparseArray<Boolean>();
			mVoiceList = new ArrayList<VoiceSegment>();
			int count = 0;
			while((line = br.readLine()) != null)
			{
				if(line.contentEquals(""))
				{
					continue;
				}
				String lineParts[] = line.split(":");
				String picPath = mPictureDirPath + "/" + lineParts[0];

				// 将mp3文件的绝对地址写入
				for(int i = 1; i < lineParts.length; i++)
				{
					String[] segParts = lineParts[i].substring(1, lineParts[i].length() - 1).split("\\|\\|");
					String mp3Path = mp3DirPath + "/" + segParts[0];
					// Parts with fewer than three fields are skipped and do not advance count, so
					// segment numbers stay consecutive.
					if(segParts.length > 2)
					{
						// ++count makes indexes start at 1; the last argument is true only for the
						// first segment on each picture line.
						VoiceSegment vs = new VoiceSegment(picPath, mp3Path, segParts[1], segParts[2], ++count, (i == 1) ? true : false);
						mVoiceList.add(vs);
						mStorySegmentLocked.put(count, false);
						// 增加UserPoint
						DataUtil.checkUserStoryPoint(mUser.id, mStory.story_id, count);
					}
				}
			}
			br.close();
			mSegCount = mVoiceList.size();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			finish();
			return;
		}
		// Second pass: a segment with no point record, or a point of 0 or less, keeps the overall
		// score at 0. While the story is below 100 progress and has no positive learn_count, such
		// a segment is also locked.
		ProgressBar pointBar = (ProgressBar) findViewById(R.id.point_bar);
		boolean allSeghavePoint = true;
		int storyPoint = 0;
		for(VoiceSegment vs : mVoiceList)
		{
			UserStoryPoint usp = DataUtil.getUserStoryPoint(mUser.id,
					mStory.story_id, vs.index);
			
			if(usp == null)
			{
				if(allSeghavePoint)
					allSeghavePoint = false;
				// 如果不是复习状态,则加锁
				if(mUserStory.progress < 100 && (mUserStory.learn_count == null || mUserStory.learn_count <= 0))
				{
					mStorySegmentLocked.put(vs.index, true);
				}
			}
			else
			{
				if(usp.point <= 0)
				{
					if(allSeghavePoint)
						allSeghavePoint = false;
					// 如果不是复习状态,则加锁
					if(mUserStory.progress < 100 && (mUserStory.learn_count == null || mUserStory.learn_count <= 0))
					{
						mStorySegmentLocked.put(vs.index, true);
					}
				}
				else
				{
					storyPoint += usp.point;
				}
			}
		}
		// Key 0 is always unlocked, whatever the pass above did.
		mStorySegmentLocked.put(0, false);
		// The average counts only when every segment has a positive point: 80, 90 and 70 over
		// three segments give 240 / 3 = 80, while one missing point gives 0. Integer division
		// truncates, so 250 / 3 shows 83.
		if(allSeghavePoint && mSegCount > 0)
		{
			storyPoint = storyPoint / mSegCount;
		}
		else
		{
			storyPoint = 0;
		}
		pointBar.setProgress(storyPoint);
	}

	/** 听完或跟读后重新读入锁、片断得分和故事得分 */
	class ReloadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			loadSegments();
			// The adapter returns POSITION_NONE, so this destroys and recreates every page with
			// the reloaded locks and scores.
			mPager.getAdapter().notifyDataSetChanged();
		}
	}

	private void doViewPageClick()
	{
		int segIndex = mPager.getCurrentItem();
		// The key check comes first because get on an absent key returns null, and negating it
		// would throw on unboxing.
		if(mStorySegmentLocked.indexOfKey(segIndex) >= 0 && !mStorySegmentLocked.get(segIndex))
		{
			Intent intent = new Intent(StoryEntranceActivity.this, StoryReciteActivity.class);
			intent.putExtra("story_id", mStory.story_id);
			intent.putExtra("segIndex", segIndex);
			intent.putExtra("entrance_type", "recite");
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 反注册Receivers

		if(mUnlockReciteReceiver != null)
		{
			unregisterReceiver(mUnlockReciteReceiver);
		}
		if(progressReceiver != null)
		{
			unregisterReceiver(progressReceiver);
		}
		if(exitSignalReceiver != null) {
			unregisterReceiver(exitSignalReceiver);
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch(v.getId())
		{
			case R.id.story_icon:
				break;
			case R.id.nav_left_btn:
				finish();
				break;
			case R.id.pager:
			{
				doViewPageClick();
				break;
			}
			case R.id.go_listen:
				intent = new Intent(StoryEntranceActivity.this, StoryListenActivity.class);
				intent.putExtra("story_id", mStory.story_id);
				// Both screens get the story id and the cover path; the title screen also gets the
				// audio path and title.
				intent.putExtra("pic", mCoverPicturePath);
				startActivity(intent);
				break;
			case R.id.go_title:
				intent = new Intent(StoryEntranceActivity.this, StoryPlayActivity.class);
				intent.putExtra("story_id", mStory.story_id);
				intent.putExtra("pic", mCoverPicturePath);
				intent.putExtra("mp3", mBmp3Path);
				intent.putExtra("title", mStory.title);
				intent.putExtra("decoded", false);
				startActivity(intent);
				break;
			default:
				Log.i(TAG, "click occur");
		}
	}

	class FragmentOnPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// Redraws the container at every scroll step so it stays in step with the moving
			// pages.
			if(mPagerContainer != null)
			{
				mPagerContainer.invalidate();
			}
		}

		@Override
		public void onPageSelected(int position)
		{
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
	}

	/**
	 * The page index travels in the arguments bundle, so a page the pager restores on its own
	 * keeps its index.
	 */
	public static class SegmentFragment extends Fragment
	{
		int pageIndex; // 页面索引,从0开始

		static SegmentFragment newInstance(int inPageIndex)
		{
			SegmentFragment sf = new SegmentFragment();
			Bundle args = new Bundle();
			args.putInt("pageIndex", inPageIndex);
			sf.setArguments(args);
			return sf;
		}

		public SegmentFragment()
		{
			// Required empty public constructor
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Falls back to 1 when no arguments are set.
			pageIndex = getArguments() != null ? getArguments().getInt("pageIndex") : 1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Inflate the layout for this fragment
			
			View relativeLayout = inflater.inflate(R.layout.segment_elem, container, false);
			View pic = relativeLayout.findViewById(R.id.pic);
			// pageIndex is 0-based into mVoiceList, so page 0 shows segment 1's picture.
			Bitmap pic_bmp = BitmapFactory.decodeFile(mVoiceList.get(pageIndex).picturePath);
			if(pic_bmp == null) // a missing picture leaves the page blank
				pic_bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
			int pixels = (int)getResources().getDimension(R.dimen.story_entrance_view_corner);
			int w = pic_bmp.getWidth();
			int h = pic_bmp.getHeight();
			// Rounds the corners: an opaque rounded rectangle is drawn first, and SRC_IN then
			// keeps picture pixels only where that shape was drawn, leaving the corners
			// transparent.
			Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, w, h);
			final RectF rectF = new RectF(rect);
			final float roundPx = pixels;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(pic_bmp, rect, rect, paint);

			// 复习状态不加锁,所有片断都开放
			
			boolean lockflag = false;
			UserStoryPoint usp = null;
			// In this check only learn_count decides review mode; progress is not checked, unlike
			// in loadSegments.
			if(mUserStory.learn_count == null || mUserStory.learn_count <= 0)      
			{	
			// Page 0 is never locked by this block.
			if(pageIndex > 0)
			{
				// The lock test reads the point stored under pageIndex, and a missing record or a
				// point of 0 or less locks the page.
				usp = DataUtil.getUserStoryPoint(mUser.id,
						mStory.story_id, pageIndex);
				if(usp == null)
				{
					lockflag = true;
				}
				else
				{
					if(usp.point <= 0)
					{
						lockflag = true;
					}
				}
				if(lockflag)
				{
					// Covers the rounded picture with a grey layer at alpha 200 of 255, then shows
					// the lock icon and hides the recite hint.
					final Paint lockPaint = new Paint();
					lockPaint.setColor(0xff888888);
					lockPaint.setAlpha(200);
					canvas.drawRoundRect(rectF, roundPx, roundPx, lockPaint);
					relativeLayout.findViewById(R.id.iv_segment_lock).setVisibility(android.view.View.VISIBLE);
					relativeLayout.findViewById(R.id.follow_recite).setVisibility(android.view.View.INVISIBLE);
				}
				// Overwrites, for this key, the lock flag that loadSegments computed.
				mStorySegmentLocked.put(pageIndex, lockflag);
			}
			}
			((ImageView) pic).setImageBitmap(output);
			
			// Safe to recycle here because the picture has already been drawn into output.
			pic_bmp.recycle();
			View pageOf = relativeLayout.findViewById(R.id.pageOf);
			((TextView) pageOf).setText((pageIndex + 1) + "/" + mSegCount);
			pageOf.setTag(pageIndex);
			// The score bar reads the point stored under pageIndex + 1, the 1-based number of this
			// page's segment, and is shown only when that point is positive.
			usp = DataUtil.getUserStoryPoint(mUser.id,
					mStory.story_id, pageIndex + 1);
			ProgressBar pb = (ProgressBar) relativeLayout.findViewById(R.id.point_bar);
			pb.setSaveEnabled(false); // 重建的页面显示现在的分数
			pb.setVisibility(View.INVISIBLE);
			if(usp != null && usp.point > 0)
			{
				pb.setProgress(usp.point);
				pb.setVisibility(View.VISIBLE);
			}
			return relativeLayout;
		}
	}
	
	private class SegmentAdapter extends FragmentStatePagerAdapter
	{
		public SegmentAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int pageIndex)
		{			
			return SegmentFragment.newInstance(pageIndex);
		}
		
		@Override
		public int getCount()
		{
			// Zero when no segments have been loaded, which leaves the pager empty.
			return mSegCount;
		}

		/**
		 * POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds them all.
		 */
		@Override
		public int getItemPosition(Object object)
		{
			// 重新读入后每页都重建
			return POSITION_NONE;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The slide-out animation runs on every finish, including the back button, the exit
		// broadcast and a failed load.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
