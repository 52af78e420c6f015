/*
 * Checks the story player, which plays the learned stories in the order set up here and then
 * finishes. It covers pause, switching left and right, and a black screen over playback. Each test
 * starts with three learned stories, the last a training story, and the player already playing the
 * first. Toasts are shadowed so each one has a view.
 */
package com.norvevel.englishoral.v3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.widget.BlackActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Play every learned story in turn; switch; pause; the black screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryViewActivityTest.TextToast.class)
public class StoryViewActivityTest {
	/** A text toast has its view, as on the app's target SDK (Robolectric's has none). */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		protected View getView() {
			// A new group holding one TextView is built on each call, so callers never share a
			// view.
			LinearLayout group = new LinearLayout(RuntimeEnvironment.getApplication());
			group.addView(new TextView(RuntimeEnvironment.getApplication()));
			return group;
		}
	}

	/**
	 * The player under test, rebuilt for each test and already playing the first story.
	 */
	private StoryViewActivity view;

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
		TestData.installStory(102);
		TestData.learn(Constants.DEFAULT_USER_ID, 101, 1, "2024-01-01", 80);
		TestData.learn(Constants.DEFAULT_USER_ID, 102, 1, "2024-01-02", 80);
		// a training story: its first line is the intro clip alone
		TestData.installStory(709);
		TestData.learn(Constants.DEFAULT_USER_ID, 709, 1, "2024-01-03", 80);
		view = Robolectric.buildActivity(StoryViewActivity.class).setup().get();
		awaitPlaying("Good Morning");
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Plays on until the story of that title plays. */
	private void awaitPlaying(final String title) throws Exception {
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the main looper by 200 ms so playback timers and completions
				// fire. A story counts as playing only when its title shows and the control offers
				// pause.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return text(R.id.title).equals(title) && text(R.id.play_ctrl).equals(view.getString(R.string.story_view_pause));
			}
		});
	}

	@Test
	public void everyLearnedStoryPlaysInTurnAndCanBeSwitchedAndPaused() throws Exception {
		// The first tap pauses, so the control offers play. The second tap resumes, and playback
		// runs on into the next story.
		view.findViewById(R.id.play_ctrl).performClick();
		assertEquals(view.getString(R.string.story_view_play), text(R.id.play_ctrl));
		view.findViewById(R.id.play_ctrl).performClick();
		awaitPlaying("At the Shop");
		view.findViewById(R.id.switch_left).performClick();
		awaitPlaying("Good Morning");
		view.findViewById(R.id.switch_right).performClick();
		awaitPlaying("At the Shop");
		// After the switches, playback runs on to the training story and the player finishes after
		// it.
		awaitPlaying("音标 /ʊ/");
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return view.isFinishing();
			}
		});
	}

	@Test
	public void theBlackScreenOpensAfterTheWaitAndClosesOnTouchOrWhenPlayEnds() throws Exception {
		view.findViewById(R.id.black_screen).performClick();
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				// The wait only peeks, leaving the recorded start for getNextStartedActivity to
				// take.
				return shadowOf(view).peekNextStartedActivityForResult() != null;
			}
		});
		Intent black = shadowOf(view).getNextStartedActivity();
		assertEquals(BlackActivity.class.getName(), black.getComponent().getClassName());
		Activity touched = Robolectric.buildActivity(BlackActivity.class, black).setup().get();
		// A touch ends the black screen at once, with RESULT_FIRST_USER as its result.
		touched.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(touched.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(touched).getResultCode());

		// A second black screen, built from the same intent, is left untouched. It finishes as
		// looper time advances, and by then the player has finished too.
		final Activity left = Robolectric.buildActivity(BlackActivity.class, black).setup().get();
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return left.isFinishing();
			}
		});
		assertTrue(view.isFinishing());
	}
}
