/*
 * Takes the recite screen through story 101's four segments. SpeechRecognizer.speak supplies the
 * words that are heard after each segment plays. Each segment's stored point is checked, along
 * with the entrance page unlock, record playback, subtitles, swipes and the story totals written
 * when the last segment scores 100. The helpers point, recite, next and note all read the activity
 * field, so it must be set before any of them runs. A second test checks that the record notice
 * starts an AudioRecord, and that the screen finishes when a language model file is gone.
 */
package com.norvevel.englishoral.v3.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.View;
import android.widget.ProgressBar;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import edu.cmu.pocketsphinx.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Reciting a story segment by segment. */
@RunWith(RobolectricTestRunner.class)
public class StoryReciteActivityTest {

	/**
	 * Set by each test before the helpers run; they all read its current segment.
	 */
	private StoryReciteActivity activity;

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
		ShadowChoreographer.setPaused(true);
	}

	private int point() {
		// Stored segment numbers start at 1 while mSegIndex starts at 0, hence the +1.
		return DataUtil.getUserStoryPoint(Constants.DEFAULT_USER_ID, 101, activity.mSegIndex + 1).point;
	}

	/** The speaker says the words (none when empty) after the segment plays; returns the point it gets. */
	private int recite(String words) throws Exception {
		// An empty string skips speak, so nothing is heard; the third segment scores 0 this way.
		if (words.length() > 0) {
			SpeechRecognizer.speak(words);
		}
		// The wait below ends only when the stored point changes, so a recite whose score is
		// already stored for that segment would time out.
		final int before = point();
		activity.mSprStart.performClick();
		StoryListenActivityTest.playUntil(new Callable<Boolean>() {
			public Boolean call() {
				return point() != before && activity.mPointBar.getVisibility() == View.VISIBLE;
			}
		});
		int point = point();
		// The point bar must show exactly the value that was stored.
		assertEquals(point, activity.mPointBar.getProgress());
		return point;
	}

	private void next() throws Exception {
		activity.mNavRightTextButton.performClick();
		StoryListenActivityTest.playUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the record-playback button is disabled after moving to the
				// next segment.
				return !activity.mSprListenRecord.isEnabled();
			}
		});
	}

	private String note() {
		return activity.mNoteView.getText().toString();
	}

	@Test
	public void eachSegmentIsScoredByTheWordsHeardAndTheLastOneFinishesTheStory() throws Exception {
		final StoryEntranceActivity entrance = StoryEntranceActivityTest.open();
		activity = Robolectric.buildActivity(StoryReciteActivity.class, StoryEntranceActivityTest.tap(entrance, 0))
				.setup().get();
		StoryListenActivityTest.playUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Recitation starts only after the audio is decoded and the decoder dialog is gone
				// (the field is set to null).
				return activity.mAudioDecoded && activity.decoderDialog == null;
			}
		});
		String model = "models/hmm/en-us-semi/README";
		// The model file copied into external storage must have the same MD5 as the checked-in
		// .md5 asset beside it.
		assertEquals(new String(Files.readAllBytes(new File("assets/" + model + ".md5").toPath())).trim(),
				Util.md5File(new File(activity.getExternalFilesDir(null), model)));

		assertEquals(100, recite("GOOD MORNING"));
		// back on the entrance, the next page is unlocked
		StoryListenActivityTest.playUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !StoryEntranceActivityTest.locked(entrance, 1);
			}
		});
		assertEquals(100, ((ProgressBar) StoryEntranceActivityTest.page(entrance, 0).findViewById(R.id.point_bar)).getProgress());
		final File record = new File(DataUtil.getUserStoryPoint(Constants.DEFAULT_USER_ID, 101, 1).record_file_path);
		assertTrue(record.length() > 0);
		// Counts the bytes written to any AudioTrack. Playback is treated as done when that count
		// equals the record file's length.
		final AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.addAndGet(data.length);
			}
		});
		activity.mSprListenRecord.performClick();
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				return played.get() == record.length();
			}
		});
		activity.mSprSub.performClick();
		assertEquals(View.VISIBLE, activity.mSeeText.getVisibility());
		assertEquals("Good morning!", activity.mSeeText.getText().toString());
		// The first tap shows the segment's subtitle, and this second tap toggles it back.
		activity.mSprSub.performClick();

		next();
		assertEquals(66, recite("HOW ARE"));
		next();
		assertEquals(0, recite(""));
		// After a zero score the forward button is hidden.
		assertEquals(View.INVISIBLE, activity.mNavRightTextButton.getVisibility());
		StoryListenActivityTest.playUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The fling sits inside the condition, so it is repeated on every step until the
				// previous segment, 2/4, shows.
				StoryListenActivityTest.fling(activity, 50, 300);
				return note().equals("2/4");
			}
		});
		StoryListenActivityTest.fling(activity, 300, 50);
		assertEquals("3/4", note());
		StoryListenActivityTest.fling(activity, 300, 50);
		// A second forward fling leaves the note at 3/4.
		assertEquals("3/4", note());
		assertEquals(100, recite("I AM FINE THANK YOU"));
		UserStory story = DataUtil.getUserStory(Constants.DEFAULT_USER_ID, 101);
		// With one segment still unscored, learn_count stays 0.
		assertEquals(Integer.valueOf(0), story.learn_count);
		// three of four segments scored: (3 + 1) / (4 + 1)
		assertEquals(80, story.progress);

		next();
		assertEquals(100, recite("HAVE A NICE DAY"));
		story = DataUtil.getUserStory(Constants.DEFAULT_USER_ID, 101);
		// Scoring the fourth segment completes the story: learn_count becomes 1 and progress
		// becomes 100.
		assertEquals(Integer.valueOf(1), story.learn_count);
		assertEquals(100, story.progress);
		Date today = new Date();
		// Only the first 10 characters, the date part, are compared, so the time of day does not
		// matter.
		assertEquals(Util.getDateString(today).substring(0, 10), story.learn_date.substring(0, 10));
		// On a first completion, first_learn_date equals learn_date.
		assertEquals(story.learn_date, story.first_learn_date);
		// The review date is the one Util.getReviewDate gives for today with 1.
		assertEquals(Util.getDateString(Util.getReviewDate(today, 1)).substring(0, 10), story.review_date.substring(0, 10));
	}

	@Test
	public void theRecordNoticeTestsTheMicrophoneByRecordingAndAMissingLanguageModelCloses() throws Exception {
		final AtomicInteger state = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				// compareAndSet from 0 keeps only the recording state seen by the first
				// AudioRecord whose source is requested.
				state.compareAndSet(0, record.getRecordingState());
				// An AudioRecordSource with no overrides, so its default methods supply the
				// recorded data.
				return new ShadowAudioRecord.AudioRecordSource() {
				};
			}
		});
		Intent intent = StoryEntranceActivityTest.tap(StoryEntranceActivityTest.open(), 0);
		activity = Robolectric.buildActivity(StoryReciteActivity.class, intent).setup().get();
		StoryListenActivityTest.playUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog notice = ShadowDialog.getLatestDialog();
				return notice != null && notice.findViewById(R.id.button) != null;
			}
		});
		// Tapping the notice's button starts the microphone test recording.
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		StoryListenActivityTest.playUntil(new Callable<Boolean>() {
			public Boolean call() {
				return state.get() != 0;
			}
		});
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, state.get());

		// Removing one of story 101's language model files makes a new screen built from the same
		// Intent finish on its own.
		new File(activity.mStoryLmDir, "101_i4.b").delete();
		final StoryReciteActivity closing = Robolectric.buildActivity(StoryReciteActivity.class, intent).setup().get();
		StoryListenActivityTest.playUntil(new Callable<Boolean>() {
			public Boolean call() {
				return closing.isFinishing();
			}
		});
	}
}
