/*
 * Tests dictation over mall story 201, which is copied into the Stories data folder and chosen
 * through the current_mall_story_id setting. Once the line-choice dialog shows and the audio paths
 * are ready, picking a line plays that line's decoded audio. Tapping the clickable words of the
 * content text builds the typed line, and the score button sets the progress bar. Horizontal
 * flings move between lines; other tests cover a missing mall story, a line without clean text and
 * a missing line file.
 */
package com.norvevel.englishoral.v3.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.entity.MallStory;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.util.Util;
import com.norvevel.englishoral.v3.widget.AudioDecoderDialog;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Dictation of a mall story's lines. */
@RunWith(RobolectricTestRunner.class)
public class StoryListenAbilityActivityTest {

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
	}

	private StoryListenAbilityActivity start() {
		Intent intent = new Intent(ExtApplication.application, StoryListenAbilityActivity.class).putExtra("segIndex", 0);
		return Robolectric.buildActivity(StoryListenAbilityActivity.class, intent).setup().get();
	}

	/** taps the shown words in the given order, then scores */
	private int score(StoryListenAbilityActivity activity, String... words) throws Exception {
		TextView content = (TextView) activity.findViewById(R.id.content_text);
		Spanned text = (Spanned) content.getText();
		for (String word : words) {
			// A span matches only when its exact covered text equals the word, case included.
			for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
				if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word)) {
					span.onClick(content);
				}
			}
		}
		// Each tap appends the word and a space, so the typed text ends in a trailing space.
		assertEquals(String.join(" ", words) + " ", ((TextView) activity.findViewById(R.id.typed_text)).getText().toString());
		activity.findViewById(R.id.score).performClick();
		// Waits 100 ms of real time before draining the main looper, so the posted score result
		// runs.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.progressBar.getProgress();
	}

	private void fling(StoryListenAbilityActivity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, move to the midpoint, and up over 40 ms at y = 300; 400 to 50 flings left to the
		// next line, and 50 to 400 flings right back.
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	/** Installs mall story 201 as the chosen one; returns its line file. */
	private File install() throws Exception {
		TestData.copy(new File("stubs/server/content/201"), new File(Util.getDataPath() + "/Stories/201"));
		MallStory story = new MallStory();
		story.story_id = 201;
		story.story_name = "My family";
		ExtApplication.application.dbHelper.getRTMallStoryDao().create(story);
		// The activity takes its story from this setting; without it the activity closes.
		AppUtil.putInt("current_mall_story_id", 201);
		return new File(Util.getDataPath() + "/Stories/201/Picture/201_a.txt");
	}

	@Test
	public void chooseListenTapAndSwipe() throws Exception {
		install();
		final StoryListenAbilityActivity activity = start();
		TextView page = (TextView) activity.findViewById(R.id.page_text);
		assertEquals("1/3", page.getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("I love my mother.", list.getAdapter().getItem(1).toString());

		// The line is picked only after audioPaths has been filled in.
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				return activity.audioPaths != null;
			}
		});
		// Row 1 shows page 2/3 and plays 201_2.mp3.
		list.performItemClick(null, 1, 1);
		assertEquals("2/3", page.getText().toString());
		// The player field is private, so it is read by reflection.
		Field field = StoryListenAbilityActivity.class.getDeclaredField("player");
		field.setAccessible(true);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(activity));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(Util.decodeAudio(Util.getDataPath() + "/Stories/201/Mp3/201_2.mp3")), player.getDataSource());

		// Tapping the words in the line's order scores 100; the scrambled order below scores 25.
		assertEquals(100, score(activity, "I", "LOVE", "MY", "MOTHER"));

		fling(activity, 400, 50);
		assertEquals("3/3", page.getText().toString());
		assertEquals(25, score(activity, "FATHER", "MY", "IS", "HE"));
		fling(activity, 50, 400);
		assertEquals("2/3", page.getText().toString());
	}

	@Test
	public void withoutAMallStoryItCloses() {
		StoryListenAbilityActivity activity = start();
		assertEquals(activity.getString(R.string.no_story_selected), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutASegIndexTheFirstLineShowsALineWithoutCleanTextIsSkippedAndNoLineFileCloses() throws Exception {
		File lines = install();
		// A single picture with two lines: the first line has no clean-text part and is skipped,
		// which leaves 1/1.
		Files.write(lines.toPath(), "201_1.png:[201_1.mp3||Hi!]:[201_2.mp3||I love my mother.||I LOVE MY MOTHER]".getBytes());
		// Built without a segIndex extra, so it starts on the first line.
		StoryListenAbilityActivity activity = Robolectric.buildActivity(StoryListenAbilityActivity.class).setup().get();
		assertEquals("1/1", ((TextView) activity.findViewById(R.id.page_text)).getText().toString());
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof AudioDecoderDialog);
		lines.delete();
		assertTrue(start().isFinishing());
	}
}
