/*
 * Base screen that plays a story as a sequence of voice clips, each paired with a picture.
 * onCreate looks up the story and parses the story's picture index file into mVoiceList. It then
 * prepares the picture switcher and opens a decoding dialog, which hands back a map from each
 * segment's mp3 path to a playable path and then calls onDecodeComplete. Subclasses drive playback
 * by setting mSegIndex and calling startPlay, which loads that segment's audio and picture and
 * calls onVoiceSwitch. When a clip finishes, onCompletion restores the slide animations and calls
 * onVoiceEnd, and swipes reach onSwipeToLeft or onSwipeToRight only after setSwipeEnabled(true).
 */
package com.norvevel.englishoral.v3.learn;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.util.Util;
import com.norvevel.englishoral.v3.widget.AudioDecoderDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class StoryActivity extends Activity implements MediaPlayer.OnCompletionListener{
	
	private final String TAG = "storyActivity";
	/**
	 * One player is reused for every segment, and it is also the lock that startPlay and
	 * onCompletion share.
	 */
	protected final MediaPlayer voicePlayer = new MediaPlayer();
	protected Story mStory;
	protected UserStory mUserStory;
	protected TextView mNoteView;
	protected ImageButton mPlayCtrlButton;
	protected ImageSwitcher mPictureSwitcher;
	/**
	 * When false, startPlay clears the switcher's animations before changing the picture, and
	 * onCompletion puts them back afterwards.
	 */
	protected boolean mPlayAnimate;
	
	/**
	 * Index into mVoiceList that startPlay loads next; it must stay within 0 to mSegLength-1, or
	 * the list lookup throws.
	 */
	protected int mSegIndex = 0;
	protected int mSegLength;
	protected VoiceSegment mCurSegment;
	protected ArrayList<VoiceSegment> mVoiceList;
	protected String mBmp3Path;
	protected String mCoverPicturePath;
	protected User mUser;
	protected String mStoryDirPath;
	
	protected AudioDecoderDialog decoderDialog;
	protected boolean mAudioDecoded;
	/**
	 * Stays null until the decoder's onComplete runs, so startPlay needs decoding to have finished
	 * first.
	 */
	protected HashMap<String,String> mAudioMap;
	
	private boolean mSwipeEnabled;
	private GestureDetector gestureDetector;
	protected String quitDialogTitle;
	protected String quitDialogMsg;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.story_activity);
		// A missing extra gives id 0, and any id DataUtil cannot resolve closes the screen.
		int story_id=getIntent().getIntExtra("story_id", 0);
		mStory = DataUtil.getStory(story_id);
		if(mStory==null){
			Log.e("story", "invalid story id");
			finish();
			return;
		}
		mPlayAnimate = true;
		
		gestureDetector = new GestureDetector(this, new SwipeGestureListener());
		quitDialogTitle= getString(R.string.quit_dialog_title);
		quitDialogMsg=getString(R.string.quit_dialog_msg);
		// initStoryContent must run before startDecodeAudio because the dialog receives
		// mVoiceList. An IOException from reading the index file closes the screen.
		try {
			initStoryContent();
			initComponents();
			startDecodeAudio();
		}catch (IOException e) {
			e.printStackTrace();
			finish();
		}
		// Slides the screen in from the right; finish plays the reverse slide.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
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


	public void initStoryContent() throws IOException {
		mUser = DataUtil.getUserActivated();
		mUserStory = DataUtil.getUserStory(mUser.id, mStory.story_id);
		// For example, course 3 with package folder s1 gives <data path>/Course/3/s1, which has
		// Picture and Mp3 subfolders.
		mStoryDirPath = Util.getDataPath() + "/Course/" + mStory.course_id + "/" + mStory.packageFolder;
		String pictureDirPath = mStoryDirPath+"/Picture";
		mCoverPicturePath = getIntent().getStringExtra("pic");

		String mp3DirPath =mStoryDirPath+"/Mp3";
		// With package folder s1 this is .../Mp3/s1_b.mp3.
		mBmp3Path =mp3DirPath+"/"+mStory.packageFolder+"_b.mp3";

		int index=0;

		File aTxtFile = new File(pictureDirPath, mStory.packageFolder + "_a.txt");
		// The index file is decoded as GB2312 text, one picture per line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(aTxtFile),"gb2312"));
		mVoiceList = new ArrayList<VoiceSegment>();
		String line_tmp;
		String [] line_piece_tmp,seg_piece;
		VoiceSegment tmp_seg;

		// 获取入口类型
		String entrance_type = this.getIntent().getStringExtra( "entrance_type" );
		if ( null == entrance_type )
		{
			entrance_type = "default";
		}

		while((line_tmp=reader.readLine())!=null) {
			if(line_tmp.contentEquals("")) {
				continue;
			}
			// A line looks like p1.jpg:[a.mp3||Hi||Hey]:[b.mp3||...], with the picture name first
			// and one wrapped clause per later field.
			line_piece_tmp = line_tmp.split(":");
			String picturePath =pictureDirPath+"/"+line_piece_tmp[0];
			for (int i = 1; i < line_piece_tmp.length; i++) {
				// Drops the first and last character of each field, which are the wrapping marks.
				// A field shorter than two characters throws StringIndexOutOfBoundsException.
				String clauseString = line_piece_tmp[i].substring(1,line_piece_tmp[i].length()-1);
				seg_piece = clauseString.split("\\|\\|");
				String voicePath = mp3DirPath+"/"+seg_piece[0];

				// A full clause has an mp3 name and two texts. index counts only the segments that
				// are kept, so numbering runs 1, 2, 3 with no gaps, and i==1 marks the first
				// clause under each picture.
				if ( seg_piece.length > 2 )
				{
					tmp_seg = new VoiceSegment(picturePath, voicePath,seg_piece[1],seg_piece[2],++index,i==1);
					mVoiceList.add(tmp_seg);
				}
				else if ( 55 == mStory.course_id && ( ! entrance_type.equals( "recite" )) )
				{
					tmp_seg = new VoiceSegment(picturePath, voicePath,"","",++index,i==1);
					mVoiceList.add(tmp_seg);
				}
			}
		};
		reader.close();
		 // This can be 0 if the file holds no usable clauses.
		 mSegLength = mVoiceList.size();
	}


	protected void initComponents() {
		TextView title =  (TextView) findViewById(R.id.nav_title);
		title.setText(R.string.listen_story_nav_title_text);
		mNoteView = (TextView) this.findViewById(R.id.story_note);
		mPlayCtrlButton = (ImageButton) this.findViewById(R.id.play_ctrl_button);

		mPictureSwitcher = (ImageSwitcher) this.findViewById(R.id.picture_switcher);
		// Every image view the switcher creates fills it and stretches the picture to fit.
		mPictureSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView myView = new ImageView(StoryActivity.this);
				myView.setScaleType(ImageView.ScaleType.FIT_XY);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				myView.setLayoutParams(lp);
				return myView;
			}
		});
		if (mCoverPicturePath != null) {
			mPictureSwitcher.setImageURI(Uri.parse(mCoverPicturePath));
		}
		voicePlayer.setOnCompletionListener(this);
	}

	/**
	 * @description 开始语音解码
	 */
	public void startDecodeAudio()
	{
		//语音解码
		decoderDialog = new AudioDecoderDialog(StoryActivity.this, this.mVoiceList, new AudioDecoderDialog.AudioDecoderListener()
			{
				@Override
				public void onComplete( HashMap<String, String> audioFilePaths )
				{
					// The flag and the map are set before the subclass hook runs, so the hook can
					// start playback at once.
					mAudioDecoded = true;
					mAudioMap = audioFilePaths;
					StoryActivity.this.onDecodeComplete();
				}
			} );
		decoderDialog.setAutoDismiss( false );
		decoderDialog.show();
	}

	/**
	 * 语音解码结束
	 */
	protected abstract void onDecodeComplete();

	protected void showNotice(String msg) {
		mNoteView.setText(msg);
	}
	/**
	 * 
	 * @description 语音播放结束
	 */
	abstract protected void onVoiceEnd(); 
	
	/**
	 * 
	 * @param goPlay 是否播放
	 * @description 播放准备工作
	 */
	protected void startPlay(final boolean goPlay) {
		synchronized (voicePlayer) {
			if (voicePlayer.isPlaying()) {
				voicePlayer.stop();
			}
			// reset returns the player to its idle state, which setDataSource requires, whether
			// the previous clip was prepared, playing or completed.
			voicePlayer.reset();
			String lastPicPath = null;
			if (mCurSegment != null) {
				lastPicPath = mCurSegment.picturePath;
			}
			mCurSegment = mVoiceList.get(mSegIndex);
			try {
				//mp3虚拟路径->实际路径
				voicePlayer.setDataSource(this,Uri.parse(mAudioMap.get(mCurSegment.mp3Path)));
				// prepare blocks until the clip is ready, so start can follow right away.
				voicePlayer.prepare();
				// The picture change is posted to the UI thread and reads mCurSegment when it
				// runs.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!mPlayAnimate) {
							mPictureSwitcher.setInAnimation(null);
							mPictureSwitcher.setOutAnimation(null);
						}
						mPictureSwitcher.setImageURI(Uri.parse(mCurSegment.picturePath));
					}
				});
				// The subclass is told after the new segment is loaded. When goPlay is false, the
				// player is left prepared but not started.
				onVoiceSwitch();
				if (goPlay)
					voicePlayer.start();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @description 切换语音播放
	 */
	abstract protected void onVoiceSwitch();
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		synchronized (voicePlayer) {
			// Brings back the slide animations that startPlay may have removed, so the next
			// picture change slides.
			mPictureSwitcher.setInAnimation(this, R.anim.push_left_in);
			mPictureSwitcher.setOutAnimation(this, R.anim.push_left_out);
			onVoiceEnd();
		}
	}
	
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener{
		final int SWIPE_MIN_DISTANCE = 100; 
		final int SWIPE_MAX_OFF_PATH = 250;
		final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling that drifts more than 250 px vertically is ignored. Going from x=400 to
			// x=250 at velocityX -800 moves 150 px and is faster than 200, so it counts as a left
			// swipe.
			if (Math.abs(e1.getY()-e2.getY())>SWIPE_MAX_OFF_PATH) {
				return false;
			}
			if (e1.getX()-e2.getX()>SWIPE_MIN_DISTANCE&&Math.abs(velocityX)>SWIPE_THRESHOLD_VELOCITY) {
				onSwipeToLeft();
			}else if (e2.getX()-e1.getX()>SWIPE_MIN_DISTANCE&&Math.abs(velocityX)>SWIPE_THRESHOLD_VELOCITY) {
				onSwipeToRight();
				
			}
			// The fling is never reported as consumed.
			return false;
		}
	}
	
	abstract protected void onSwipeToLeft();
	abstract protected void onSwipeToRight();	
	
	protected void showSwipeGuide() {
		final View view = findViewById(R.id.swipe_guide);
		// The guide fades in over 1 s, fades out over 2 s, and is then hidden.
		final AlphaAnimation inAnim = new AlphaAnimation(0, 1);
		inAnim.setDuration(1000);
		final AlphaAnimation outAnim = new AlphaAnimation(1, 0);
		outAnim.setDuration(2000);
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Both animations share this listener and are told apart by identity.
				if (animation == inAnim) {
					view.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animation == inAnim) {
					view.startAnimation(outAnim);
				}else {
					view.setVisibility(View.INVISIBLE);
				}
			}
		};
		inAnim.setAnimationListener(listener);
		outAnim.setAnimationListener(listener);
		view.startAnimation(inAnim);
	}
	
	protected void setSwipeEnabled(boolean enable) {
		mSwipeEnabled = enable;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gestures are detected only while swiping is enabled. Every event still goes to the
		// superclass, whose result is returned.
		if (mSwipeEnabled) {
			gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void finish() {
		super.finish();
		// This also runs when onCreate gives up early, so failed launches slide out too.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
}
