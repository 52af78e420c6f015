/*
 * Plays a story one segment at a time on the shared voicePlayer, starting with an intro clip held
 * at segment index -1. Playback begins only after a background thread finishes decoding the audio.
 * Each time a segment's voice ends, the index advances until the last segment, which marks the
 * story listened and shows the replay and back buttons. Swipes move the index with wraparound. The
 * flags isPlaying, playBreaked and resumeTaskDisabled coordinate pausing across lifecycle
 * callbacks and dialogs: pauseTask records an interrupted playback, and resumeTask restarts it
 * only while no dialog or exit has disabled resuming.
 */
package com.norvevel.englishoral.v3.learn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.util.Util;

import java.io.File;
import java.io.IOException;

public class StoryListenActivity extends StoryActivity implements
		OnClickListener {
	protected TextView storyTitleView;
	protected TextView subTextView;
	protected View mListenButtonGroup;
	/**
	 * Whether playback should continue; passed to startPlay whenever the segment changes.
	 */
	protected boolean isPlaying;
	/**
	 * Set by pauseTask only when playback was active, so resumeTask restarts only audio that was
	 * actually interrupted.
	 */
	protected boolean playBreaked;
	/**
	 * True between onPause and onResume; the decode thread checks it so audio does not start while
	 * the activity is in the background.
	 */
	protected boolean isPaused;
	/**
	 * While set, resumeTask does nothing, so onResume cannot restart audio under an open dialog or
	 * during an exit.
	 */
	protected boolean resumeTaskDisabled;
	
	protected boolean subEnabled = true;
	
	protected AlertDialog subDialog;
	protected AlertDialog quitDialog;
	protected AlertDialog endDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeEnabled(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		isPlaying = false;
		// isPlaying is cleared before pauseTask runs, so pauseTask does not set playBreaked here;
		// on return the audio stays paused unless an earlier pauseTask already set it.
		pauseTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		resumeTask();
	}

	protected void pauseTask() {
		// Uses the same lock as the swipe, click and subtitle handlers, so player state and flags
		// change together.
		synchronized (voicePlayer) {
			if (isPlaying) {
				isPlaying = false;
				playBreaked = true;
			}
			if (voicePlayer.isPlaying()) {
				voicePlayer.pause();
			}
			mPlayCtrlButton.setImageResource(R.drawable.icon_resume_play_mix);
			mListenButtonGroup.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Returns false only when resuming is disabled; it returns true even when nothing was
	 * interrupted and nothing restarts.
	 */
	protected boolean resumeTask() {
		if (resumeTaskDisabled) {
			return false;
		}
		
		if (playBreaked) {
			playBreaked = false;
			isPlaying = true;
			voicePlayer.start();
			mPlayCtrlButton.setImageResource(R.drawable.icon_pause_play_mix);
			mListenButtonGroup.setVisibility(View.INVISIBLE);
		}
		
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		voicePlayer.release();
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		storyTitleView = (TextView) findViewById(R.id.story_title);
		storyTitleView.setText(mStory.title);
		storyTitleView.setVisibility(View.VISIBLE);
		mPlayCtrlButton.setImageResource(R.drawable.icon_resume_play_mix);
		mPlayCtrlButton.setVisibility(View.VISIBLE);
		mPlayCtrlButton.setOnClickListener(this);
		mListenButtonGroup = findViewById(R.id.listen_button_group);
		mListenButtonGroup.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.sub_play_record_group).setVisibility(View.INVISIBLE);
		findViewById(R.id.listen_button_back).setOnClickListener(this);
		findViewById(R.id.listen_button_relisten).setOnClickListener(this);
		findViewById(R.id.nav_left_btn).setOnClickListener(this);

		Button switchButton = (Button) findViewById(R.id.nav_right_text_btn);
		switchButton.setVisibility(View.INVISIBLE);
		switchButton.setText(R.string.switch_button_text);
		switchButton.setOnClickListener(this);

		subTextView = (TextView) findViewById(R.id.sub_text);
		AssetFileDescriptor afd = getResources().openRawResourceFd(
				R.raw.listen_intro);
		try {
			// the intro clip plays before the first segment
			mSegIndex = -1;
			// A raw resource lives inside the package file, so the player needs the descriptor's
			// offset and length. The descriptor can be closed once the data source is set, and
			// prepare then runs synchronously.
			voicePlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			voicePlayer.prepare();
		} catch (IOException e) {
			// On failure the error is only logged and the player stays unprepared.
			e.printStackTrace();
		}
	}

	@Override
	protected void onDecodeComplete() {
		// Decoding runs off the UI thread. The file is decoded only if it exists, and mBmp3Path is
		// replaced by the returned path, which switchToPlay later forwards. A failed decode leaves
		// an empty path.
		new Thread() {
			public void run() {
				try {
					File bMp3 = new File(mBmp3Path);
					if (bMp3.exists()) {
						mBmp3Path = Util.decodeAudio(mBmp3Path);
					}
				} catch (IOException e) {
					mBmp3Path = "";
					e.printStackTrace();
				}
				// The progress dialog is dismissed whether decoding succeeded or failed.
				decoderDialog.dismiss();
				decoderDialog = null;
				if (!isPaused) {
					// Starting the player and changing views happen on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPlayCtrlButton
									.setImageResource(R.drawable.icon_pause_play_mix);
							isPlaying = true;
							voicePlayer.start();
							showSwipeGuide();
						}
					});
				}
			}
		}.start();
	}

	@Override
	protected void onVoiceEnd() {
		subTextView.setVisibility(View.INVISIBLE);
		// For example, with mSegLength 5, index -1 (the intro) moves to 0, and index 4 is the last
		// segment, so it goes to processFinal.
		if (mSegIndex + 1 < mSegLength) {
			mSegIndex++;
			startPlay(isPlaying);
		} else {
			isPlaying = false;
			mPlayCtrlButton.setVisibility(View.INVISIBLE);
			processFinal();
		}
	}

	@Override
	protected void onVoiceSwitch() {
		subTextView.setVisibility(View.INVISIBLE);
		storyTitleView.setVisibility(View.INVISIBLE);
		// Shows, for example, "3/10", using the segment's own index field and the total count.
		showNotice(String.format("%s/%s", mCurSegment.index, mSegLength));
	}

	@Override
	protected void onSwipeToLeft() {
		synchronized (voicePlayer) {
			// Wraps around: a left swipe from the last segment goes to 0, and from the intro (-1)
			// it goes to 0.
			if (++mSegIndex >= mSegLength) {
				mSegIndex = 0;
			}
			mPictureSwitcher.setInAnimation(this, R.anim.push_left_in);
			mPictureSwitcher.setOutAnimation(this, R.anim.push_left_out);
			startPlay(isPlaying);
		}
	}

	@Override
	protected void onSwipeToRight() {
		synchronized (voicePlayer) {
			// A right swipe from 0, or from the intro at -1, wraps to mSegLength - 1.
			if (--mSegIndex < 0) {
				mSegIndex = mSegLength - 1;
			}
			mPictureSwitcher.setInAnimation(this, R.anim.push_right_in);
			mPictureSwitcher.setOutAnimation(this, R.anim.push_right_out);
			startPlay(isPlaying);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_right_text_btn:
			switchToPlay();
			break;
		case R.id.nav_left_btn:
			// A story not yet listened is paused with resuming disabled before finishing; a
			// listened story finishes directly, the same as tryGoBack.
			if (!mUserStory.listened) {
				resumeTaskDisabled = true;
				pauseTask();
			}
			finish();
			break;
		case R.id.play_ctrl_button:
			synchronized (voicePlayer) {
				// Toggles on the player's real state rather than on isPlaying.
				if (voicePlayer.isPlaying()) {
					voicePlayer.pause();
					mPlayCtrlButton
							.setImageResource(R.drawable.icon_resume_play_mix);
					isPlaying = false;
				} else {
					voicePlayer.start();
					mPlayCtrlButton
							.setImageResource(R.drawable.icon_pause_play_mix);
					isPlaying = true;
				}
			}
			break;
		case R.id.listen_button_relisten:
			mListenButtonGroup.setVisibility(View.INVISIBLE);
			mPlayCtrlButton.setImageResource(R.drawable.icon_pause_play_mix);
			mPlayCtrlButton.setVisibility(View.VISIBLE);
			isPlaying = true;
			// Replay restarts at segment 0, skipping the intro, with the left-push animation.
			mSegIndex = 0;
			mPictureSwitcher.setInAnimation(this, R.anim.push_left_in);
			mPictureSwitcher.setOutAnimation(this, R.anim.push_left_out);
			startPlay(isPlaying);
			break;
		case R.id.listen_button_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		tryGoBack();
	}

	private void tryGoBack() {
		if (mUserStory.listened) {
			finish();
		} else {
			resumeTaskDisabled = true;
			pauseTask();
			finish();
		}
	}

	private void switchToPlay() {
		Intent intent = new Intent(this, StoryPlayActivity.class);
		intent.putExtra("pic", mCoverPicturePath);
		intent.putExtra("mp3", mBmp3Path);
		intent.putExtra("title", mStory.title);
		// Tells StoryPlayActivity to skip its own decode, because onDecodeComplete already
		// replaced mBmp3Path with the decoded path.
		intent.putExtra("decoded", true);
		startActivity(intent);
	}

	/**
	 * The first call shows a one-time notice and stores a flag. Pressing OK calls this method
	 * again, and with the flag now set it goes to one of the later branches.
	 */
	protected void tryShowSub() {
		boolean noticed = ExtApplication.application.defaultSp.getBoolean(
				"sub_noticed", false);
		if (!noticed) {
			resumeTaskDisabled = true;
			pauseTask();
			new AlertDialog.Builder(this)
					.setTitle(R.string.sub_notice_dialog_title)
					.setMessage(R.string.sub_notice_dialog_msg)
					.setNegativeButton(R.string.sub_notice_cancel_btn_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							})
					.setCancelable(true)
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							resumeTaskDisabled = false;
							resumeTask();
						}
					})
					.setPositiveButton(R.string.sub_notice_ok_btn_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									resumeTaskDisabled = false;
									// By this point the stored flag is already true, so this
									// recursive call cannot show the notice again.
									tryShowSub();
								}
							}).show();
			// Committed right after showing, so the notice appears only while the stored
			// preference is false.
			ExtApplication.application.defaultSp.edit()
					.putBoolean("sub_noticed", true).commit();			
		} else if (mSegIndex > 0
				&& voicePlayer.getCurrentPosition() < 2000) {
			resumeTaskDisabled = true;
			pauseTask();
			new AlertDialog.Builder(this)
					.setTitle(R.string.sub_choose_dialog_title)
					.setMessage(R.string.sub_choose_dialog_msg)
					.setCancelable(true)
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							resumeTaskDisabled = false;
							resumeTask();
						}
					})
					.setPositiveButton(R.string.sub_choose_ok_btn_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									resumeTaskDisabled = false;
									showSub();
								}
							})
					.setNegativeButton(R.string.sub_choose_cancel_btn_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									resumeTaskDisabled = false;
									// Steps back one segment before showSub replays it, for
									// example from 3 to 2.
									mSegIndex--;
									showSub();
								}
							}).show();
		} else {
			showSub();
		}
	}

	/**
	 * Restarts the current segment with playing forced on, shows its subtitle, and persists an
	 * incremented view count through the DAO.
	 */
	protected void showSub() {
		synchronized (voicePlayer) {
			isPlaying = true;
			startPlay(true);
			subTextView.setText(mCurSegment.sub);
			subTextView.setVisibility(View.VISIBLE);
			mPlayCtrlButton.setImageResource(R.drawable.icon_pause_play_mix);
			mUserStory.sub_view_times++;
			ExtApplication.application.dbHelper.getRTUserStoryDao().update(mUserStory);
		}
	}

	/**
	 * The dialog is built once and then reused. Any cancel re-enables resuming and restarts
	 * interrupted playback.
	 */
	private void showSubDialog() {
		resumeTaskDisabled = true;
		pauseTask();
		if (subDialog == null) {
			subDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sub_dialog_title)
					.setMessage(R.string.sub_dialog_msg)
					.setNegativeButton(R.string.sub_dialog_ok_button_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									subDialog.cancel();
								}
							})
					.setCancelable(true)
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							resumeTaskDisabled = false;
							resumeTask();
						}
					}).create();
		}
		subDialog.show();
	}

	/**
	 * Only the first completion marks the story listened, saves it and sends the unlock and
	 * progress broadcasts; later completions only show the button group.
	 */
	protected void processFinal() {
		if (!mUserStory.listened) {
			mUserStory.listened = true;
			ExtApplication.application.dbHelper.getRTUserStoryDao().update(mUserStory);
			sendBroadcast(new Intent("com.norvevel.englishoral.v3.unlock_recite"));
			sendBroadcast(new Intent("com.norvevel.englishoral.v3.progress_update"));
		}
		mListenButtonGroup.setVisibility(View.VISIBLE);
	}

}
