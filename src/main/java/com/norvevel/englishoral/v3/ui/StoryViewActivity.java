/*
 * Plays the active user's learned stories one after another as a picture slideshow with voice.
 * initContent reads the current story's _a.txt script into VoiceSegments, with a cover segment
 * first, and shows an AudioDecoderDialog. Its onComplete supplies a map from mp3 path to playable
 * audio and starts playback. startPlay loads one segment into the shared MediaPlayer, and
 * onCompletion moves on segment by segment, then story by story, and finishes after the last.
 * Access to the player is synchronized on the player itself. A tap on the black-screen view starts
 * a WaitThread that opens BlackActivity; the blacked flag keeps onPause from pausing the audio
 * while that screen is up.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.learn.VoiceSegment;
import com.norvevel.englishoral.v3.util.Util;
import com.norvevel.englishoral.v3.widget.AudioDecoderDialog;
import com.norvevel.englishoral.v3.widget.BlackActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoryViewActivity extends Activity implements AudioDecoderDialog.AudioDecoderListener, MediaPlayer.OnCompletionListener, View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_view_activity);

		// The screen stays on while the story plays, since the user is listening rather than
		// touching it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		User user = DataUtil.getUserActivated();
		storyList = DataUtil.getLearnedStoryList(user.id);

		mStoryIndex = 0;
		mPictureSwitcher = (ImageSwitcher)findViewById(R.id.imageSwitcher);

		mPictureSwitcher.setOutAnimation(this, R.anim.alpha_fade_out);
		mPictureSwitcher.setInAnimation(this, R.anim.alpha_fade_in);
		mPictureSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView myView = new ImageView(StoryViewActivity.this);
				// FIT_XY stretches each picture to fill the whole switcher.
				myView.setScaleType(ImageView.ScaleType.FIT_XY);
				myView.setLayoutParams(new FrameLayout.LayoutParams
						(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return myView;
			}
		});

		// The listener is set before any playback, so onCompletion is what drives the move to the
		// next segment and story.
		voicePlayer.setOnCompletionListener(this);

		ctrlBtn = (TextView)findViewById(R.id.play_ctrl);
		ctrlBtn.setOnClickListener(this);

		leftBtn = (ImageButton)findViewById(R.id.switch_left);
		rightBtn = (ImageButton)findViewById(R.id.switch_right);
		leftBtn.setOnClickListener(this);
		leftBtn.setVisibility(View.INVISIBLE);
		rightBtn.setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.black_screen).setOnClickListener(this);

		storyTitle = (TextView)findViewById(R.id.title);
		indexText = (TextView)findViewById(R.id.index_text);

		// If the first story's script can't be read, the activity closes at once.
		try {
			initContent();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		// On a "story_view_stop" broadcast, blacked is cleared and playback is paused, so the
		// button shows play again.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				blacked = false;
				synchronized (voicePlayer) {
					if (voicePlayer.isPlaying())
						voicePlayer.pause();
					isPlaying = false;
					ctrlBtn.setText(R.string.story_view_play);
				}
			}
		};

		registerReceiver(receiver, new IntentFilter("story_view_stop"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver); 
		// The player is released only here; it is reused for every segment and story until then.
		voicePlayer.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private List<Story> storyList;
	/**
	 * Index into storyList of the story now shown; the left and right buttons and onCompletion
	 * change it.
	 */
	private int mStoryIndex;
	private Story mStory;
	private String mStoryDirPath;
	private TextView indexText;
	private TextView storyTitle;
	private ImageSwitcher mPictureSwitcher;
	private TextView ctrlBtn;
	private ImageButton leftBtn;
	private ImageButton rightBtn;
	private String mCoverPicturePath;

	protected AudioDecoderDialog decoderDialog;
	protected final MediaPlayer voicePlayer = new MediaPlayer();
	/**
	 * Maps each segment's mp3Path to the URI string that startPlay plays; it is replaced on every
	 * onComplete.
	 */
	protected HashMap<String, String> mAudioMap;

	/**
	 * Entry 0 is the cover segment; the script's segments follow in file order.
	 */
	private ArrayList<VoiceSegment> mVoiceList;

	protected VoiceSegment mCurSegment;
	/**
	 * mSegIndex is the position in mVoiceList of the segment being played; mSegLength is the size
	 * of that list.
	 */
	private int mSegIndex;
	private int mSegLength;

	private boolean prepared;

	/**
	 * Loads the story at mStoryIndex and shows the decoder dialog; playback starts only when
	 * onComplete is called. It throws if the script file can't be opened or read, and callers
	 * either finish or log.
	 */
	private void initContent() throws Exception {
		prepared = false;

		// Each arrow is hidden at its end of the list; with a single story both are hidden.
		if (mStoryIndex == 0)
			leftBtn.setVisibility(View.INVISIBLE);
		else
			leftBtn.setVisibility(View.VISIBLE);
		if (mStoryIndex == storyList.size() - 1)
			rightBtn.setVisibility(View.INVISIBLE);
		else
			rightBtn.setVisibility(View.VISIBLE);

		mStory = storyList.get(mStoryIndex);
		storyTitle.setText(mStory.title);
		// Story files live under <data>/Course/<course_id>/<packageFolder>, with Picture and Mp3
		// subfolders.
		mStoryDirPath = Util.getDataPath()
				+ "/Course/" + mStory.course_id
				+ "/" + mStory.packageFolder;
		String picDirPath = mStoryDirPath + "/Picture";
		mCoverPicturePath = picDirPath + "/" + mStory.packageFolder + "_cover.gif";
		String mp3DirPath = mStoryDirPath + "/Mp3";
		File file = new File(picDirPath, mStory.packageFolder+"_a.txt");

		BufferedReader reader = null;
		// The script is decoded as GB2312.
		reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), "gb2312"));

		String tempString = null;

		mVoiceList = new ArrayList<VoiceSegment>();

		// set the cover picture as first segment
		mVoiceList.add(new VoiceSegment(mCoverPicturePath, "", "", "", 0, true));

		// Script segments are numbered from 1; the cover keeps index 0, which startPlay uses to
		// play the intro instead of an mp3.
		int voiceSegIndex = 0;
		while ((tempString = reader.readLine()) != null) {
			if (tempString.contentEquals("")) {
				continue;
			}
			// A line has a picture file name, then colon-separated items. Each item loses its
			// first and last characters and is split on "||" into the mp3 name and two text
			// fields. For example, p1.png:(a.mp3||b||c) plays Mp3/a.mp3 over Picture/p1.png. Items
			// with a single field are skipped, and the last argument marks the first item of a
			// line.
			String[] lineParts = tempString.split(":");
			String picturePath = picDirPath + "/" + lineParts[0];

			for (int i = 1; i < lineParts.length; ++i) {
				String[] mp3Item = lineParts[i].substring(1, lineParts[i].length() - 1).split("\\|\\|");
				if (mp3Item.length <= 1)
					continue;
				String mp3Path = mp3DirPath + "/" + mp3Item[0];
				voiceSegIndex++;
				VoiceSegment seg = new VoiceSegment(picturePath, mp3Path, mp3Item[1], mp3Item[2], voiceSegIndex, i == 1);
				mVoiceList.add(seg);
			}
		}
		reader.close();

		mSegIndex = 0;
		mSegLength = mVoiceList.size();
		// The cover is shown right away, while the decoder dialog runs.
		mPictureSwitcher.setImageURI(Uri.parse(mVoiceList.get(0).picturePath));

		// The decoder gets every segment except the cover. Auto-dismiss is off because onComplete
		// dismisses the dialog itself.
		decoderDialog = new AudioDecoderDialog(this, mVoiceList.subList(1, mVoiceList.size()), this);
		decoderDialog.setAutoDismiss(false);
		decoderDialog.show();
	}

	@Override
	public void onComplete(HashMap<String, String> map) {
		mAudioMap = map;

		prepared = true;
		decoderDialog.dismiss();
		ctrlBtn.setText(R.string.story_view_pause);
		isPlaying = true;
		startPlay(true);
	}

	/**
	 * Stops and resets the player, then loads the segment at mSegIndex and prepares it
	 * synchronously. Segment 0 plays the raw listen_intro resource, and any other segment plays
	 * its decoded file through mAudioMap. If play is false, the segment is loaded but not started.
	 */
	protected void startPlay(boolean play) {
		synchronized (voicePlayer) {
			if (voicePlayer.isPlaying())
				voicePlayer.stop();
			voicePlayer.reset();
			String old = null;
			if (mCurSegment != null)
				old = mCurSegment.picturePath;
			mCurSegment = mVoiceList.get(mSegIndex);
			try {
				if (mCurSegment.index == 0) {
					AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.listen_intro);
					voicePlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					fd.close();
				}
				else
					voicePlayer.setDataSource(this, Uri.parse(mAudioMap.get(mCurSegment.mp3Path)));
				voicePlayer.prepare();

				// The picture fades only when the path differs from the previous segment's, so
				// segments that share a picture don't flicker.
				if (old != null && !old.contentEquals(mCurSegment.picturePath))
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mPictureSwitcher.setImageURI(Uri.parse(mCurSegment.picturePath));
						}
					});

				// The cover shows no counter; otherwise it reads k/N with N not counting the
				// cover, so five script segments run from 1/5 to 5/5.
				if (mSegIndex == 0)
					indexText.setText("");
				else
					indexText.setText("" + mSegIndex + "/" + (mSegLength - 1));
				if (play)
					voicePlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (voicePlayer) {
			if (mSegIndex + 1 < mSegLength) {
				mSegIndex++;
				startPlay(isPlaying);
			} else {
				isPlaying = false;
				ctrlBtn.setText(R.string.story_view_play);
				if (mStoryIndex < storyList.size() - 1) {
					mStoryIndex++;
					try {
						initContent();
					} catch (Exception e) {
						mStoryIndex--;
						e.printStackTrace();
					}
				} else {
					sendBroadcast(new Intent("black_screen"));
					finish();
				}
			}
		}
	}

	/**
	 * Whether playback should go on with the next segment; onCompletion passes it to startPlay.
	 */
	protected boolean isPlaying = true;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.switch_left:
			// Changing story stops the player and reloads everything for the new index; a failure
			// is only logged.
			if (mStoryIndex > 0) {
				mStoryIndex--;
				voicePlayer.stop();
				try {
					initContent();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			break;
		case R.id.switch_right:
			if (mStoryIndex < storyList.size() - 1) {
				mStoryIndex++;
				voicePlayer.stop();
				try {
					initContent();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			break;
		case R.id.play_ctrl:
			// Toggles between pause and play on the same player and keeps the label and isPlaying
			// in step.
			synchronized (voicePlayer) {
				if (voicePlayer.isPlaying()) {
					voicePlayer.pause();
					ctrlBtn.setText(R.string.story_view_play);
					isPlaying = false;
				} else {
					voicePlayer.start();
					ctrlBtn.setText(R.string.story_view_pause);
					isPlaying = true;
				}
			}
			break;
		case R.id.black_screen:
			// Only one WaitThread runs at a time; thread goes back to null when it ends or in
			// onPause.
			if(thread == null) {
				Toast toast = Toast.makeText(this, "省电模式启动\n屏幕将变黑，点击可恢复", Toast.LENGTH_SHORT);
				ViewGroup group = (ViewGroup)toast.getView();
				// Centers the toast text by finding the first TextView in the toast's view.
				for(int i=0; i<group.getChildCount(); i++) {
					View v = group.getChildAt(i);
					if(v instanceof TextView) {
						((TextView)v).setGravity(Gravity.CENTER_HORIZONTAL);
						break;
					}
				}
				toast.show();
				thread = new WaitThread();
				thread.start();
			}
			break;
		case R.id.close:
			finish();
			break;
		}
	}

	private BroadcastReceiver receiver;
	/**
	 * True from the moment WaitThread launches BlackActivity until a result or a stop broadcast
	 * arrives.
	 */
	private boolean blacked;
	private WaitThread thread;

	@Override
	public void onPause() {
		super.onPause();
		// Unless the black screen caused the pause, a pending WaitThread is cancelled and the
		// audio is paused. While blacked, the audio keeps playing behind the black screen.
		if(!blacked) {
			if(thread != null) {
				thread.run = false;
				thread = null;
			}
			MobclickAgent.onPause(this);
			synchronized (voicePlayer) {
				if (voicePlayer.isPlaying()) 
					voicePlayer.pause();
				isPlaying = false;
				ctrlBtn.setText(R.string.story_view_play);
			}
		}
	}
	
	/**
	 * Sleeps 3000 ms, then, if not cancelled, sets blacked before starting BlackActivity, so the
	 * onPause that follows leaves the audio alone.
	 */
	class WaitThread extends Thread {
		public boolean run = true;
		@Override
		public void run() {
			try {
				sleep(3000);
				if(run) {
					blacked = true;
					startActivityForResult(new Intent(StoryViewActivity.this, BlackActivity.class), 0);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		blacked = false;
	}
}
