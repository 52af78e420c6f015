/*
 * Shows the active user's current course as a list of stories, each row with its progress bar,
 * score bar and a learned mark, plus a footer and a course-complete tip. The list is rebuilt by
 * resetDataList when the activity is created and again whenever the progress-update broadcast
 * arrives. On each resume, a background thread merges learning records between the server, the
 * default local user and the signed-in user, then sends that broadcast, which refreshes the list.
 * The activity also fetches a daily tip once, lights a menu dot when the update or feedback agents
 * report something, and needs two back presses within two seconds to close.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.db.entity.UserStoryPoint;
import com.norvevel.englishoral.v3.learn.StoryEntranceActivity;
import com.norvevel.englishoral.v3.setting.SettingActivity;
import com.norvevel.englishoral.v3.train.TrainListActivity;
import com.norvevel.englishoral.v3.util.Util;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dormeTix.simulator.Explorer;
import dormeTix.simulator.TextHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row data, the receivers and the worker-thread handles all live in fields, so they outlive the
 * callbacks that create them and can be checked by onResume and onDestroy.
 */
public class ScheduleActivity extends ListActivity implements View.OnClickListener {
	private static final String TAG = "scheduleList";
	/**
	 * Set by resetDataList when the learned-story count reaches the course's story count; it
	 * decides whether the tip2 view is shown.
	 */
	boolean is_finish;
	/**
	 * Stays non-null after the first start, so the daily tip is fetched at most once per activity
	 * instance.
	 */
	private Thread tipThread;
	/**
	 * Non-null while a sync runs; the sync thread sets it back to null when it ends, so onResume
	 * can start a new sync only after the previous one has finished.
	 */
	private Thread checkThread;

	/**
	 * The list is filled before the progress receiver is registered, so the first screen does not
	 * wait for a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_activity);

		this.findViewById(R.id.go_done_text).setOnClickListener(
				ScheduleActivity.this);

		final ListView listView = getListView();
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.schedule_list_footer, null);
		// The footer counts as one item in listView.getCount(), which the layout listener below
		// relies on.
		listView.addFooterView(footerView);

		resetDataList();
		progressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// reset the schedule list
				resetDataList();
			}
		};
		registerReceiver(progressReceiver, new IntentFilter(
				"com.norvevel.englishoral.v3.progress_update"));

		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		regExit();

		// 列表较短时用上边距把footer推到底部
		ViewTreeObserver vto = listView.getViewTreeObserver();
		// Runs after the first layout pass, when row and footer heights are known, and then
		// removes itself so the padding is applied only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int listviewheight = listView.getHeight();
				// Count minus one excludes the footer, so this is the total height of the story
				// rows, assuming all rows are as tall as the first. Example: a 1000 px list with 5
				// rows of 100 px and a 200 px footer gives 500 + 200 < 1000, so the footer gets
				// 300 px of top padding.
				int listitemheight = listView.getChildAt(0).getHeight()
						* (listView.getCount() - 1);
				int footheight = findViewById(R.id.schedule_footer).getHeight();
				if (listitemheight + footheight < listviewheight) {
					findViewById(R.id.schedule_footer)
							.setPadding(0, listviewheight - footheight
									- listitemheight, 0, 0);
				}
				// The listener-removal method was renamed at API level 16, so the older name is
				// used on older devices.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					listView.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				} else {
					listView.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				}
			}
		});
		// 每日提示的更新
		updateTips();

		// 菜单按钮
		mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
		mMenuBtn.setOnClickListener(ScheduleActivity.this);

		// 训练模块上移的消息
		if (!ExtApplication.application.defaultSp.getBoolean("train_moved_tip",
				false)) {
			ExtApplication.application.defaultSp.edit()
					.putBoolean("train_moved_tip", true).commit();
			Drawable drawable = getResources().getDrawable(
					R.drawable.menu_home_black);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			String str1 = getResources().getString(R.string.train_move_tip_content1);
			String str2 = getResources().getString(R.string.train_move_tip_content2);
			// The "[home]" placeholder only reserves characters for the icon. Example: if str1 is
			// 10 characters long, the ImageSpan covers 10 to 16 and shows the drawable instead of
			// the placeholder text.
			SpannableString span = new SpannableString(str1+"[home]"+str2);
			ImageSpan image = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			span.setSpan(image, str1.length(), (str1+"[home]").length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			new AlertDialog.Builder(this)
					.setTitle(R.string.train_move_tip_title)
					.setMessage(
							span)
					.setPositiveButton(R.string.no_net_dialog_btn_text,
							null).show();
		}

		// update part
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					// Keeping the response in a static field lets onResume keep the dot visible on
					// later resumes.
					Constants.updateResponse = updateInfo;
					findViewById(R.id.menu_dot).setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		UmengUpdateAgent.update(this);
	}

	/**
	 * Called from onCreate, onRestart and onResume; the null check keeps the exit receiver from
	 * being registered more than once, so onDestroy only needs to unregister it once.
	 */
	private void regExit() {
		if (exitSignalReceiver == null) {
			exitSignalReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				}
			};
			this.registerReceiver(exitSignalReceiver, new IntentFilter(
					"com.norvevel.englishoral.v3.exit"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		regExit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 用户反馈部分
		umengFeedback();
		// update part
		boolean hasUpdate = (Constants.updateResponse != null);
		boolean hasFeedback = ExtApplication.application.defaultSp.getBoolean(
				"has_feedback", false);
		if (!hasUpdate && !hasFeedback) {
			findViewById(R.id.menu_dot).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.menu_dot).setVisibility(View.VISIBLE);
		}
		// sync with the server per resume
		updateUserStoryPointWithServer();
		regExit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressReceiver != null)
			this.unregisterReceiver(progressReceiver);
		if (exitSignalReceiver != null)
			this.unregisterReceiver(exitSignalReceiver);
	}

	BroadcastReceiver progressReceiver;
	BroadcastReceiver exitSignalReceiver;

	private ImageButton mMenuBtn;

	/**
	 * Rebuilds the title, the join-button text, the rows and the completion tip from the database
	 * for the active user. Called on the main thread from onCreate and from the progress receiver.
	 */
	private void resetDataList() {
		User user = DataUtil.getUserActivated();
		Course course = DataUtil.getCourse(user.learning_course_id);

		// Course id 55 switches the title and the row icons to the training-course variant.
		if (user.learning_course_id == 55) {
			is_train_course = true;
		} else {
			is_train_course = false;
		}

		int storyLearnedAll = DataUtil.getStoryLearnedCountAll(user.id);
		int storyLearnedCourse = DataUtil.getStoryLearnedCount(user.id,
				user.learning_course_id);
		TextView titleTV = (TextView) findViewById(R.id.text_title);
		if (is_train_course) {
			titleTV.setText(String.format("%s(%s/%s)",
					getString(R.string.course_select_title4),
					storyLearnedCourse, course.story_count));
		} else {
			titleTV.setText(String.format("%s(%s/%s)", course.title,
					storyLearnedCourse, course.story_count));
		}
		TextView joinBtn = (TextView) findViewById(R.id.go_done_text);
		String textFormat = getString(R.string.go_done_btn_text);
		// The button shows the number of stories learned across all courses, while the title shows
		// only the current course's count out of its story total.
		joinBtn.setText(String.format(textFormat, storyLearnedAll));

		DataListAdapter adapter = new DataListAdapter(this);
		String iconPath = Util.getDataPath()
				+ "/Course/%s/%s/Picture/%s_big.png";
		List<Story> storyList = DataUtil.getStoryList(user.learning_course_id);
		// join the user's progress data
		for (Story story : storyList) {
			RowItem rowItem = new RowItem();
			Story storyInfo = DataUtil.getStory(story.story_id);
			UserStory us = DataUtil.getUserStory(user.id, story.story_id);
			rowItem.story_id = story.story_id;
			rowItem.title = storyInfo.title;
			rowItem.progress = us.progress;
			// Example: course 3, story 12 gives dataPath/Course/3/12/Picture/12_big.png.
			rowItem.icon_path = String.format(iconPath, storyInfo.course_id,
					storyInfo.story_id, storyInfo.story_id);
			// The final score is read only for stories learned at least once; unlearned rows show
			// a score of 0 and the unfinished icon.
			if (us.learn_count > 0) {
				rowItem.point = DataUtil.getUserStoryFinalPoint(user.id,
						story.story_id);
				rowItem.is_finish = true;
			} else {
				rowItem.point = 0;
				rowItem.is_finish = false;
			}
			adapter.add(rowItem);
		}
		setListAdapter(adapter);

		// 课程完成，弹出的祝贺信息
		is_finish = storyLearnedCourse >= course.story_count;
		// Only the visible tip gets the click listener; tapping it opens the training list.
		if (is_finish) {
			findViewById(R.id.tip2).setVisibility(View.VISIBLE);
			findViewById(R.id.tip2).setOnClickListener(this);
		} else {
			findViewById(R.id.tip2).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.go_done_text:
			Intent intent = new Intent(this, StoryListActivity.class);
			this.startActivity(intent);
			break;
		case R.id.menu_btn:
			this.startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.tip2:
			this.startActivity(new Intent(this, TrainListActivity.class));
			// super.finish is called directly, which skips this class's finish override and its
			// slide-right transition, because a new activity is opening.
			super.finish();
			break;
		}
	}

	/**
	 * Created with no layout resource because getView inflates each row itself.
	 */
	class DataListAdapter extends ArrayAdapter<RowItem> {
		public DataListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			RowItem rowItem = getItem(position);

			// Recycled rows reuse their ViewHolder from the tag, so the findViewById lookups run
			// only when a row view is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.schedule_list_row, null);
				viewHolder = new ViewHolder();
				assert convertView != null;
				viewHolder.story_icon = (ImageView) convertView
						.findViewById(R.id.story_icon);
				viewHolder.story_progress = (ProgressBar) convertView
						.findViewById(R.id.progress);
				viewHolder.story_title = (TextView) convertView
						.findViewById(R.id.story_title);
				viewHolder.status_icon = (ImageView) convertView
						.findViewById(R.id.stauts_icon);
				viewHolder.story_point = (ProgressBar) convertView
						.findViewById(R.id.story_point);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 是否是训练课程
			if (is_train_course) {
				viewHolder.story_icon.setBackgroundResource(0);
				viewHolder.story_icon
						.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// The icon is picked by row position, so trainDrawableList must have at least as
				// many entries as the training course has stories.
				viewHolder.story_icon.setImageResource(Constants.trainDrawableList[position]);
			} else {
				viewHolder.story_icon
						.setScaleType(ImageView.ScaleType.FIT_CENTER);
				viewHolder.story_icon.setBackgroundResource(R.drawable.dwc_hongseyuan);
				File iconFile = new File(rowItem.icon_path);
				// Falls back to the bundled logo when the course picture has not been stored on
				// the device.
				if (iconFile.exists()) {
					viewHolder.story_icon.setImageURI(Uri
							.parse(rowItem.icon_path));
				} else {
					viewHolder.story_icon.setImageResource(R.drawable.logo_big);
				}
			}
			viewHolder.story_title.setText(rowItem.title);
			viewHolder.story_progress.setProgress(rowItem.progress);
			if (rowItem.is_finish) {
				viewHolder.status_icon
						.setImageResource(R.drawable.dwc_hongg);
			} else {
				viewHolder.status_icon
						.setImageResource(R.drawable.dwc_gou);
			}
			viewHolder.story_point.setProgress(rowItem.point);
			return convertView;
		}
	}

	/**
	 * Caches one row's child views so that a recycled row skips the lookups.
	 */
	class ViewHolder {
		public ImageView story_icon;
		public TextView story_title;
		public ProgressBar story_progress;
		public ProgressBar story_point;
		public ImageView status_icon;
	}

	private boolean is_train_course;

	/**
	 * One list row: story data merged with the user's progress, built by resetDataList and read by
	 * getView and onListItemClick.
	 */
	class RowItem {
		public int story_id;
		public String title;
		public int progress;
		public String icon_path;
		public boolean is_finish;
		public int point;

	}

	/**
	 * Every finish, including the one triggered by the exit broadcast and the one after a double
	 * back press, plays the slide-right transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		RowItem rowItem = (RowItem) l.getItemAtPosition(position);

		// The footer was added without data, so a tap on it returns null and opens nothing.
		if (rowItem != null) {
			Intent intent = new Intent(this, StoryEntranceActivity.class);
			intent.putExtra("story_id", rowItem.story_id);
			// The schedule extra tells StoryEntranceActivity that it was opened from this list.
			intent.putExtra("schedule", true);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}

	}

	// 更新每日提示
	private void updateTips() {
		// Skipped while offline; because the handle is never cleared, a later call after going
		// online still fetches only if no tip thread was started before.
		if (Util.isDeviceOnline() && tipThread == null) {
			tipThread = new Thread() {
				@Override
				public void run() {
					try {
						Explorer exp = new Explorer();
						HashMap header = new HashMap(2);
						String postVars = null;

						String url = "http://www.oralapp.example/index.php/oral/login/getOralTips";
						TextHandler handler = new TextHandler("utf8");
						exp.explore(url, "get", header, postVars, handler);
						String result = handler.getText();
						JSONObject jo = new JSONObject(result);
						// Only a non-empty tip_content is passed to Util.getTip; a parse or
						// network failure is printed and ignored.
						String tip = jo.get("tip_content").toString();
						if (!tip.isEmpty()) {
							Util.getTip(tip);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			tipThread.start();
		}
	}

	// sync with the updates from the server
	private void updateUserStoryPointWithServer() {
		// 根据变动的学习数据记录信息的ID来更新当前story列表
		// 先判断是否有网络
		if (Util.isDeviceOnline()) {
			// 再确保有登录用户
			final User user = DataUtil.getUserActivated();
			// Sync runs only for a signed-in user, meaning one whose id differs from the default
			// user id, and only when no sync thread is running.
			if (!user.id.equals(Constants.DEFAULT_USER_ID) && checkThread == null) {
				checkThread = new Thread() {
					@Override
					public void run() {
						try {
							// 用于查询的参数
							long update_time = ExtApplication.application.defaultSp
									.getLong("update_time", 0L);

						    // 服务器中最新的userstory数据
							Explorer exp = new Explorer();
							HashMap header = new HashMap(2);
							// The same header map, carrying the user id and device token, is
							// reused for every request in this sync.
							header.put("userid", String.valueOf(user.id));
							header.put("devicetoken", Util.getDeviceToken());
							String postVars = "";
							TextHandler handler = new TextHandler("utf8");
							String url = "http://www.oralapp.example/index.php/oral/"
									+ "story/getUserStory?"
									+ "update_time" + "="
									+ update_time;
							exp.explore(url, "post", header, postVars, handler);
							String result = handler.getText();
							JSONObject jo = new JSONObject(result);
							// jArr keeps the server's original list; step 4 compares against it
							// after the local merges.
							JSONArray jArr = jo.getJSONArray("userStoryList");
							RuntimeExceptionDao<UserStory, Integer> userStoryDao = ExtApplication.application.dbHelper.getRTUserStoryDao();
							
							// 1. 首先从服务器获取最新的userstory数据，并和最新学习过的本地userstory做对比，更新服务器比本地版本新的userstory数据
							JSONArray updateUserStoryResultJson = new JSONArray();
							for (int i = 0; i < jArr.length(); i++) {
								// 服务器端的情况
								int story_id = jArr.getJSONObject(i).getInt(
										"story_id");
								int learn_count_fromServer = jArr.getJSONObject(i).getInt("learn_count");
								String lastest_learn_fromServer = jArr.getJSONObject(i).getString("lastest_learn");
								
								// 当前用户本地的情况
								UserStory userstory_old = DataUtil.getUserStory(user.id, story_id);
								// Dates are compared as strings with compareTo, so a later server
								// date wins. On equal dates the higher learn count wins; otherwise
								// the local record is kept and nothing is queued.
								if(userstory_old.learn_count>0){
									// 本地学习过
									if(lastest_learn_fromServer.compareTo(userstory_old.learn_date)>0){
										// 最新的获取到的服务器的数据日期更新一点
										userstory_old.learn_date = lastest_learn_fromServer;
										userstory_old.learn_count = learn_count_fromServer;
										userStoryDao.update(userstory_old);
										
										// Each server entry that overwrote local data is queued so
										// that step 2 fetches its segment scores.
										updateUserStoryResultJson.put(jArr.getJSONObject(i));
									
									}else if(lastest_learn_fromServer.equals(userstory_old.learn_date)){
										// 日期相同，比较一下服务器是否比本地学的次数多
										if(learn_count_fromServer>userstory_old.learn_count){
											// 本地数据没有服务器数据新
											
											userstory_old.learn_date = lastest_learn_fromServer;
											userstory_old.learn_count = learn_count_fromServer;
											userStoryDao.update(userstory_old);
											
											updateUserStoryResultJson.put(jArr.getJSONObject(i));

										}
										
									}else{
										// 本地最新，不需要处理
									
									}	
								}else{
									// 从来没有学过这个小故事，于是全体更新
									UserStory us = userstory_old;
									us.story_id = story_id;
									us.learn_count = learn_count_fromServer;
									us.learn_date = lastest_learn_fromServer;
									Story story = DataUtil.getStory(story_id);
									us.course_id = story.course_id;
									us.first_learn_date = lastest_learn_fromServer;
									us.listened = true;
									us.progress = 100;
									us.user_id = user.id;
									us.review_date = lastest_learn_fromServer;
									us.sub_view_times  = 0;
									userStoryDao.update(us);
									
									updateUserStoryResultJson.put(jArr.getJSONObject(i));

								}
							}
							
							
							// 2. 确定updateUserStoryResultJson是否有更新数据，如果有更新数据，就
							// 根据服务器需要更新的story_id值逐条拿到对应的服务器端的得分并且更新本地数据库中的userstorypoint
							if(updateUserStoryResultJson.length()>0){
								// Sends one request per changed story, posting its story_id, and
								// stores the returned segment scores.
								for (int i = 0; i < updateUserStoryResultJson.length(); i++) {
									// 服务器端的得分数据
									handler = new TextHandler("utf8");
									String updateStoryId = updateUserStoryResultJson.getJSONObject(i).getString("story_id");
									update_time = ExtApplication.application.defaultSp.getLong("update_time", 0L);
									url = "http://www.oralapp.example/index.php/oral/"
											+ "story/getStoryPoints?"
											+ "update_time" + "="
											+ update_time;
									postVars = "story_id" + "=" + updateStoryId;
									exp.explore(url, "post", header, postVars,
											handler);
									result = handler.getText();
									JSONObject updateResultJson = new JSONObject(result);
									JSONArray updRstArr = updateResultJson
											.getJSONArray("pointList");
									
									for (int j=0;j<updRstArr.length();j++){
										JSONObject jobj = updRstArr.getJSONObject(j);
										int point = jobj.getInt("point");
										// Only scores from 1 to 100 are written; zero or
										// out-of-range scores leave the local segment unchanged.
										if(point>0&&point<=100){
											int story_id = jobj.getInt("story_id");
											int segment_id = jobj.getInt("segment_id");
											DataUtil.updateUserStoryPoint(user.id, story_id, segment_id, point, "");
										}
									}
								}
								
							}
							
							
							// 3. 原始进度数据与和默认存放进度的源头数据对比
							List<UserStory> userstorylist = DataUtil.getUserStoryLearnedAll(Constants.DEFAULT_USER_ID);
							int learn_count_tmp;
							int story_id_tmp;
							String learn_date_tmp;
							for (int i=0;i<userstorylist.size();i++){
								story_id_tmp = userstorylist.get(i).story_id;
								learn_count_tmp = userstorylist.get(i).learn_count;
								learn_date_tmp = userstorylist.get(i).learn_date;
								boolean bneedupdate = false;
								
								UserStory us = DataUtil.getUserStory(user.id, story_id_tmp);
								if(us.learn_count>0){
									if(learn_date_tmp.compareTo(us.learn_date)>0){
										// 默认用户的学习日期更新
										bneedupdate = true;
									}else if(learn_date_tmp.equals(us.learn_date)){
										// 学习日期相同，比较默认用户是否比当前用户学的次数多
										if(learn_count_tmp>us.learn_count){
											bneedupdate = true;
										}
									}else{
										// 不需要处理
									}
								}else{
									// A story the signed-in user never learned always takes the
									// default user's record.
									bneedupdate = true;
								}
								if(bneedupdate){
									us.user_id = user.id;
									us.learn_count = learn_count_tmp;
									us.learn_date = learn_date_tmp;
									us.story_id = story_id_tmp;
									us.course_id = userstorylist.get(i).course_id;
									us.sub_view_times = userstorylist.get(i).sub_view_times;
									us.progress = userstorylist.get(i).progress;
									us.review_date = userstorylist.get(i).review_date;
									us.course_id = userstorylist.get(i).course_id;
									us.first_learn_date = userstorylist.get(i).first_learn_date;
									us.listened = userstorylist.get(i).listened ;
									userStoryDao.update(us);
									
									// 需要更新这个userstory的所有userstorypoint信息到当前用户，这里直接使用现成的方法
									List<UserStoryPoint> userStoryPointList = DataUtil.getUserStoryPointList(Constants.DEFAULT_USER_ID, us.story_id);
									for(int j=0;j<userStoryPointList.size();j++){
										DataUtil.updateUserStoryPoint(us.user_id, us.story_id, userStoryPointList.get(j).segment_id, userStoryPointList.get(j).point, userStoryPointList.get(j).record_file_path);
									}
								}
							}
							
							// 4. 用户学习过的数据与服务器最新数据对比，更新服务器相对旧的部分
							// 3中操作完毕，重新查询一下合并默认用户数据后的最新的数据
							List<UserStory> userstory_merge = DataUtil.getUserStoryLearnedAll(user.id);
							ArrayList<UserStory> needUpdateToServer =  new ArrayList<UserStory>();
							for (int i=0;i<userstory_merge.size();i++){
								UserStory us = userstory_merge.get(i);
								boolean btrigged = false;
								boolean bfound = false;
								for (int j=0;j<jArr.length();j++){
									JSONObject jo2 = jArr.getJSONObject(j);
									if(us.story_id == jo2.getInt("story_id")){
										bfound = true;
										String lastest_learn_fromServer_tmp = jo2.getString("lastest_learn");
										// A story is uploaded when its local date is later, when
										// the dates match but the local count is higher, or when
										// the server list has no entry for it.
										if(us.learn_date.compareTo(lastest_learn_fromServer_tmp)>0){
											// 本地最新，要更新服务器的数据
											btrigged = true;
											break;
										}else if(us.learn_date.equals(lastest_learn_fromServer_tmp)){
											if(us.learn_count>jo2.getInt("learn_count")){
												btrigged = true;
												break;
											}else{
												
											}
										}else{
											// 不需要处理数据
										}
									}
								}
								if(!bfound){
									// 不存在服务器的数据，那么触发本地数据更新到服务器
									btrigged = true;
								}
								if(btrigged){
									needUpdateToServer.add(us);
								}
							}
							
							// needUpdateToServer set is decided, update it to the server
							if(needUpdateToServer.size()>0){
								Log.i(TAG, "updateToServer = "+needUpdateToServer.size());

								// batch update the userstory data
								jArr = new JSONArray();
								for(UserStory us:needUpdateToServer){
									JSONObject postJson = new JSONObject();
									postJson.put("story_id", us.story_id);
									postJson.put("learn_count", us.learn_count);
									postJson.put("lastest_learn", us.learn_date);
									jArr.put(postJson);
								}
								
								// 发送到服务器更新
								update_time = ExtApplication.application.defaultSp.getLong("update_time", 0L);
								handler = new TextHandler("utf8");
								// Both uploads send the JSON array as the single form field data;
								// each story's record goes first, then its non-zero segment
								// scores.
								String userstory_postvar = "data="+jArr.toString();
								exp.explore("http://www.oralapp.example/index.php/oral/"+"story/postUserStory?"+"update_time" + "="+ update_time, "post", header, userstory_postvar, handler);
								Log.i(TAG, userstory_postvar);
								
								// batch update the userstory point
								JSONArray jArr2 = new JSONArray();
								for(UserStory us:needUpdateToServer){
									List<UserStoryPoint> userStoryPointList = DataUtil.getUserStoryPointList(us.user_id, us.story_id);
									for(UserStoryPoint usp:userStoryPointList){
										// Zero scores are not uploaded, which matches step 2
										// ignoring zero scores coming from the server.
										if(usp.point>0){
											JSONObject postJson = new JSONObject();
											postJson.put("story_id", usp.story_id);
											postJson.put("segment_id", usp.segment_id);
											postJson.put("point", usp.point);
											jArr2.put(postJson);
										}
									}
								}
								
								// 发送到服务器更新
								update_time = ExtApplication.application.defaultSp.getLong("update_time", 0L);
								handler = new TextHandler("utf8");
								String userstory_point_postvar = "data="+jArr2.toString();
								exp.explore("http://www.oralapp.example/index.php/oral/"+"story/postStoryPoints?"+"update_time" + "="+ update_time, "post", header, userstory_point_postvar, handler);
								Log.i(TAG, userstory_point_postvar);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// These run after the try block, so even a failed sync releases the thread
						// handle and triggers a list refresh.
						checkThread = null;
						// send broadcast info
						sendBroadcast(new Intent(
								"com.norvevel.englishoral.v3.progress_update"));
					}
				};
				checkThread.start();
			}
		}
	}

	/**
	 * The menu dot is lit when the feedback conversation receives at least one developer reply;
	 * the persisted has_feedback flag keeps it lit on later resumes.
	 */
	private void umengFeedback() {
		FeedbackAgent agent = new FeedbackAgent(getApplicationContext());
		agent.getDefaultConversation().sync(new Conversation.SyncListener() {
			@Override
			public void onReceiveDevReply(List<DevReply> reply) {
				if (!(reply == null || reply.size() <= 0)) {
					ExtApplication.application.defaultSp.edit()
							.putBoolean("has_feedback", true).commit();
					findViewById(R.id.menu_dot).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSendUserReply(List<Reply> replies) {
			}
		});
	}

	/**
	 * Starts at 0, so the first back press is always outside the two-second window and only shows
	 * the toast.
	 */
	private long lastTryExitTimestamp;

	@Override
	public void onBackPressed() {
		tryExit();
	}

	/**
	 * Example: a press at 10000 ms stores that time and shows the toast; a press at 11500 ms
	 * finishes because 2000 + 10000 > 11500, while a press at 12500 ms would only restart the
	 * window.
	 */
	private boolean tryExit() {
		boolean ret = false;
		long now = System.currentTimeMillis();
		int exitClickTime = 2000;
		if (exitClickTime + lastTryExitTimestamp > now) {
			finish();
			ret = true;
		} else {
			lastTryExitTimestamp = now;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		}
		return ret;
	}

}
