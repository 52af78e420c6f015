/*
 * Shows the groups of the current course and book in a horizontal list, with the stories of the
 * selected group in a vertical list below it. Course and book ids are read from AppUtil in
 * onCreate and again on every resume. onResume restores saved list offsets, rebuilds both adapters
 * and refreshes the learned-story count. The selected group and story ids are kept in AppUtil
 * under "current_mall_group_id" and "current_mall_story_id". saveScrollPosition writes them
 * together with the list offsets so that restoreScrollPosition can return to the same place. Story
 * icons that are missing or unreadable are queued on the shared Constants.onlineUtil loader, which
 * onCreate creates if needed and then starts.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.util.Util;
import com.norvevel.englishoral.v3.util.OnlineLoader;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.db.entity.MallCourse;
import com.norvevel.englishoral.v3.db.entity.MallElementScroll;
import com.norvevel.englishoral.v3.db.entity.MallGroup;
import com.norvevel.englishoral.v3.db.entity.MallStory;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.setting.SettingActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class MallGroupStoryActivity extends Activity implements OnClickListener
{
	private static final String TAG = MallGroupStoryActivity.class.getSimpleName();
	private ImageButton settingButton;
	private RecyclerView groupList;
	RecyclerView storyList;
	private View emptyView;
	/**
	 * Rows for the current course and book, replaced on each load; stories also gets one trailing
	 * marker row before it is handed to the adapter.
	 */
	List groups;
	List stories;
	private int courseId;
	private int bookId;
	/**
	 * Registered in onCreate for five refresh and download actions, and unregistered in onDestroy.
	 */
	BroadcastReceiver refreshReceiver;

	/**
	 * Passed to every StoryListAdapter built here, so story rows can post back to this activity.
	 */
	final Handler handler = new GroupStoryHandler(this);
	/**
	 * Starts at 0, so the first back press only stores the time and shows the toast.
	 */
	private long lastBackTime;
	BroadcastReceiver exitReceiver;

	/**
	 * Must run before loadGroupsAndStories, because that method reads "current_mall_group_id" to
	 * pick which stories to show. scrollToPosition only records a pending position, which is
	 * applied at the next layout after the adapters are set.
	 */
	private void restoreScrollPosition()
	{
		MallElementScroll mes = DataUtil.getMallElementScroll(courseId, bookId);
		if (mes != null) {
			// Only a positive saved group id replaces the current selection. A record with no
			// group leaves the selection ids as they were.
			if (mes.group_id > 0) {
				AppUtil.putInt("current_mall_group_id", mes.group_id);
				AppUtil.putInt("current_mall_story_id", mes.story_id);
			}
			
			LinearLayoutManager glm = (LinearLayoutManager)groupList.getLayoutManager();
			LinearLayoutManager slm = (LinearLayoutManager)storyList.getLayoutManager();

			glm.scrollToPosition(mes.group_offset);
			slm.scrollToPosition(mes.story_offset);
		}
	}

	/**
	 * Saves the first visible row of each list, both to AppUtil scroll slots 3 and 4 and to the
	 * per-course-and-book record. action must be non-null: "group" stores -1 as the story id, and
	 * any other value stores the current story id.
	 */
	final void saveScrollPosition(String action)
	{
		LinearLayoutManager glm = (LinearLayoutManager)groupList.getLayoutManager();
		LinearLayoutManager slm = (LinearLayoutManager)storyList.getLayoutManager();
		
		int g_pos = glm.findFirstVisibleItemPosition();
		int s_pos = slm.findFirstVisibleItemPosition();
		
		AppUtil.setScrollPosition(3, g_pos);
		AppUtil.setScrollPosition(4, s_pos);
		
		// Example: with current group 5 and story 9, saveScrollPosition("group") stores (5, -1,
		// g_pos, s_pos), while saveScrollPosition("") stores (5, 9, g_pos, s_pos).
		if (action.equals("group")) {
			DataUtil.saveMallElementScroll(courseId, bookId, AppUtil.getInt("current_mall_group_id"), -1, g_pos, s_pos);			
		} else {
			DataUtil.saveMallElementScroll(
				courseId, 
				bookId,
				AppUtil.getInt("current_mall_group_id"),
				AppUtil.getInt("current_mall_story_id"),
				g_pos, 
				s_pos
			);
		}
	}

	/**
	 * The null check makes repeated calls register only once; onDestroy unregisters the receiver.
	 */
	private void registerExitReceiver()
	{
		if (exitReceiver == null) {
			exitReceiver = new ExitReceiver(this);
			IntentFilter mIntentFilter = new IntentFilter();
	        mIntentFilter.addAction("com.norvevel.englishoral.v3.exit");
	        registerReceiver(exitReceiver, mIntentFilter);
		}
	}

	/**
	 * A story's icon is queued as "<id>_big.png" under "story_icon" when its file is absent or
	 * BitmapFactory cannot decode it. For example, story 12 with no file queues "12_big.png".
	 * startDownload is called once at the end, and only if at least one icon was queued.
	 */
	final void downloadMissingStoryIcons()
	{
		boolean toDownload = false;
		Iterator iterator = stories.iterator();

		while (iterator.hasNext()) {
			MallStory story = (MallStory)iterator.next();
			
			// Rows with an id of 0 or below are skipped and never queued.
			if (story.story_id <= 0) {
				continue;
			}
			
			File pic = new File(AppUtil.getStoryFilePath(story.story_id));
			
			if (!pic.exists()) {
				Constants.onlineUtil.queueDownload("story_icon", story.story_id.toString() + "_big.png");
				toDownload = true;
				continue;
			}
			
			// A fully decoded bitmap is used here only as a readability test; a null result means
			// the file is re-queued just like a missing one.
			Bitmap bitmap = BitmapFactory.decodeFile(pic.getPath());
			
			if (bitmap == null) {
				Constants.onlineUtil.queueDownload("story_icon", story.story_id.toString() + "_big.png");
				toDownload = true;
			}
		}

		if (toDownload) {
			Constants.onlineUtil.startDownload();
		}
	}
	
	/**
	 * If the course and book have no groups, the method returns early and leaves the existing
	 * adapters and stories list untouched. Otherwise a negative stored group id falls back to the
	 * first group, and both lists are rebuilt.
	 */
	final void loadGroupsAndStories()
	{
		groups = DataUtil.getMallGroupList(courseId, bookId);

		if (groups.size() == 0) {
			return;
		}
		
		if (AppUtil.getInt("current_mall_group_id") < 0) {
			AppUtil.putInt("current_mall_group_id", ((MallGroup)groups.get(0)).group_id);
		}
		
		GroupListAdapter groupAdapter = new GroupListAdapter(this, groups);
		
		groupAdapter.setOnItemClickListener(new GroupSelectListener(this));
		groupList.setAdapter(groupAdapter);
		
		int group_id = AppUtil.getInt("current_mall_group_id");
		stories = DataUtil.getMallStoryList(courseId, bookId, group_id);
		
		// The empty check happens before the marker row is added, so the marker never hides the
		// empty view.
		if (stories.size() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
		} else {
			this.emptyView.setVisibility(View.INVISIBLE);
		}
		
		this.downloadMissingStoryIcons();
		
		// A marker row with story_id and course_id both set to -1 is appended after the icon scan.
		// For example, 3 stories reach the adapter as 4 rows.
		MallStory listEnd = new MallStory();
		listEnd.story_id = -1;
		listEnd.course_id = -1;
		stories.add(listEnd);
		
		StoryListAdapter storyAdapter = new StoryListAdapter(this, stories, handler);
		storyList.setAdapter(storyAdapter);
	}
	
	/**
	 * Rebuilds only the story list for the stored group id, with the same empty-view rule and
	 * marker row, but without reloading groups or checking icons.
	 */
	final void reloadStories()
	{
		int group_id = AppUtil.getInt("current_mall_group_id");
		stories = DataUtil.getMallStoryList(courseId, bookId, group_id);
		
		if (stories.size() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
		} else {
			this.emptyView.setVisibility(View.INVISIBLE);
		}
		
		MallStory listEnd = new MallStory();
		listEnd.story_id = -1;
		listEnd.course_id = -1;
		stories.add(listEnd);
		
		StoryListAdapter storyAdapter = new StoryListAdapter(this, stories, handler);
		storyList.setAdapter(storyAdapter);
	}
	
	/**
	 * Two presses within 2000 ms finish the activity. Example: a press at 10000 stores that time
	 * and shows the toast; a press at 11500 finishes because 12000 > 11500; a press at 12500
	 * instead stores the new time and shows the toast again.
	 */
	private boolean handleBackPress()
	{
		boolean quit = false;
		long currentTime = System.currentTimeMillis();
		
		if (lastBackTime + 2000 > currentTime) {
			finish();
			quit = true;
		} else {
			lastBackTime = currentTime;
			Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
		}
		
		return quit;
	}
	
	@Override
	public void onBackPressed()
	{
		// super is not called, so a single press never closes the screen. The returned flag is
		// ignored.
		handleBackPress();
	}
	
	@Override
	public void onClick(View view)
	{
		// An empty action makes the saved record include the current story id.
		saveScrollPosition("");
		User user = DataUtil.getUserActivated();
		
		switch (view.getId()) {	
		case R.id.segment_button_setting_text:
		case R.id.segment_button_setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.segment_button_course_text:
		case R.id.segment_button_course:
			startActivityForResult(new Intent(this, MallCourseActivity.class), 0);
			break;
		// Sends a report that pairs the course id and name, the book id, name and "U" plus the
		// current group id, and the user id with the device token. The success toast is shown
		// right after the call returns.
		case R.id.score_history_header:
			MallCourse course = DataUtil.getMallCourse(courseId);
			MallBook book = DataUtil.getMallBook(courseId, bookId);
			Constants.onlineUtil.submitReport(
				courseId + " " + course.course_name,
				book.book_id.toString() + " " + book.book_name + "  U" + AppUtil.getInt("current_mall_group_id"),
				user.id.toString() + " " + Util.getDeviceToken()
			);
			Toast.makeText(this, getString(R.string.quote_success), Toast.LENGTH_SHORT).show();
			break;
		case R.id.learned_layout:
			int num = DataUtil.getStoryLearnedCountAll(user.id);

			// The learned list is opened only when the user has at least one learned story,
			// counted across all books.
			if (num > 0) {
				startActivity(new Intent(this, MallLearnedStoryListActivity.class));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_mall_group_story);
		
		findViewById(R.id.score_history_header).setOnClickListener(this);
        findViewById(R.id.learned_layout).setOnClickListener(this);
		findViewById(R.id.segment_button_course).setOnClickListener(this);
		findViewById(R.id.segment_button_course_text).setOnClickListener(this);

		emptyView = (View)findViewById(R.id.empty_view);
		emptyView.setVisibility(View.INVISIBLE);
		
		// The loader is shared through Constants and created only once; later lines start and
		// resume it, so it must exist first.
		if (Constants.onlineUtil == null) {
			Constants.onlineUtil = new OnlineLoader();
		}
		
		courseId = AppUtil.getInt("current_mall_course_id");
		bookId = AppUtil.getInt("current_mall_book_id");
		
		TextView textView = (TextView)findViewById(R.id.title_book_name);
		DataUtil.getMallCourse(courseId);
		MallBook mb = DataUtil.getMallBook(courseId, bookId);
		textView.setText(mb.book_name);
		
        // All five actions go to one receiver, registered here and unregistered in onDestroy.
        refreshReceiver = new GroupStoryRefreshReceiver(this);
        
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.norvevel.englishoral.v3.refresh_local_mall_group");
        mIntentFilter.addAction("com.norvevel.englishoral.v3.upd_mall_group");
        mIntentFilter.addAction("com.norvevel.englishoral.v3.upd_mall");
        mIntentFilter.addAction("com.norvevel.englishoral.v3.download_mall_icon");
        mIntentFilter.addAction("com.norvevel.englishoral.v3.download_mall_zip");
        
        registerReceiver(refreshReceiver, mIntentFilter);
		
		settingButton = (ImageButton)findViewById(R.id.segment_button_setting);
		settingButton.setOnClickListener(this);

		findViewById(R.id.segment_button_setting_text).setOnClickListener(this);
		groupList = (RecyclerView)findViewById(R.id.group_list_view);
		// The group list scrolls horizontally; the story list keeps the default vertical
		// orientation.
		LinearLayoutManager glm = new LinearLayoutManager(this);
		glm.setOrientation(LinearLayoutManager.HORIZONTAL);

		groupList.setHasFixedSize(true);
		groupList.setLayoutManager(glm);
		
		SpacingDecoration sgid = new SpacingDecoration(this, (int)getResources().getDimension(R.dimen.mall_group_spacing));
		groupList.addItemDecoration(sgid);

		storyList = (RecyclerView)findViewById(R.id.story_list_view);
		LinearLayoutManager slm = new LinearLayoutManager(this);
		storyList.setHasFixedSize(true);
		storyList.setLayoutManager(slm);
		
        Constants.onlineUtil.start();
        DataUtil.getUserActivated();
        this.registerExitReceiver();
        
		//check app upgrade
        UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new AppUpdateListener(this));
		UmengUpdateAgent.update(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Both receivers are always registered in onCreate, so both are unregistered here.
		unregisterReceiver(exitReceiver);
		unregisterReceiver(refreshReceiver);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The ids are re-read on every resume, so stored values that changed after onCreate take
		// effect.
		courseId = AppUtil.getInt("current_mall_course_id");
		bookId = AppUtil.getInt("current_mall_book_id");
		
		Constants.onlineUtil.resume();
		
		// The order matters: the saved record is checked first, then it may reset the selected
		// group, and only then are the lists loaded for that group.
		DataUtil.checkMallElementScroll(courseId, bookId);
		restoreScrollPosition();
		this.loadGroupsAndStories();
		

		User user = DataUtil.getUserActivated();
		int totalLearned = DataUtil.getUserAssignBookStoryLearnedCount(user.id, courseId, bookId);
		
		TextView scoreCount = (TextView)findViewById(R.id.learned_count);
		// The learned count is for the current course and book only, and is inserted into the
		// learned_story_number format string.
		String countText = String.format(getString(R.string.learned_story_number), totalLearned);
		scoreCount.setText(countText);

		MobclickAgent.onResume(this);
	}

}
