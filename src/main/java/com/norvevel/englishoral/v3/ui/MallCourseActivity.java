/*
 * Lists mall books with a completion percentage for each: either the user's own books (tab tag
 * "My") or every book of the selected course (tag "All"). onCreate wires the click targets,
 * registers a RefreshReceiver for four mall broadcasts, sets up the RecyclerView, picks the tab by
 * whether the user has learned any story, and calls loadData, which may start an online load
 * through the shared Constants.onlineUtil. refreshList re-queries the books, computes progress and
 * binds a fresh BookAdapter. The chosen course is kept in the static selectedCourseId and mirrored
 * in the current_select_course_id setting, which onResume reads back.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.util.Util;
import com.norvevel.englishoral.v3.util.OnlineLoader;
import com.norvevel.englishoral.v3.auth.SignInActivity;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.db.entity.MallCourse;
import com.norvevel.englishoral.v3.db.entity.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dormeTix.SwitchButton;

public class MallCourseActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = MallCourseActivity.class.getSimpleName();

	/**
	 * Courses stored locally, filled by loadData; an empty list makes the update actions do a full
	 * load instead of an update.
	 */
	private List courseList;
	/**
	 * MallBook rows for the current tab; progressList holds one percentage per entry, in the same
	 * order.
	 */
	List bookItems;
	private List progressList;

	ImageView loadingImage;
	protected TextView courseTitle;
	protected ImageButton courseIcon;
	protected SwitchButton switchButton;
	
	protected View tabView;
	protected View switchHint;
	
	protected View emptyView;
	protected TextView emptyTitle;
	protected TextView emptyAction;
	
	RecyclerView bookList;
	User currentUser;

	BroadcastReceiver refreshReceiver;
	/**
	 * A negative value means no course is selected. It is static and mirrored in the
	 * current_select_course_id setting, which onCreate and onResume read.
	 */
	static int selectedCourseId;
	
	/**
	 * 计算书籍的完成率
	 */
	private void computeProgress() {
		// Rebuilt from scratch so that its size and order match bookItems exactly; BookAdapter
		// receives both lists together.
		progressList = new ArrayList();
		
		for (int i = 0; i < bookItems.size(); i++) {
			int learnedCount = DataUtil.getUserAssignBookStoryLearnedCount(
					this.currentUser.id, 
					((MallBook)this.bookItems.get(i)).course_id, 
					((MallBook)this.bookItems.get(i)).book_id);
			
			// Unboxing the Integer throws if stories_number is null.
			int storiesNum = ((MallBook)this.bookItems.get(i)).stories_number;
			int dbStoriesNum = DataUtil.getMallStoryNumberInBook(
					((MallBook)this.bookItems.get(i)).course_id, 
					((MallBook)this.bookItems.get(i)).book_id);
			
			// The result is 0 when the database has no stories for the book or stories_number is
			// 0, and 100 when the learned count exceeds the database count. Otherwise it is the
			// integer percentage: 3 learned of 8 gives 300/8 = 37.
			int percent = (dbStoriesNum > 0) ? (storiesNum == 0 ? 0 : learnedCount > dbStoriesNum ? 100 : (learnedCount * 100 / dbStoriesNum)) : 0;
			this.progressList.add(percent);
		}
	}

	/**
	 * 通过RecyclerView预加载缩略图
	 */
	final void preloadCovers() {
		// Only rows currently on screen are checked. RecyclerView reports -1 when nothing is
		// visible, so first becomes 0 and the later check against last (-1) skips the scan.
		int first = ((LinearLayoutManager)this.bookList.getLayoutManager()).findFirstVisibleItemPosition();
		if (first < 0) {
			first = 0;
		}
		
		int last = ((LinearLayoutManager)this.bookList.getLayoutManager()).findLastVisibleItemPosition();
		if (first >= 0 && first <= last) {
			File coverFile;
			boolean reloadFlag = false;
			
			// The size bound covers visible positions that run past the list.
			for (int i = first; i <= last && i < bookItems.size(); i++) {
				coverFile = new File(Util.getDataPath() + "/CourseImage/" + ((MallBook)this.bookItems.get(i)).cover_filepath);
				if (coverFile.exists() == false) {
					Constants.onlineUtil.queueDownload("book_cover", ((MallBook)this.bookItems.get(i)).cover_filepath);
					reloadFlag = true;
				} else {
					// A cover file that exists but fails to decode gets the same treatment as a
					// missing one.
					Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getPath());
					if (bitmap == null) {
						Constants.onlineUtil.queueDownload("book_cover", ((MallBook)this.bookItems.get(i)).cover_filepath);
						reloadFlag = true;
					}
				}
			}
			
			// Downloads start once, after all the visible covers have been queued.
			if (reloadFlag) {
				Constants.onlineUtil.startDownload();
			}
		}
	}
	
	private void updateCourseHeader() {
		// The choose icon shows when no course is selected; with a course selected, the clear icon
		// and the course name show.
		if (selectedCourseId < 0) {
			//还原缩略图
			courseIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.mall_course_choose));
		} else {
			MallCourse mcourse = DataUtil.getMallCourse(selectedCourseId);
			courseIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.mall_course_clear));
			if (mcourse != null) {
				courseTitle.setText(mcourse.course_name);
			}
		}
	}
	
	final void loadData() {
		courseList = DataUtil.getMallCourseList();
		AnimationDrawable animation = (AnimationDrawable)this.loadingImage.getBackground();
		// Until first_download_mall_data is true, this loads courses from the network if the
		// device is online and none are stored locally; offline, the loading image shows with its
		// animation stopped.
		boolean firstDownload = ExtApplication.application.defaultSp.getBoolean("first_download_mall_data", false);
		if (firstDownload == false) {
			if (Util.isDeviceOnline() == false) {
				animation.stop();
				loadingImage.setVisibility(View.VISIBLE);
			} else {
				if (courseList.size() == 0) {
					//尝试从网络加载
					animation.start();
					loadingImage.setVisibility(View.VISIBLE);
					
					Constants.onlineUtil.loadMallData();
				}
			}
		} else {
			animation.stop();
			loadingImage.setVisibility(View.INVISIBLE);
		}
		
		updateCourseHeader();
		refreshList();
	}
	
	/**
	 * Always hides the loading image. For the default guest user, an empty list shows a blue
	 * underlined login prompt; a signed-in user sees only the title.
	 */
	final void updateEmptyState() {
		loadingImage.setVisibility(View.INVISIBLE);
		if (bookItems.size() == 0) {
			if (currentUser.id == Constants.DEFAULT_USER_ID) {
				this.emptyTitle.setText(this.getString(R.string.mall_empty_title_guest));
				this.emptyAction.setText(this.getString(R.string.mall_empty_action_login));
				this.emptyAction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线 
				this.emptyAction.setTextColor(Color.BLUE);
				this.emptyAction.setVisibility(View.VISIBLE);
			} else {
				this.emptyTitle.setText(this.getString(R.string.mall_empty_title_user));
				
				this.emptyAction.setText("");
				this.emptyAction.setVisibility(View.INVISIBLE);
			}
			
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.INVISIBLE);
		}
	}
	
	final void refreshList() {
		// With a negative selectedCourseId the title is cleared and hidden; an unknown course id
		// leaves the title as it was.
		if (selectedCourseId < 0) {
			this.courseTitle.setText("");
			this.courseTitle.setVisibility(View.INVISIBLE);
		} else {
			MallCourse mcourse = DataUtil.getMallCourse(selectedCourseId);
			if (mcourse != null) {
				this.courseTitle.setText(mcourse.course_name);
				this.courseTitle.setVisibility(View.VISIBLE);
			}
		}
		
		// The tag string must be exactly "My" or "All", as set in onCreate. The empty state is
		// refreshed only on the "My" tab.
		if (this.tabView.getTag().toString().equals("My")) {
			bookItems = DataUtil.getMallMyBookList(this.currentUser.id);
			
			updateEmptyState();
		} else {
			bookItems = DataUtil.getMallBookList(selectedCourseId);
			switchHint.setVisibility(View.INVISIBLE);
		}

		computeProgress();
		// Each refresh installs a new adapter and a new scroll listener in place of the old ones.
		bindBookList();
	}
	private void bindBookList() {
		BookAdapter adapter = new BookAdapter(this, this.bookItems, this.progressList);
		adapter.setOnBookClickListener(new BookClickListener(this));
		
		this.bookList.setAdapter(adapter);
		this.bookList.setOnScrollListener(new ScrollListener(this));
	}
	
	private void showCodeDialog() {
		LayoutInflater mLayoutInflater = (LayoutInflater) 
				getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View codeDialog = mLayoutInflater.inflate(R.layout.dialog_mall_code, null);
		// Full-width, content-high popup, centred on root_view.
		PopupWindow popup = new PopupWindow(codeDialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		ViewGroup rootView = (ViewGroup)findViewById(R.id.root_view);
		
		final EditText text1 = (EditText)codeDialog.findViewById(R.id.text_part1);
		final EditText text2 = (EditText)codeDialog.findViewById(R.id.text_part2);
		final EditText text3 = (EditText)codeDialog.findViewById(R.id.text_part3);

		Button btn = (Button)codeDialog.findViewById(R.id.btn_code_confirm);
		// The confirm listener receives the three code fields and the popup; close and default
		// both just get a DismissListener for the same popup.
		btn.setOnClickListener(new CodeConfirmListener(this, text1, text2, text3, popup));
		
		ImageButton btnClose = (ImageButton)codeDialog.findViewById(R.id.btn_code_close);
		btnClose.setOnClickListener(new DismissListener(this, popup));

		View btnDefault = codeDialog.findViewById(R.id.btn_code_default);
		btnDefault.setOnClickListener(new DismissListener(this, popup));
		
		popup.setAnimationStyle(R.style.PopupAnimation);
		popup.setFocusable(true);
		popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}

	private void showConfirmPopup() {
		LayoutInflater mLayoutInflater = (LayoutInflater) 
				getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View confirmDialog = mLayoutInflater.inflate(R.layout.popup_mall_confirm, null);
		PopupWindow popup = new PopupWindow(confirmDialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		ViewGroup rootView = (ViewGroup)findViewById(R.id.root_view);
		
		ImageButton btnClose = (ImageButton)confirmDialog.findViewById(R.id.btn_confirm_close);
		btnClose.setOnClickListener(new DismissListener(this, popup));

		View btnDefault = confirmDialog.findViewById(R.id.btn_confirm_default);
		btnDefault.setOnClickListener(new DismissListener(this, popup));
		
		popup.setAnimationStyle(R.style.PopupAnimation);
		popup.setFocusable(true);
		popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}
	
	@Override
	public void finish() {
		super.finish();
		
		overridePendingTransition(R.anim.leftin, R.anim.rightout);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 0 copies current_mall_course_id into the selected-course setting; any result
		// other than 0 or 2 clears it to -1. onResume runs after this and loads the setting into
		// selectedCourseId.
		if (resultCode == 0) {
			AppUtil.putInt("current_select_course_id", AppUtil.getInt("current_mall_course_id"));
		} else if (resultCode == 2) {
			// Result 2 reloads the active user and their books, then refreshes the empty state;
			// the list itself is rebound by refreshList in onResume.
			currentUser = DataUtil.getUserActivated();
			bookItems = DataUtil.getMallMyBookList(this.currentUser.id);
			
			updateEmptyState();
		} else {
			AppUtil.putInt("current_select_course_id", -1);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Routes back through finish so the slide-out animation is used.
		this.finish();
	}

	@Override
	public void onClick(View sourceView) {
		// The active user is fetched again on every click.
		this.currentUser = DataUtil.getUserActivated();
		switch (sourceView.getId()) {
		case R.id.btn_update_mall:
			if (this.courseList.size() == 0) {
				Constants.onlineUtil.loadMallData();
				break;
			}
			Constants.onlineUtil.updateMallData();
			break;

		case R.id.option_icon:
		case R.id.option_copy:
			// Stores the user's learning course as the current mall course, then closes the
			// screen.
			AppUtil.putInt("current_mall_course_id", this.currentUser.learning_course_id);
			this.finish();
			break;

		case R.id.title_main_course:
		case R.id.title_course_right_icon:
		case R.id.title_course_icon:
			// The header acts as a toggle: with no course selected it opens the course picker, and
			// with a course selected it clears it to -1. The picker's choice arrives later through
			// onActivityResult and onResume.
			if (selectedCourseId < 0) {
				Intent i = new Intent(this, MallSelectCourseActivity.class);
				startActivityForResult(i, 0);

				overridePendingTransition(R.anim.rightin, R.anim.leftout);
			} else {
				//重置为无
				selectedCourseId = -1;
				AppUtil.putInt("current_select_course_id", -1);
			}
			
			if (this.tabView.getTag().toString().equals("My")) {
				bookItems = DataUtil.getMallMyBookList(this.currentUser.id);
				
				updateEmptyState();
			} else {
				bookItems = DataUtil.getMallBookList(selectedCourseId);
				switchHint.setVisibility(View.INVISIBLE);
			}
			
			updateCourseHeader();
			refreshList();
			break;

		case R.id.btn_download:
			// Hides the error view and shows the loading image before starting the update.
			findViewById(R.id.download_error).setVisibility(View.INVISIBLE);
			
			loadingImage.setVisibility(View.VISIBLE);
			Constants.onlineUtil.updateMallData();
			break;

		case R.id.option_confirm_icon:
		case R.id.option_confirm_text:
			if (this.courseList.size() == 0) {
				//尝试从网络加载
				Constants.onlineUtil.loadMallData();
			} else {
				Constants.onlineUtil.updateMallData();
			}
			
			showConfirmPopup();
			break;

		case R.id.option_code_icon:
		case R.id.option_code_text:
			showCodeDialog();
			break;

		case R.id.empty_action:
			Intent intent = new Intent(this, SignInActivity.class);
			intent.putExtra("OnlyLogin", true);
			// The SignInActivity launch reuses request code 0, so onActivityResult tells the two
			// launches apart only by result code; code 2 reloads the user's books.
			startActivityForResult(intent, 0);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mall_course);

        loadingImage = (ImageView)this.findViewById(R.id.download_load);
        loadingImage.setVisibility(View.INVISIBLE);

        findViewById(R.id.option_confirm_icon).setOnClickListener(this);
        findViewById(R.id.option_confirm_text).setOnClickListener(this);

        findViewById(R.id.option_code_icon).setOnClickListener(this);
        findViewById(R.id.option_code_text).setOnClickListener(this);

		findViewById(R.id.btn_update_mall).setOnClickListener(this);
		
		TextView copyCurrentCourse = (TextView)findViewById(R.id.option_copy);
		// The copy option, and the icon's listener, are active only when a current mall course id
		// above 0 is stored.
		if (AppUtil.getInt("current_mall_course_id") <= 0) {
			copyCurrentCourse.setVisibility(View.INVISIBLE);
		} else {
			copyCurrentCourse.setVisibility(View.VISIBLE);
			copyCurrentCourse.setOnClickListener(this);
			findViewById(R.id.option_icon).setOnClickListener(this);
		}

		findViewById(R.id.btn_download).setOnClickListener(this);
		
		// Created once and shared through Constants, so every screen that uses it drives the same
		// loader.
		if (Constants.onlineUtil == null) {
			Constants.onlineUtil = new OnlineLoader();
		}
		
		currentUser = DataUtil.getUserActivated();
		
        refreshReceiver = new RefreshReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvevel.englishoral.v3.refresh_local_mall");
        filter.addAction("com.norvevel.englishoral.v3.upd_mall");
        filter.addAction("com.norvevel.englishoral.v3.download_mall_cover");
        filter.addAction("com.norvevel.englishoral.v3.course_load_failed");
        
        // Paired with unregisterReceiver in onDestroy; the two must stay balanced.
        this.registerReceiver(refreshReceiver, filter);

        bookList = (RecyclerView)this.findViewById(R.id.body_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		
		bookList.setHasFixedSize(true);
		bookList.setLayoutManager(layoutManager);
		bookList.addItemDecoration(
	    		new SpacingDecoration(this, 
	    				(int)this.getResources().getDimension(R.dimen.mall_book_spacing)));
		// Must be read before loadData, which uses it for the header and the book list.
		selectedCourseId = AppUtil.getInt("current_select_course_id");
		
        this.switchButton = (SwitchButton)this.findViewById(R.id.switch_button);
        this.switchButton.setOnChangeListener(new SwitchListener(this));
        
		this.courseTitle = (TextView)this.findViewById(R.id.title_main_course);
		this.courseTitle.setOnClickListener(this);
		findViewById(R.id.title_course_right_icon).setOnClickListener(this);
		
		this.courseIcon = (ImageButton)this.findViewById(R.id.title_course_icon);
		this.courseIcon.setOnClickListener(this);
		
		this.tabView = this.findViewById(R.id.tab_status);
		this.switchHint = this.findViewById(R.id.switch_hint_txt);
		this.emptyView = this.findViewById(R.id.empty_body);
		this.emptyTitle = (TextView)this.findViewById(R.id.empty_title);
		this.emptyAction = (TextView)this.findViewById(R.id.empty_action);
		this.emptyAction.setOnClickListener(this);
		
		// Users who have learned any story open on "My" with the switch off; everyone else opens
		// on "All", with the switch on, the hint showing and the empty view hidden.
		if (DataUtil.getStoryLearnedCountAll(this.currentUser.id) > 0) {
			this.tabView.setTag("My");
			this.switchButton.setSwitchState(false);
			this.switchHint.setVisibility(View.INVISIBLE);
		} else {
			this.tabView.setTag("All");
			this.switchButton.setSwitchState(true);
			this.switchHint.setVisibility(View.VISIBLE);
			
			this.emptyView.setVisibility(View.INVISIBLE);
		}
		
		// Runs after every view above has been looked up, since loadData and refreshList use them.
		// onResume then refreshes the list again.
		loadData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.unregisterReceiver(refreshReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Picks up any course change written to the setting while the screen was away, such as in
		// onActivityResult.
		selectedCourseId = AppUtil.getInt("current_select_course_id");
		updateCourseHeader();
		
		refreshList();
	}
}
