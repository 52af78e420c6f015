/*
 * Plays one full story audio file over a cover picture, taking the picture path, audio path and a
 * decoded flag from the launching Intent. onCreate decodes the audio if needed, prepares the
 * MediaPlayer synchronously, starts it, and starts a countdown timer that ticks every 500 ms to
 * write elapsed/total time as mm:ss. The control button toggles pause and resume. Clearing
 * isCounting makes the timer cancel itself on its next tick, and lifecycle callbacks pause the
 * audio and release it on destroy.
 */
package com.norvevel.englishoral.v3.learn;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class StoryPlayActivity extends Activity implements OnClickListener,
		OnCompletionListener {

	/**
	 * Created in the constructor so it exists before onCreate, and released in onDestroy.
	 */
	private MediaPlayer player;
	/**
	 * Total length in milliseconds, read after prepare.
	 */
	private int voiceTimeLength;
	private ImageButton ctrlButton;
	private TickCountDownTimer tickCountDownTimer;
	/**
	 * Checked by onTick; clearing it stops the timer at its next tick rather than immediately.
	 */
	protected boolean isCounting;
	protected TextView mPlayTitle;
	/**
	 * Milliseconds left, recomputed on each tick and before each resume.
	 */
	protected int mProgressTimeLeft;

	public StoryPlayActivity() {
		player = new MediaPlayer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.story_play);
		((TextView) findViewById(R.id.nav_title)).setText(R.string.play_title);
		findViewById(R.id.nav_left_btn).setOnClickListener(this);

		String picturePath = getIntent().getStringExtra("pic");
		String mp3Path = getIntent().getStringExtra("mp3");
		getIntent().getStringExtra("title");
		mPlayTitle = (TextView) findViewById(R.id.play_title);
		boolean decoded = getIntent().getBooleanExtra("decoded", false);

		ImageView imageView = (ImageView) findViewById(R.id.image_view);
		imageView.setImageURI(Uri.parse(picturePath));

		// Replaced by this activity's own onCompletion once preparation succeeds.
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				ctrlButton.setImageResource(R.drawable.icon_pause_play_mix);
			}
		});

		ctrlButton = (ImageButton) findViewById(R.id.play_title_ctrl_button);
		ctrlButton.setVisibility(View.VISIBLE);
		ctrlButton.setOnClickListener(this);
		try {
			if (!decoded) {
				// Only audio that was not already decoded goes through Util.decodeAudio, and the
				// returned path is the one played.
				mp3Path = Util.decodeAudio(mp3Path);
			}
			Log.i("mp3", mp3Path);

			File audioFile = new File(mp3Path);

			FileInputStream fis = new FileInputStream(audioFile);

			// The player reads from the file descriptor, so the stream can be closed once the data
			// source is set.
			this.player.setDataSource(fis.getFD());
			fis.close();

			player.prepare();

			this.voiceTimeLength = player.getDuration();
			mProgressTimeLeft = voiceTimeLength;
			isCounting = true;
			// The timer is created only when null, so every later start call reuses this instance
			// with the length given here.
			if (tickCountDownTimer == null) {
				tickCountDownTimer = new TickCountDownTimer(mProgressTimeLeft,
						500);
			}
			ctrlButton.setImageResource(R.drawable.icon_pause_play_mix);
			tickCountDownTimer.start();

			player.setOnCompletionListener(this);
			player.start();

		} catch (IOException e) {
			// Any failure in decoding, opening or preparing closes the activity.
			finish();
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play_title_ctrl_button:
			// Pausing stops both the player and the timer; resuming recomputes the time left
			// before restarting them.
			if (player.isPlaying()) {
				player.pause();
				ctrlButton.setImageResource(R.drawable.icon_resume_play_mix);
				isCounting = false;
				tickCountDownTimer.cancel();
			} else {
				mProgressTimeLeft = voiceTimeLength - player.getCurrentPosition();
				ctrlButton.setImageResource(R.drawable.icon_pause_play_mix);
				if (tickCountDownTimer == null) {
					tickCountDownTimer = new TickCountDownTimer(
							mProgressTimeLeft, 500);
				}
				isCounting = true;
				tickCountDownTimer.start();
				player.start();
			}
			break;
		case R.id.nav_left_btn:
			isCounting = false;
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		isCounting = true;
		if (tickCountDownTimer == null) {
			tickCountDownTimer = new TickCountDownTimer(mProgressTimeLeft, 500);
		}
		tickCountDownTimer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The timer is not cancelled here; clearing isCounting makes its next tick cancel it.
		if (player.isPlaying()) {
			player.pause();
		}
		ctrlButton.setImageResource(R.drawable.icon_resume_play_mix);
		isCounting = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.stop();
		player.release();
		isCounting = false;
	}

	class TickCountDownTimer extends CountDownTimer {
		public TickCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Stops itself once counting has been switched off.
			if (!isCounting) {
				this.cancel();
				return;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// For example, at position 75300 ms with duration 190000 ms, count becomes 75
					// and the title reads "01:15/03:10".
					int count = player.getCurrentPosition();
					mProgressTimeLeft = voiceTimeLength - count;
					count /= 1000;
					mPlayTitle.setText(String.format("%02d:%02d/%02d:%02d", count / 60, count% 60,
							voiceTimeLength / 60000,
							(voiceTimeLength / 1000) % 60));
				}
			});
		}

		@Override
		public void onFinish() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On finish, elapsed time is shown as equal to the total.
					int count = voiceTimeLength / 1000;
					ctrlButton
							.setImageResource(R.drawable.icon_resume_play_mix);
					mPlayTitle.setText(String.format("%02d:%02d/%02d:%02d", count / 60, count % 60,
							voiceTimeLength / 60000,
							(voiceTimeLength / 1000) % 60));
				}
			});
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (player) {
			ctrlButton.setImageResource(R.drawable.icon_resume_play_mix);
			if (tickCountDownTimer != null) {
				tickCountDownTimer.cancel();
			}
		}
	}
}
