/*
 * Runs the course download screen with OralServer started and AsyncTask work sent to a
 * PausedExecutorService, so queued download tasks run only when a test calls executor.runAll. The
 * connection is set through the ConnectivityManager shadow before start builds the screen for
 * course 1 as a first download, because the screen checks the network as it opens. With wifi it
 * downloads straight away, with no network it shows a dialog, and with the shadow's default
 * connection it asks twice. finish runs the queued tasks and waits for the screen to start its
 * next activity and finish.
 */
package com.norvevel.englishoral.v3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.guide.SelectCourseActivity;
import com.norvevel.englishoral.v3.util.Util;

import java.io.File;
import java.util.concurrent.Callable;

import oralserver.OralServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Downloading a course. The download task runs only when the test runs the executor. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	/**
	 * JUnit makes a new test instance per test, so every test gets its own empty executor.
	 */
	private PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		OralServer.startOnce();
		// AsyncTasks now queue on the paused executor instead of running on their own.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	private static void network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null leaves no active network.
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static NetworkInfo wifi() {
		// The arguments are detailed state, network type, subtype, available and connected.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
	}

	private static DownloadActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class);
		intent.putExtra("course_id", 1);
		// isFirst marks a first download; with it, backing out offers the return to the course
		// chooser.
		intent.putExtra("isFirst", true);
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	private static AlertDialog confirm(int title) {
		// Fails the test unless the latest dialog has the expected title, then confirms it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs work the button's click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static Intent finish(final DownloadActivity activity, PausedExecutorService executor) throws Exception {
		executor.runAll();
		// getNextStartedActivity consumes the Intent it returns, so the first one seen is kept
		// here and never read twice.
		final Intent[] next = new Intent[1];
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				if (next[0] == null) next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null && activity.isFinishing();
			}
		});
		return next[0];
	}

	@Test
	public void aCourseIsDownloadedUnpackedAndScheduled() throws Exception {
		network(wifi());
		DownloadActivity activity = start();
		Intent next = finish(activity, executor);
		assertEquals(ScheduleActivity.class.getName(), next.getComponent().getClassName());
		// The schedule is started with show_schedule_toast set after a completed download.
		assertTrue(next.getBooleanExtra("show_schedule_toast", false));
		assertTrue(activity.isFinishing());
		assertTrue(DataUtil.getCourse(1).decompressed);
		assertEquals(1, DataUtil.getUserActivated().learning_course_id);
		String course = Util.getDataPath() + "/Course/1/";
		assertTrue(new File(course + "101/Picture/101_a.txt").isFile());
		assertTrue(new File(course + "102/lm/102_i3.b").isFile());
		// Each package is unpacked into its story folder and its zip is removed.
		assertFalse(new File(course + "101.zip").exists());

		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, next).setup().get();
		ListView list = schedule.getListView();
		// The schedule lists 3 stories, with 101 and 102 first in that order.
		assertEquals(3, list.getCount());
		assertEquals(DataUtil.getStory(101).title, ((TextView) list.getChildAt(0).findViewById(R.id.story_title)).getText());
		assertEquals(DataUtil.getStory(102).title, ((TextView) list.getChildAt(1).findViewById(R.id.story_title)).getText());
	}

	@Test
	public void aPackageTheServerLacksIsTriedThreeTimesMoreThenTheDownloadPauses() throws Exception {
		network(wifi());
		Story lost = DataUtil.getStory(102);
		// Clearing id makes create insert a new row, story 103 with orders 9, copied from 102.
		lost.id = null;
		lost.story_id = 103;
		lost.orders = 9;
		ExtApplication.application.dbHelper.getRTStoryDao().create(lost);
		Course course = DataUtil.getCourse(1);
		course.story_count = 3;
		ExtApplication.application.dbHelper.getRTCourseDao().update(course);
		DownloadActivity activity = start();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Only two packages complete, so downschedule stops at 2 and the screen switches to its
		// paused state.
		assertEquals(2, DataUtil.getCourse(1).downschedule);
		assertEquals(activity.getString(R.string.resume_download_text), ((Button) activity.findViewById(R.id.down_ctrl)).getText());
		assertEquals(activity.getString(R.string.pause_down_tip), ((TextView) activity.findViewById(R.id.down_tip)).getText());
	}

	@Test
	public void anUnpackThatFailedPartwayIsResumed() throws Exception {
		network(wifi());
		// a file where story 102's folder goes: its unpack fails after 101's
		File blocker = new File(Util.getDataPath() + "/Course/1/102");
		blocker.getParentFile().mkdirs();
		blocker.createNewFile();
		DownloadActivity activity = start();
		executor.runAll();
		final Button ctrl = (Button) activity.findViewById(R.id.down_ctrl);
		// The control button is enabled again once the failed unpack has ended.
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				return ctrl.isEnabled();
			}
		});
		// Story 101 unpacked, but the course is not marked decompressed.
		assertFalse(DataUtil.getCourse(1).decompressed);
		blocker.delete();
		// With the blocker gone, resuming finishes unpacking, and 102's files appear.
		ctrl.performClick();
		assertEquals(ScheduleActivity.class.getName(), finish(activity, executor).getComponent().getClassName());
		assertTrue(new File(Util.getDataPath() + "/Course/1/102/lm/102_i3.b").isFile());
	}

	@Test
	public void withoutANetworkItsDialogShowsAndNothingIsFetched() {
		network(null);
		DownloadActivity activity = start();
		assertEquals(activity.getString(R.string.no_net_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Without a network nothing is queued and downschedule stays 0.
		assertFalse(executor.hasQueuedTasks());
		assertEquals(0, DataUtil.getCourse(1).downschedule);
	}

	@Test
	public void onMobileDataTwoDialogsConfirmAndTheDownloadPausesAndResumes() throws Exception {
		DownloadActivity activity = start();
		confirm(R.string.no_wifi_dialog_title);
		confirm(R.string.mobile_down_dialog_title);
		Button ctrl = (Button) activity.findViewById(R.id.down_ctrl);
		assertEquals(activity.getString(R.string.pause_download_text), ctrl.getText());

		// A pause before the executor runs means the queued work does nothing: no progress and no
		// next screen.
		ctrl.performClick();
		assertEquals(activity.getString(R.string.resume_download_text), ctrl.getText());
		assertEquals(activity.getString(R.string.pause_down_tip), ((TextView) activity.findViewById(R.id.down_tip)).getText());
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, DataUtil.getCourse(1).downschedule);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Resuming on mobile data asks both questions again before the download completes.
		ctrl.performClick();
		confirm(R.string.no_wifi_dialog_title);
		confirm(R.string.mobile_down_dialog_title);
		assertEquals(ScheduleActivity.class.getName(), finish(activity, executor).getComponent().getClassName());
		assertTrue(DataUtil.getCourse(1).decompressed);
	}

	@Test
	public void quittingTheFirstDownloadAsksThenReturnsToTheChooser() {
		network(null);
		DownloadActivity activity = start();
		// With isFirst set, backing out shows the quit dialog with its first message, and
		// confirming starts the course chooser and finishes the screen.
		activity.onBackPressed();
		AlertDialog dialog = confirm(R.string.down_quit_dialog_title);
		assertEquals(activity.getString(R.string.down_quit_dialog_msg1), shadowOf(dialog).getMessage().toString());
		assertEquals(SelectCourseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
