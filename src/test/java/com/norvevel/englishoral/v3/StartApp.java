/*
 * Boots the app under Robolectric from its package's launcher intent and waits for the welcome
 * screen to start its next activity. It then builds that activity and prints its class and every
 * visible non-empty text in its view tree.
 */
package com.norvevel.englishoral.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevel.englishoral.v3.ui.WelcomeActivity;

import oralserver.OralServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: runs the app in Robolectric from its launcher intent, past the splash,
 * and prints the screen now showing and its visible texts. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		OralServer.startOnce();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		Intent next = null;
		// Polls up to 100 times, 50 ms apart (about 5 s), draining the main looper each round so
		// delayed posts from the welcome screen run. If nothing is started, next stays null and
		// building the next screen throws a NullPointerException.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(welcome).getNextStartedActivity();
		}
		// The started class is loaded by its name, so whichever screen the welcome screen chose is
		// built with the intent it was given.
		Activity now = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		// Runs work posted during setup before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Showing: " + now.getClass().getName());
		printTexts(now.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth-first; a view that is not VISIBLE is skipped along with its whole
	 * subtree.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
