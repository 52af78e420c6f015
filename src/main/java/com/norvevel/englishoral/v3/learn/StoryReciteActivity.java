/*
 * Runs a recite exercise over a story's segments: each segment's voice is played, then the learner
 * is recorded by a PocketSphinx recognizer using that segment's own n-gram search, and the
 * hypothesis is scored by counting matched words against the segment's word counts. Scores are
 * kept in mGradeList under 1-based segment numbers, written to the database with the record file
 * path, and used to gate swiping and button states. When every segment holds a positive score the
 * story is marked learned and CheckErrorsActivity is started for a result. One Timer runs
 * repeating tasks (countdown ticks, delayed stop, page state, result display) tracked in taskList,
 * so pausing cancels the timer and resuming rebuilds fresh copies. initRecognizer runs on a worker
 * thread from onDecodeComplete and must finish before recording or record playback touches
 * mRecognizer.
 */
package com.norvevel.englishoral.v3.learn;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.db.entity.UserStoryPoint;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;
import com.norvevel.englishoral.v3.util.Util;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dormeTix.ProgressWheel;

public class StoryReciteActivity extends StoryActivity implements View.OnClickListener,
    RecognitionListener {

  private final String TAG = "recite";
  /**
   * Prefix of the search names; each segment's search is registered as this plus its 0-based index
   * in initRecognizer and selected by the same name in startRecord and resumeTask.
   */
  private final String SEARCH_NAME = "custom";

  /**
   * Replaced in resumeTask, because a cancelled Timer throws on any further schedule call.
   */
  private Timer timer = new Timer();
  /**
   * Guards timer and taskList; ProgressTickTask also holds it for each tick so a tick never
   * overlaps a pause or resume.
   */
  private final Object timerLock = new Object();
  /**
   * Each live scheduled task mapped to its delay and period, so resumeTask can reschedule a new
   * instance with the same timing; stopTask removes entries.
   */
  protected Map<TimerTask, TaskHolder> taskList = new HashMap<TimerTask, TaskHolder>(5);

  protected TextView storyTitleView;
  protected TextView mSeeText;
  protected Button mNavRightTextButton;
  protected ImageButton mSprSub, mSprStart, mSprListenRecord;
  /**
   * Keyed by 1-based segment number; each value holds "point" as a decimal string and, after
   * scoring, "pic".
   */
  protected SparseArray<Map<String, String>> mGradeList;
  protected ProgressBar mPointBar;
  protected ProgressWheel mSprPlayProgressBar;
  protected SpeechRecognizer mRecognizer;
  /**
   * Holds the ".a" dictionary files merged in initRecognizer and the per-segment ".b" language
   * models.
   */
  protected File mStoryLmDir;

  protected int mStorySegmentCount;
  protected int nextStoryId = 0;

  /**
   * Result codes expected back from CheckErrorsActivity and dispatched in onActivityResult.
   */
  public static final int check_error_retry = 1;
  public static final int check_error_seek = 2;
  public static final int check_error_return = 3;
  public static final int check_error_next = 4;

  /**
   * Static, so shared by all instances; mPointSegIndex records which segment mCurrentPoint was
   * read for, and -1 forces a fresh read.
   */
  private static int mPointSegIndex = -1, mCurrentPoint = 0;
  protected boolean mSprListenRecordEnableState;

  /**
   * True while a recording countdown runs; ProgressTickTask cancels itself once it sees false.
   */
  protected boolean isCounting;
  protected boolean isFinish;
  /**
   * Set by pauseTask and cleared by resumeTask; while set, onVoiceEnd defers recording.
   */
  protected boolean isPaused;
  protected boolean isPlaying;
  protected boolean isTrain;
  protected boolean partialResultIsEmpty;
  /**
   * Milliseconds left in the recording window, reduced by 50 on each tick; the 20000 default is
   * overwritten by startRecord.
   */
  protected int mProgressTimeLeft;
  protected int mProgressMaxTime = 20000;
  protected StopRecordTask stopRecordTask;
  /**
   * Marks a voice end that arrived while paused, so resumeTask can replay onVoiceEnd.
   */
  private boolean voicePlayerCallbackDelayed;

  private long systemTimeOnRecordStarted;
  private long systemTimeOnSpeechEnd;
  private String mRecordFilePath;

  private boolean mInSeeking;
  private int voiceTimeLength;
  private PlayingAnimTask playingAnimTask;
  private int dotNum;
  /**
   * Set by tryGoBack so an onResume during finishing does not restart playback or recording.
   */
  private boolean resumeTaskDisabled;

  protected final String[] tips = new String[] { "仔细听，尽量模仿发音和语调", "认真听，读出句子并培养语感",
      "耐心听，用标准美音读出句子", "根据提示读出对应单词" };

  /**
   * Wait in milliseconds between end of speech and stopping the recognizer.
   */
  protected final int stopRecordDelay = 1000;
  /**
   * If less than this many milliseconds are left, end of speech stops the recognizer at once
   * instead of waiting.
   */
  protected final int directStopLeftTime = 2000;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    showSwipeGuide();
  }

  /**
   * Besides wiring views, preloads scores saved for this user and story so scored segments allow
   * swiping and show their point bar.
   */
  @Override
  protected void initComponents() {
    super.initComponents();

    mGradeList = new SparseArray<Map<String, String>>();

    mStoryLmDir = new File(mStoryDirPath, "lm");

    TextView navTitleView = (TextView) this.findViewById(R.id.nav_title);
    navTitleView.setText(R.string.recite_story_nav_title_text);

    DataUtil.getCourse(mStory.course_id);
    this.storyTitleView = (TextView) this.findViewById(R.id.story_title);
    this.storyTitleView.setVisibility(View.INVISIBLE);

    View navLeftButton = this.findViewById(R.id.nav_left_btn);
    navLeftButton.setOnClickListener(this);

    mNavRightTextButton = (Button) this.findViewById(R.id.nav_right_text_btn);
    mNavRightTextButton.setOnClickListener(this);
    mNavRightTextButton.setText(R.string.speak_next);
    enableNavRightTextButton(false);

    mPointBar = (ProgressBar) this.findViewById(R.id.point_bar);
    mPointBar.setVisibility(View.INVISIBLE);

    mSeeText = (TextView) this.findViewById(R.id.sub_text);
    mSeeText.setVisibility(View.INVISIBLE);
    mSprSub = (ImageButton) this.findViewById(R.id.spr_sub);
    mSprStart = (ImageButton) this.findViewById(R.id.spr_start);
    mSprListenRecord = (ImageButton) this.findViewById(R.id.spr_listen_record);

    mSprSub.setOnClickListener(this);
    mSprStart.setOnClickListener(this);
    mSprListenRecord.setOnClickListener(this);

    mSprPlayProgressBar = (ProgressWheel) this.findViewById(R.id.spr_play_progressBar);
    mSprPlayProgressBar.setVisibility(View.INVISIBLE);

    View playRecordGroup = this.findViewById(R.id.sub_play_record_group);
    playRecordGroup.setVisibility(View.VISIBLE);

    // load grade if history exists.
    List<UserStoryPoint> allSegPoint = DataUtil.getUserStoryPointList(mUser.id, mStory.story_id);
    if (allSegPoint != null) {
      for (UserStoryPoint usp : allSegPoint) {
        // the entrance keeps -1 for an unscored segment: it isn't a grade
        if (usp.point <= 0)
          continue;
        Map<String, String> grade = new HashMap<String, String>(2);
        grade.put("point", usp.point.toString());
        mGradeList.put(usp.segment_id, grade);
      }
    }

    mPointSegIndex = -1;
    // While true, going back opens the story entrance instead of just finishing; a retry from
    // CheckErrorsActivity clears it.
    mInSeeking = true;
    // Stays -1 when the extra is absent, and onDecodeComplete calls passCover only for an index of
    // 0 or more.
    mSegIndex = getIntent().getIntExtra("segIndex", -1);

    this.setSwipeEnabled(true);
  }

  /**
   * Ties enabled state to visibility so a disabled "next" button is never shown.
   */
  private void enableNavRightTextButton(boolean flag) {
    mNavRightTextButton.setEnabled(flag);
    if (flag) {
      mNavRightTextButton.setVisibility(View.VISIBLE);
    } else {
      mNavRightTextButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onDecodeComplete() {
    new Thread() {
      @Override
      public void run() {
        try {
          initRecognizer();
          decoderDialog.dismiss();
          decoderDialog = null;
          showRecordNotice();
        } catch (IOException e) {
          e.printStackTrace();
          decoderDialog.dismiss();
          finish();
        }
      }

    }.start();

    if (mSegIndex >= 0) {
      passCover();
    }
  }

  @Override
  protected void onVoiceEnd() {
    isPlaying = false;
    if (isPaused) {
      voicePlayerCallbackDelayed = true;
    } else {
      // show tips
      setSwipeEnabled(false);
      changeSPRButtonState(3);
      startRecord();
    }
  }

  @Override
  protected void onVoiceSwitch() {
    this.storyTitleView.setVisibility(View.INVISIBLE);
    voiceTimeLength = voicePlayer.getDuration();

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isPlaying && mPlayAnimate) {
          startPlayAnim();
        }
        showNotice((mSegIndex + 1) + "/" + mSegLength);
      }
    });
  }

  /**
   * Button sets by step: 1 idle with no score, 2 voice playing, 3 about to record (also shows the
   * speak toast), 4 scored with replay enabled; any other value changes nothing.
   */
  private void changeSPRButtonState(int stepState) {
    switch (stepState) {
    case 1:
      mSprSub.setImageResource(R.drawable.spr_sub);
      mSprSub.setEnabled(true);
      mSprStart.setImageResource(R.drawable.spr_start);
      mSprStart.setEnabled(true);
      mSprListenRecord.setImageResource(R.drawable.spr_listen_record_gray);
      mSprListenRecord.setEnabled(false);

      break;
    case 2:
      mSprSub.setImageResource(R.drawable.spr_sub_gray);
      mSprSub.setEnabled(false);
      mSprStart.setImageResource(R.drawable.spr_start_playing);
      mSprStart.setEnabled(false);
      mSprListenRecord.setImageResource(R.drawable.spr_listen_record_gray);
      mSprListenRecord.setEnabled(false);

      break;
    case 3:
      // before recording
      Toast toast = Toast.makeText(getApplicationContext(), R.string.notice_speak_please,
          Toast.LENGTH_LONG);
      toast.setGravity(Gravity.BOTTOM, 0, (int) getResources().getDimension(
          R.dimen.story_start_button_toast_y_offset));
      toast.show();

      mSprSub.setImageResource(R.drawable.spr_sub_gray);
      mSprSub.setEnabled(false);
      mSprStart.setImageResource(R.drawable.spr_start_recording);
      mSprStart.setEnabled(false);
      mSprListenRecord.setImageResource(R.drawable.spr_listen_record_gray);
      mSprListenRecord.setEnabled(false);

      break;
    case 4:
      // after recording finish
      mSprSub.setImageResource(R.drawable.spr_sub);
      mSprSub.setEnabled(true);
      mSprStart.setImageResource(R.drawable.spr_start_try_1more);
      mSprStart.setEnabled(true);
      mSprListenRecord.setImageResource(R.drawable.spr_listen_record);
      mSprListenRecord.setEnabled(true);

      break;
    default:

      break;
    }
  }

  /**
   * Builds <data path>/<user id, or the default id with no active account>/Records/<story
   * id>/<segment index>.pcm, creating each directory level first; e.g. user 7, story 12, index 0
   * gives ".../7/Records/12/0.pcm". The file name uses the 0-based index while stored scores use
   * index plus one.
   */
  private void prepareRecordFile() {
    User account = DataUtil.getUserActivated();
    mRecordFilePath = "";
    if (account == null || account.id == Constants.DEFAULT_USER_ID) {
      mRecordFilePath = Util.getDataPath() + "/" + Constants.DEFAULT_USER_ID;
    } else {
      mRecordFilePath = Util.getDataPath() + "/" + account.id;
    }
    Util.createDirIfNotExists(mRecordFilePath);
    mRecordFilePath += "/Records";
    Util.createDirIfNotExists(mRecordFilePath);
    mRecordFilePath += "/" + mStory.story_id;
    Util.createDirIfNotExists(mRecordFilePath);
    mRecordFilePath += "/" + mSegIndex + ".pcm";

    mRecognizer.setRecordFilePath(mRecordFilePath);
  }

  private void showCurSegPointBar() {
    // Reads the stored score only when the segment changed; otherwise the cached value is used,
    // which onResult also refreshes.
    if (mPointSegIndex != mSegIndex) {
      mPointSegIndex = mSegIndex;
      mCurrentPoint = getCurSegPoint(mSegIndex + 1);
    }

    if (mCurrentPoint <= 0) {
      mPointBar.setVisibility(View.INVISIBLE);
      enableNavRightTextButton(false);
    } else {
      mPointBar.setVisibility(View.VISIBLE);
      mPointBar.setProgress(mCurrentPoint);
      enableNavRightTextButton(true);
    }
  }

  /**
   * The window is 1.2 times the voice length: a 5000 ms voice gives 6000 ms, about 120 ticks of 50
   * ms. The runnable runs when listening starts, so the start time and first tick line up with
   * real recording.
   */
  private void startRecord() {
    prepareRecordFile();

    Log.i(TAG, "start Record:" + SEARCH_NAME + mSegIndex);
    // Truncating cast; with voiceTimeLength at 0 the window is 0 and the first tick ends
    // recording.
    mProgressMaxTime = (int) (voiceTimeLength * 1.2);
    mProgressTimeLeft = mProgressMaxTime;
    mSprPlayProgressBar.resetCount();
    mSprPlayProgressBar.setVisibility(View.VISIBLE);
    mPointBar.setVisibility(View.INVISIBLE);

    isCounting = true;
    systemTimeOnSpeechEnd = 0;
    partialResultIsEmpty = true;
    mRecognizer.startListening(SEARCH_NAME + mSegIndex, new Runnable() {
      @Override
      public void run() {

        systemTimeOnRecordStarted = System.currentTimeMillis();
        Log.i(TAG, "on start time:" + systemTimeOnRecordStarted);

        ProgressTickTask task = new ProgressTickTask();

        scheduleTask(task, 50, 50);
      }
    });
  }

  @Override
  public void onBackPressed() {
    tryGoBack();
  }

  /**
   * Enabling also points the recognizer at the record path saved for this segment, replacing the
   * current one only when the stored path is longer than three characters after trimming.
   */
  private void enableRecordPlay(boolean flag) {
    mSprListenRecord.setEnabled(flag);
    // Use the saved record file of this segment if there is one.
    if (flag) {
      UserStoryPoint usp = DataUtil.getUserStoryPoint(mUser.id, mStory.story_id, mSegIndex + 1);
      if (usp != null && usp.record_file_path.trim().length() > 3) {
        mRecordFilePath = usp.record_file_path;
        mRecognizer.setRecordFilePath(mRecordFilePath);
      }
    }
  }

  /**
   * Chooses idle or scored buttons from the stored score, refreshes the point bar, then starts the
   * segment with isPlaying false.
   */
  private void passCover() {
    int point = getCurSegPoint(mSegIndex + 1);
    if (point <= 0) {
      enableRecordPlay(false);
      changeSPRButtonState(1);
    } else {
      changeSPRButtonState(4);
    }

    showCurSegPointBar();

    isPlaying = false;
    startPlay(isPlaying);
  }

  @Override
  public void onClick(final View view) {

    // Captured before any change so turning the subtitle off restores the replay button to its
    // earlier state.
    mSprListenRecordEnableState = mSprListenRecord.isEnabled();

    switch (view.getId()) {
    case R.id.spr_sub:
      isPlaying = true;
      showCurSegPointBar();

      if (mSeeText.getVisibility() == View.VISIBLE) {

        // Sub on-state -> Sub off-state.
        mSprStart.setEnabled(true);
        mSprListenRecord.setEnabled(mSprListenRecordEnableState);

        mSeeText.setVisibility(View.INVISIBLE);
        // No score yet keeps the plain start icon; a score restores the retry icon, replay button
        // and "next".
        if (mCurrentPoint <= 0) {
          mSprStart.setImageResource(R.drawable.spr_start);

        } else {
          mSprStart.setImageResource(R.drawable.spr_start_try_1more);
          mSprListenRecord.setImageResource(R.drawable.spr_listen_record);
          mSprListenRecord.setEnabled(true);

          enableNavRightTextButton(true);
        }

        this.setSwipeEnabled(true);
      } else {

        // Sub off-state -> Sub on-state.
        mSeeText.setVisibility(View.VISIBLE);
        mSeeText.setText(mCurSegment.sub);

        mSprStart.setEnabled(false);
        mSprListenRecord.setEnabled(false);
        enableNavRightTextButton(false);

        Toast toast = Toast.makeText(getApplicationContext(), R.string.recite_spr_sub,
            Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, (int) getResources().getDimension(
            R.dimen.story_sub_button_toast_y_offset));
        toast.show();

        this.setSwipeEnabled(false);

        // Gray icons match the disabled buttons while the subtitle is shown.
        if (mCurrentPoint <= 0) {
          mSprStart.setImageResource(R.drawable.spr_start_gray);

        } else {
          mSprStart.setImageResource(R.drawable.spr_start_try_1more_gray);
          mSprListenRecord.setImageResource(R.drawable.spr_listen_record_gray);
        }
      }
      break;
    case R.id.spr_start:
      // isPlaying true makes resumeTask restart the voice after a pause, and mPlayAnimate false
      // skips the playing animation.
      changeSPRButtonState(2);
      mPointBar.setVisibility(View.INVISIBLE);
      isPlaying = true;
      mPlayAnimate = false;
      startPlay(isPlaying);
      break;

    case R.id.spr_listen_record:
      // Play the recorded file.
      enableRecordPlay(true);
      mRecognizer.playCurrentRecordedFile();
      break;

    case R.id.nav_left_btn:
      tryGoBack();
      break;

    case R.id.nav_right_text_btn:
      onSwipeToLeft();
      break;

    default:
      break;
    }
  }

  @Override
  public void onBeginningOfSpeech() {
    if (stopRecordTask != null) {
      stopTask(stopRecordTask);
      stopRecordTask = null;
    }
  }

  @Override
  public void onEndOfSpeech() {
    if (!partialResultIsEmpty) {
      systemTimeOnSpeechEnd = System.currentTimeMillis();
      if (mProgressTimeLeft > directStopLeftTime) {
        stopRecordTask = new StopRecordTask();
        scheduleTask(stopRecordTask, stopRecordDelay, 20000);
      } else {
        mRecognizer.stop();
      }
    }
  }

  @Override
  public void onPartialResult(Hypothesis hypothesis, int volume) {
    if (hypothesis != null) {
      String text = hypothesis.getHypstr();
      Log.i(TAG, "on partial: " + text + ", volume-" + volume);

      if (!text.equals("")) {
        partialResultIsEmpty = false;
      }
    } else {
      Log.i(TAG, "on partial: volume-" + volume);
    }
  }

  @Override
  public void onResult(Hypothesis hypothesis, int volume) {
    // Assure of ending record item when recognize immediately.
    if (systemTimeOnSpeechEnd == 0) {
      systemTimeOnSpeechEnd = System.currentTimeMillis();
    }

    // Only logged; it does not change the score.
    long timeSpend = systemTimeOnSpeechEnd - systemTimeOnRecordStarted;
    String text = "";
    if (hypothesis != null) {
      text = hypothesis.getHypstr();
      Log.i(TAG, "on result: " + text + ", volume-" + volume);
    } else {
      Log.i(TAG, "on result: empty str");
    }
    // Lets ProgressTickTask stop itself on its next tick.
    stopCountDown();

    // Get final result here, and save it locally.
    Map<String, String> grade = new HashMap<String, String>(2);
    HashMap<String, Integer> hypWordMap = new HashMap<String, Integer>();
    grade.put("pic", mCurSegment.picturePath);
    int wordPoint = 0;
    if (!text.contentEquals("")) {
      String[] hypWordList = text.split(" ");
      for (String hypWord : hypWordList) {
        if (!hypWord.contentEquals("")) {
          Integer count = hypWordMap.get(hypWord);
          if (count == null) {
            count = 1;
          } else {
            count++;
          }
          hypWordMap.put(hypWord, count);
        }
      }
      int hitCount = 0;
      for (String hypWord : hypWordMap.keySet()) {
        int curWordCount = hypWordMap.get(hypWord);
        int maxWordCount = mCurSegment.wordMap.get(hypWord);
        if (curWordCount > maxWordCount) {
          curWordCount = maxWordCount;
        }
        hitCount += curWordCount;
      }

      Log.i(TAG, "on result: hit_" + hitCount + ", total_" + mCurSegment.wordCount + ", origin_"
          + voiceTimeLength + ", spend_" + timeSpend);

      wordPoint = (int) ((hitCount * 100.0f / mCurSegment.wordCount));

    }
    int finalPoint = wordPoint;
    grade.put("point", String.valueOf(finalPoint));
    Log.i(TAG, String.format("on final: wordPoint=%d, finalPoint=%d", wordPoint, finalPoint));

    // Overwrites any earlier score for this segment, keyed by segIndex plus one like the database
    // row.
    mGradeList.put(mSegIndex + 1, grade);
    mPointBar.setProgress(finalPoint);
    mCurrentPoint = finalPoint;
    mPointBar.setVisibility(View.VISIBLE);

    DataUtil.updateUserStoryPoint(mUser.id, mStory.story_id, mSegIndex + 1, finalPoint,
        mRecordFilePath);

    // Update user story progress.
    int percent = (int) ((mGradeList.size() + 1) * 100.0f / (mSegLength + 1));
    if (percent > mUserStory.progress) {
      if (percent > 100) {
        percent = 100;
      }
      mUserStory.progress = percent;
      ExtApplication.application.dbHelper.getRTUserStoryDao().update(mUserStory);
    }
    sendBroadcast(new Intent("com.norvevel.englishoral.v3.progress_update"));

    // Play tips voice.
    playTipVoice(false);
    // Shows the point bar 400 ms later; the task cancels itself on first run.
    TimerTask t = new ShowResultAfterRecordTask();

    scheduleTask(t, 400, 10000);

    // A zero score returns to the idle buttons, hides "next" and asks the learner to speak again.
    if (finalPoint > 0) {
      changeSPRButtonState(4);
      enableNavRightTextButton(true);
    } else {
      changeSPRButtonState(1);
      enableNavRightTextButton(false);

      Toast toast = Toast.makeText(getApplicationContext(), R.string.recite_please_resay,
          Toast.LENGTH_LONG);
      toast.setGravity(Gravity.BOTTOM, 0, (int) getResources().getDimension(
          R.dimen.story_start_button_toast_y_offset));
      toast.show();
    }

    // The story counts as complete only when every segment 1..mSegLength holds a positive score.
    boolean needUpdate = true;
    for (int i = 0; i < mSegLength; i++) {
      Map<String, String> chkGrade = mGradeList.get(i + 1);
      if (chkGrade == null) {
        needUpdate = false;
        break;
      } else {
        if (Integer.parseInt(chkGrade.get("point")) <= 0) {
          needUpdate = false;
          break;
        }
      }
    }

    if (needUpdate) {
      processFinal();
      // Grades go out keyed by 0-based index, each with its picture path refreshed from
      // mVoiceList.
      HashMap<Integer, Map<String, String>> grades = new HashMap<Integer, Map<String, String>>();
      for (int i = 0; i < mSegLength; i++) {
        mGradeList.get(i + 1).put("pic", mVoiceList.get(i).picturePath);
        grades.put(i, mGradeList.get(i + 1));
      }
      Intent intent = new Intent(this, CheckErrorsActivity.class);
      intent.putExtra("length", mSegLength);
      intent.putExtra("next", nextStoryId);
      intent.putExtra("is_train", isTrain);
      intent.putExtra("is_finish", isFinish);
      intent.putExtra("in_schedule", !isTrain);
      intent.putExtra("gradeList", grades);
      startActivityForResult(intent, 0);
    }
  }

  /**
   * Runs once on the timer thread; view changes are posted to the UI thread.
   */
  class ShowResultAfterRecordTask extends TimerTask {
    @Override
    public void run() {
      isPlaying = false;

      stopTask(this);

      setSwipeEnabled(true);

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mPointBar.setVisibility(View.VISIBLE);

        }
      });
    }
  }

  class PlayingAnimTask extends TimerTask {
    /**
     * Stops and forgets itself once playback ends; otherwise builds a label with 0 to 3 dots, with
     * dotNum cycling 0,1,2,3.
     */
    public void run() {
      if (!isPlaying) {
        stopTask(this);
        playingAnimTask = null;
      } else {
        String dotStr = "";
        switch (dotNum) {
        case 1:
          dotStr = ".  ";
          break;
        case 2:
          dotStr = ".. ";
          break;
        case 3:
          dotStr = "...";
          break;
        default:
          dotStr = "   ";
        }
        final String showStr = "播放中" + dotStr;
        dotNum = (dotNum + 1) % 4;

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
          }
        });
      }
    }
  }

  /**
   * Runs once, 200 ms after a swipe, and picks the button state from the point bar progress the
   * swipe just set.
   */
  class ChangePageStateTask extends TimerTask {
    @Override
    public void run() {
      stopTask(this);

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mPointBar.getProgress() > 0) {
            enableRecordPlay(true);
            changeSPRButtonState(4);
            mPointBar.setVisibility(View.VISIBLE);
            enableNavRightTextButton(true);
          } else {
            enableRecordPlay(false);
            changeSPRButtonState(1);
            mPointBar.setVisibility(View.INVISIBLE);
            enableNavRightTextButton(false);
          }
        }
      });
    }
  }

  class StopRecordTask extends TimerTask {
    /**
     * Cancels itself first so the timer runs it once, then ends listening, which leads to
     * onResult.
     */
    @Override
    public void run() {
      stopTask(this);
      mRecognizer.stop();
    }
  }

  /**
   * The task enters taskList before scheduling, so if the timer was cancelled by pauseTask the
   * IllegalStateException is logged and resumeTask still reschedules the task.
   */
  protected void scheduleTask(TimerTask task, long delay, long period) {
    synchronized (timerLock) {
      taskList.put(task, new TaskHolder(task, delay, period));
      try {
        timer.schedule(task, delay, period);
      } catch (IllegalStateException e) {
        Log.e("lesson_learn", "schedule task error", e);
      }
    }
  }

  protected void stopTask(TimerTask task) {
    synchronized (timerLock) {
      task.cancel();
      taskList.remove(task);
    }
  }

  /**
   * Cancels the whole timer but keeps taskList, except the pending stop, so resume can recreate
   * the tasks. The recognizer is cancelled rather than stopped, so a recording in progress yields
   * no result and restarts on resume.
   */
  protected void pauseTask() {
    synchronized (timerLock) {
      if (stopRecordTask != null) {
        stopTask(stopRecordTask);
        stopRecordTask = null;
      }

      timer.cancel();
      isPaused = true;
      if (isPlaying && voicePlayer.isPlaying()) {
        voicePlayer.pause();
      }

      if (mRecognizer != null) {
        mRecognizer.cancel();
      }
    }
  }

  /**
   * Returns false without effect after tryGoBack. Each tracked task is rebuilt by calling its
   * class's first declared constructor with this activity as the outer instance, which for these
   * inner classes is the implicit no-argument constructor. Then, in order: a playing voice
   * resumes, else a deferred voice end is replayed, else a paused recording restarts with a full
   * window.
   */
  protected boolean resumeTask() {
    if (resumeTaskDisabled) {
      return false;
    }
    synchronized (timerLock) {
      isPaused = false;

      timer.cancel();
      timer = new Timer();
      Map<TimerTask, TaskHolder> taskListCopy = new HashMap<TimerTask, TaskHolder>();
      // For Timer and TimerTask can only be used once and cancelled
      // tasks are purged once cancelled by default,
      // a new timer and copy tasks should be scheduled.
      for (TimerTask task : taskList.keySet()) {
        try {
          TimerTask t = (TimerTask) task.getClass().getDeclaredConstructors()[0]
              .newInstance(this);
          TaskHolder holder = taskList.get(task);
          TaskHolder newHolder = new TaskHolder(t, holder.delay, holder.period);
          taskListCopy.put(t, newHolder);

          timer.schedule(t, newHolder.delay, newHolder.period);
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
      taskList = taskListCopy;

      if (isPlaying) {
        if (mPlayAnimate) {
          startPlayAnim();
        }

        voicePlayer.start();
      } else if (voicePlayerCallbackDelayed) {
        // Voice ends after pause music but before stop record.
        voicePlayerCallbackDelayed = false;
        onVoiceEnd();
      } else if (isCounting) {
        // for restart record after pause.
        mProgressTimeLeft = mProgressMaxTime;
        // startListening here takes no start callback, so the start time is set directly and no
        // new ProgressTickTask is created; any tick task in taskList was rebuilt above.
        systemTimeOnRecordStarted = System.currentTimeMillis();
        partialResultIsEmpty = true;
        mRecognizer.startListening(SEARCH_NAME + mSegIndex);
      }
    }

    return true;
  }

  @Override
  public void onPause() {
    super.onPause();

    pauseTask();
  }

  @Override
  public void onResume() {
    super.onResume();

    resumeTask();
  }

  protected void stopCountDown() {
    isCounting = false;
  }

  /**
   * Called from the tick task on the timer thread when the window runs out.
   */
  protected void onCountdownFinish() {
    mRecognizer.stop();
    setSwipeEnabled(true);
  }

  /**
   * Ticks every 50 ms. The wheel angle is elapsed over total times 360: 6000 max and 4500 left
   * gives 1500*360/6000 = 90.
   */
  class ProgressTickTask extends TimerTask {

    public ProgressTickTask() {
    }

    @Override
    public void run() {
      synchronized (timerLock) {
        if (!isCounting) {
          stopTask(this);
        } else {
          mProgressTimeLeft -= 50;
          if (mProgressTimeLeft <= 0) {
            stopTask(this);
            isCounting = false;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mSprPlayProgressBar.setVisibility(View.INVISIBLE);
              }
            });
            onCountdownFinish();
          } else {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                int count = (mProgressMaxTime - mProgressTimeLeft) * 360 / mProgressMaxTime;
                mSprPlayProgressBar.setProgress(count);
              }
            });
          }
        }
      }
    }
  }

  /**
   * Keeps delay and period so resumeTask can reschedule a replacement with the same timing.
   */
  class TaskHolder {
    TimerTask task;
    long delay;
    long period;

    TaskHolder(TimerTask task, long delay, long period) {
      this.task = task;
      this.delay = delay;
      this.period = period;
    }
  }

  /**
   * In seeking mode opens the story entrance over cleared activities; otherwise blocks resume,
   * pauses everything and finishes.
   */
  private void tryGoBack() {
    if (mInSeeking) {
      Intent intent = new Intent(this, StoryEntranceActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("story_id", mStory.story_id);
      startActivity(intent);
      finish();

    } else {
      resumeTaskDisabled = true;
      pauseTask();
      finish();
    }

  }

  protected File sphinxFileDir;

  /**
   * Initializes the recognizer. This operation is usually slow - you must
   * do it asynchronously.
   *
   * @throws IOException
   *           if the recognizer fails to initialize recognizer assets
   *           (acoustic model, dictionary, language model).
   */
  protected void initRecognizer() throws IOException {

    // Copies the recognizer's bundled assets to storage and returns the directory the models are
    // loaded from.
    sphinxFileDir = Assets.syncAssets(this);

    // Merge the story's dictionary files into one cache file.
    File generateDicPath = new File(getCacheDir(), "dic.cache");
    // The first line seen for each word wins and insertion order is kept; the word is the text
    // before the first tab.
    LinkedHashMap<String, String> dicMap = new LinkedHashMap<String, String>(20);
    File[] dicFileList = mStoryLmDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(".a");
      }
    });
    for (File dicFile : dicFileList) {
      BufferedReader reader = new BufferedReader(new FileReader(dicFile));
      String line;
      while ((line = reader.readLine()) != null) {
        if (!line.contentEquals("")) {
          String word = line.split("\t")[0];
          if (dicMap.get(word) == null) {
            dicMap.put(word, line);
          }
        }
      }
      reader.close();
    }
    // Lines are joined with newlines and the file has no trailing newline; it is rewritten on
    // every call.
    FileWriter writer = new FileWriter(generateDicPath);
    String[] dicLines = new String[dicMap.size()];
    dicMap.values().toArray(dicLines);
    for (int i = 0; i < dicLines.length; i++) {
      if (i != 0) {
        writer.write('\n');
      }
      writer.write(dicLines[i]);
    }
    writer.close();

    // Uses the 16 kHz acoustic model under the synced assets and the merged dictionary, with
    // memory mapping off.
    mRecognizer = SpeechRecognizerSetup.defaultSetup().setAcousticModel(new File(sphinxFileDir, "models/hmm/en-us-semi"))
            .setDictionary(generateDicPath).setBoolean("-mmap", false).setFloat("-samprate", 16000.0f).setFloat("-lw", 10.5f)
            .setInteger("-maxhmmpf", 3000).setInteger("-seed", 1).setInteger("pl_window", 2).getRecognizer();
    mRecognizer.addListener(this);
    // One n-gram search per segment: index 0 is registered as "custom0" with the model
    // "<packageFolder>_i1.b" in the lm directory.
    for (int i = 0; i < mSegLength; i++) {
      mRecognizer.addNgramSearch(SEARCH_NAME + i, new File(mStoryLmDir, mStory.packageFolder
          + "_i" + (i + 1) + ".b"));
    }
  }

  /**
   * Resets the dot count and schedules the animation only when no animation task is recorded.
   */
  private void startPlayAnim() {
    dotNum = 0;

    if (playingAnimTask == null) {
      playingAnimTask = new PlayingAnimTask();
      scheduleTask(new PlayingAnimTask(), 0, 500);
    }
  }

  /**
   * Takes a 1-based segment number and returns 0 when there is no grade, no "point" key or the
   * value cannot be parsed; callers treat 0 or below as unscored.
   */
  private int getCurSegPoint(int seq) {
    int point = 0;
    try {
      Map<String, String> grade = mGradeList.get(seq);
      if (grade == null) {
        point = 0;
      } else {
        if (!grade.containsKey("point")) {
          point = 0;
        } else {
          point = Integer.parseInt(grade.get("point"));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      point = 0;
    }

    return point;
  }

  /**
   * Plays the start or stop clip on a new thread, releasing the player when it completes.
   */
  protected void playTipVoice(boolean isStart) {
    final int start_stop = (isStart) ? R.raw.start_record : R.raw.stop_record;
    new Thread() {
      @Override
      public void run() {
        MediaPlayer player = MediaPlayer.create(StoryReciteActivity.this, start_stop);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

          @Override
          public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.release();

          }
        });
        player.start();
      }
    }.start();

  }

  /**
   * Marks the story learned: learn count goes up (null counts as 0), progress becomes 100, the
   * review date comes from the new count (empty if none), and the first learn date is set only
   * when the count is 1.
   */
  protected void processFinal() {
    Date today = new Date();
    mUserStory.learn_date = Util.getDateString(today);
    mUserStory.learn_count = (mUserStory.learn_count == null ? 0 : mUserStory.learn_count) + 1;
    mUserStory.progress = 100;

    Date reviewDate = Util.getReviewDate(today, mUserStory.learn_count);
    mUserStory.review_date = (reviewDate == null) ? "" : Util.getDateString(reviewDate);

    if (mUserStory.learn_count == 1) {
      mUserStory.first_learn_date = mUserStory.learn_date;
    }
    ExtApplication.application.dbHelper.getRTUserStoryDao().update(mUserStory);
    isFinish = true;

    sendBroadcast(new Intent("com.norvevel.englishoral.v3.progress_update"));
  }

  @Override
  protected void onSwipeToLeft() {
    synchronized (voicePlayer) {
      int cPoint = getCurSegPoint(mSegIndex + 1);

      if ((mUserStory.learn_count != null && mUserStory.learn_count > 0) || cPoint > 0) {
        mSegIndex++;
        if (mSegIndex >= mSegLength) {
          mSegIndex = 0;
        }
      } else {
        // Can not switch.
        return;
      }

      mPointBar.setVisibility(View.INVISIBLE);
      mPictureSwitcher.setInAnimation(this, R.anim.push_left_in);
      mPictureSwitcher.setOutAnimation(this, R.anim.push_left_out);
      mPlayAnimate = true;
      isPlaying = false;
      startPlay(isPlaying);

      // Sets the bar to the new segment's score because ChangePageStateTask reads it 200 ms later
      // to pick the buttons.
      cPoint = getCurSegPoint(mSegIndex + 1);
      mPointBar.setProgress(cPoint);

      scheduleTask(new ChangePageStateTask(), 200, 2000);
    }
  }

  @Override
  protected void onSwipeToRight() {
    synchronized (voicePlayer) {
      int tempSegIndex = mSegIndex - 1;
      if (tempSegIndex < 0) {
        tempSegIndex = mSegLength - 1;
      }

      int cPoint = getCurSegPoint(tempSegIndex + 1);
      if ((mUserStory.learn_count != null && mUserStory.learn_count > 0) || cPoint > 0) {
        mSegIndex = tempSegIndex;
      } else {
        // Can not switch.
        return;
      }

      mPointBar.setVisibility(View.INVISIBLE);
      mPictureSwitcher.setInAnimation(this, R.anim.push_right_in);
      mPictureSwitcher.setOutAnimation(this, R.anim.push_right_out);
      mPlayAnimate = true;
      isPlaying = false;
      startPlay(isPlaying);

      mPointBar.setProgress(cPoint);

      scheduleTask(new ChangePageStateTask(), 200, 2000);
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (resultCode) {
    case check_error_return:
      checkErrorReturn();
      break;

    case check_error_retry:
      checkErrorRetry();
      break;

    case check_error_next:
      checkErrorNext();
      break;

    case check_error_seek:
      mInSeeking = true;
      mSegIndex = data.getIntExtra("seek", 0);
      isPlaying = true;
      startPlay(true);

      break;
    }
  }

  protected void checkErrorRetry() {
    // Clear grades and start this story fresh.
    mInSeeking = false;
    mGradeList.clear();

    mSegIndex = 0;
    isPlaying = true;
    startPlay(true);

  }

  protected void checkErrorReturn() {
    // Returns to the schedule screen, clearing activities above it.
    Intent intent = new Intent(this, ScheduleActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  protected void checkErrorNext() {
    // Opens the entrance of the story id passed to CheckErrorsActivity as "next".
    Intent intent = new Intent(this, StoryEntranceActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("story_id", nextStoryId);
    startActivity(intent);
    finish();
  }

  protected void showRecordNotice() {
    // The flag is committed before the dialog shows, so the notice appears at most once for these
    // preferences even if showing it fails.
    boolean showed = ExtApplication.application.defaultSp.getBoolean("record_notice_showed", false);
    if (!showed) {
      ExtApplication.application.defaultSp.edit().putBoolean("record_notice_showed", true).commit();
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final Dialog dialog = new Dialog(StoryReciteActivity.this, R.style.AppTheme_RecordNoticeDialog);
          dialog.setContentView(R.layout.record_notice_dialog);
          dialog.setCancelable(false);

          dialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();

              // Thread to test sound permission.
              new Thread() {
                @Override
                public void run() {
                  // Records one buffer of 16-bit mono audio at the device rate and releases the
                  // recorder; the read runs only if the recorder initialised.
                  int bufSize = AudioRecord.getMinBufferSize(Util.getDeviceAudioRate(), AudioFormat.CHANNEL_IN_MONO,
                          AudioFormat.ENCODING_PCM_16BIT);
                  AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                          Util.getDeviceAudioRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);

                  short[] buf = new short[bufSize];
                  if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.startRecording();
                    recorder.read(buf, 0, buf.length);
                    recorder.stop();
                  }
                  recorder.release();
                }
              }.start();
            }
          });

          try {
            dialog.show();
          } catch (Exception e) {
            Log.i("recite", e.getMessage());
          }

        }
      });

    }
  }
}
