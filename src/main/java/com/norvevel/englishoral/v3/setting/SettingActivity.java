/*
 * Main settings screen: it shows the signed-in user or a sign-in prompt, the current course and
 * push-story count, the app version, and badges for pending feedback and updates. Course and count
 * are changed through SetCourseActivity and SetPushStoryActivity, both started for a result;
 * onActivityResult takes a positive result code as the new course id or count. A new course or a
 * logout brings ScheduleActivity forward with CLEAR_TOP and closes this screen. The other rows
 * open feedback, sign-in, the share sheet, the update dialog or an external page.
 */
package com.norvevel.englishoral.v3.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.auth.SignInActivity;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;
import com.norvevel.englishoral.v3.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SettingActivity extends Activity implements View.OnClickListener
{
	private TextView tipView;
	private TextView nameView;
	private ImageView avatarView;
    
    private String mTip;
    
    /**
     * Request codes that let onActivityResult tell which child screen returned.
     */
    private final int requestSwitchCourse = 1;
    private final int requestSetPushStoryCount = 2;
    private TextView courseText;
    private TextView storyCountText;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		
		nameView = (TextView)findViewById(R.id.user_name);
		avatarView = (ImageView)findViewById(R.id.user_avatar);
		tipView = (TextView)findViewById(R.id.logout_tip);
		tipView.setVisibility(View.VISIBLE);
		
		findViewById(R.id.norvevel_word).setOnClickListener(this);
		findViewById(R.id.menu_learning_course).setOnClickListener(this);
		findViewById(R.id.menu_feedback).setOnClickListener(this);
		findViewById(R.id.menu_promote).setOnClickListener(this);
		findViewById(R.id.menu_version).setOnClickListener(this);
		findViewById(R.id.user_menu).setOnClickListener(this);
		findViewById(R.id.setting_x_tag).setOnClickListener(this);

		((TextView)findViewById(R.id.current_version)).setText(getString(R.string.setting_menu_version) + getVersion());
		
		
		courseText = (TextView)findViewById(R.id.course_text);
		User currentUser = DataUtil.getUserActivated();
		Course currentCourse = DataUtil.getCourse(currentUser.learning_course_id);
		
		// Same id 55 rule as SetCourseActivity, so both screens show one title for that course.
		if(currentCourse.course_id == 55)
			courseText.setText(getString(R.string.course_select_title4));
		else
			courseText.setText(currentCourse.title);
		storyCountText = (TextView)findViewById(R.id.story_count_text);
		storyCountText.setText(currentUser.push_story_count + "个");
		findViewById(R.id.menu_push_story).setOnClickListener(this);
		
		SharedPreferences pref = ExtApplication.application.defaultSp;
		// The has_feedback flag turns on two badges; tapping the feedback row clears it.
		if(pref.getBoolean("has_feedback", false))
		{
			findViewById(R.id.new_version_image).setVisibility(View.VISIBLE);
			findViewById(R.id.new_feedback_tip).setVisibility(View.VISIBLE);
		}
		
		// A non-null Constants.updateResponse means an update is waiting; the version row shows
		// its dialog, and choosing to ignore the update clears the field.
		if(Constants.updateResponse != null)
			findViewById(R.id.new_version_tip).setVisibility(View.VISIBLE);
		
		// The same pair of animations runs in finish, so opening and closing look alike.
		overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
		updateUserMenu();
	}
	
	/**
	 * Returns an empty string if the package lookup throws, and the version row then shows only
	 * its label.
	 */
	private String getVersion()
	{
		String version = "";
	    try
	    {
	    	PackageManager pm = getPackageManager();
	    	PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
	    	version = pinfo.versionName;
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	    return version;
	}
	
	/**
	 * Picks the logged-out or logged-in look by comparing the active user's id with
	 * Constants.DEFAULT_USER_ID, the id that logout makes active again.
	 */
	private void updateUserMenu()
	{
		User user = DataUtil.getUserActivated();
		boolean logged = !user.id.equals(Constants.DEFAULT_USER_ID);
		if(!logged)
        {
        	nameView.setText(R.string.menu_text_login);
        	avatarView.setImageResource(R.drawable.avatar_noname);
        	findViewById(R.id.user_dot).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.user_name)).setText(getString(R.string.menu_text_login) + getString(getApplicationInfo().labelRes));
        	// A null tip keeps whatever text the layout gives tipView.
        	if(Util.getTip(null) != null)
        		tipView.setText(Util.getTip(null));
        }
        else
        {
        	nameView.setText(user.nickname);
        	findViewById(R.id.user_dot).setVisibility(View.INVISIBLE);
        	// The avatar_diameter dimension is passed to RoundedBitmapDisplayer as its corner
        	// radius, and cacheOnDisc keeps the downloaded image in the loader's disc cache.
        	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
        		.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.avatar_diameter)))
        		.cacheOnDisc(true).build();
        	ImageLoader.getInstance().displayImage(user.avatar, avatarView, displayOptions);
        	Log.i("main", "user avatar " + user.avatar);
        	DataUtil.getCourse(user.learning_course_id);
        	
        	// The tip shows how many stories this user has learned, formatted into
        	// go_done_btn_text.
        	int storyCount = DataUtil.getStoryLearnedCountAll(user.id);
        	tipView.setText(String.format(getString(R.string.go_done_btn_text), storyCount));
        }
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.user_menu:
			{
				// Reads the active user again instead of relying on onCreate's copy, so the choice
				// follows the current record.
				if(DataUtil.getUserActivated().id.equals(Constants.DEFAULT_USER_ID))
					startActivity(new Intent(this, SignInActivity.class));
				else
					showLogoutDialog();
				break;
			}
			case R.id.menu_learning_course:
			{
				startActivityForResult(new Intent(this, SetCourseActivity.class), requestSwitchCourse);
				break;
			}
			case R.id.menu_push_story:
			{
				startActivityForResult(new Intent(this, SetPushStoryActivity.class), requestSetPushStoryCount);
				break;
			}
			case R.id.menu_feedback:
			{
				SharedPreferences pref = ExtApplication.application.defaultSp;
				// commit writes the cleared flag synchronously before the feedback screen opens,
				// so the badge stays off when the user returns.
				pref.edit().putBoolean("has_feedback", false).commit();
				findViewById(R.id.new_feedback_tip).setVisibility(View.INVISIBLE);
				
				startActivity(new Intent(this, FeedbackActivity.class));
				break;
			}
			case R.id.menu_promote:
			{
				showShare();
				break;
			}
			case R.id.menu_version:
			{
				if(Constants.updateResponse != null)
				{
					// The listener is registered before the dialog is shown, so the user's button
					// choice reaches it.
					UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener(){
						@Override
						public void onClick(int status)
						{
							switch(status)
							{
								// the user chose to ignore this update
								case 7:
								{
									Constants.updateResponse = null;
									break;
								}
							}
						}});
					UmengUpdateAgent.showUpdateDialog(this, Constants.updateResponse);
				}
				
				break;
			}
			case R.id.norvevel_word:
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.baidu.com/app?action=content#docid=6653894")));
				break;
			}
			case R.id.setting_x_tag:
			{
				finish();
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode)
		{
			case requestSwitchCourse:
			{
				Course newCourse = null;
				// resultCode carries the chosen course id (see SetCourseActivity); a back-out (0)
				// or RESULT_OK (-1) fails this test, newCourse stays null and nothing changes.
				if(resultCode > 0)
					newCourse = DataUtil.getCourse(resultCode);
				
				if(newCourse != null)
				{
					if(newCourse.course_id == 55)
						courseText.setText(getString(R.string.course_select_title4));
					else
						courseText.setText(newCourse.title);
					
					// After the label is updated and the broadcast sent, ScheduleActivity is
					// brought forward with CLEAR_TOP, which removes the screens above it, and this
					// screen finishes.
					sendBroadcast(new Intent("com.norvevel.englishoral.v3.progress_update"));
					
					Intent i = new Intent(this, ScheduleActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					
					finish();
				}
				break;
			}
			case requestSetPushStoryCount:
			{
				// For example, a result code of 7 shows as 7个; a back-out (0) leaves the text as
				// it was.
				if(resultCode > 0)
					storyCountText.setText(resultCode + "个");
				break;
			}
		}
	}
	
	private void showLogoutDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).
				setTitle(R.string.logout_dialog_title).
				setMessage(R.string.logout_dialog_msg).
				setNegativeButton(R.string.logout_dialog_cancel_btn, null).
				setPositiveButton(R.string.logout_dialog_ok_btn,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Logging out only makes the default user active; CLEAR_TOP then closes
						// the screens above ScheduleActivity and brings it to the front.
						DataUtil.setUserActivated(Constants.DEFAULT_USER_ID);
						
						Intent i = new Intent(SettingActivity.this, ScheduleActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						
						finish();
					}
				}).
				show();
	}
	
	/** 分享应用 */
	private void showShare()
	{
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();
		
		// 通知栏图标
		oks.setNotification(R.drawable.caidan_jiantou, getString(R.string.app_name));
		// 标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://app.oralcourse.example");
		// text是分享文本
		oks.setText("口语巴比塔，已有数十万人受益的口语课程，终于在手机上也可以学了！省心的懒人学习计划，配合专项发音训练，让你15天开口，100天抛弃字幕看美剧！ 官网→http://app.oralcourse.example");
		// 拷贝图标到存储卡中（先写临时文件，完整后才改名，半截的拷贝不会当作图标）
		File file = new File(getExternalCacheDir(), "share.png");
		// The copy happens only once; a share.png left by an earlier run is reused as is.
		if(!file.exists())
		{
			File tmp = new File(file.getPath() + ".tmp");
			try
			{
				FileOutputStream fout = new FileOutputStream(tmp);
				InputStream in = null;
				try
				{
					in = getResources().getAssets().open("share.png");
					// 0xff gives a 255-byte buffer; read returns -1 at the end of the asset, and
					// each pass writes only the len bytes actually read.
					byte[] buf = new byte[0xff];
					int len;
					while(-1 != (len = in.read(buf)))
						fout.write(buf, 0, len);
				}
				finally
				{
					if(in != null)
						in.close();
					fout.close();
				}
				// Whether the rename took effect is judged by the exists check below.
				tmp.renameTo(file);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// If the copy failed, no image path is set and the share carries only text and links.
		if(file.exists())
			oks.setImagePath(file.getPath());
		// url是分享内容的链接
		oks.setUrl("http://app.oralcourse.example");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://app.oralcourse.example");

		// 启动分享GUI
		oks.show(this);
	}
	
	@Override
	public void finish()
	{
		// Runs the exit animation on every close path, including the X tag, logout and a course
		// switch.
		super.finish();
		overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
	}
}
