/*
 * Drives the mall screens against OralServer: the book list and its course filter, a book's groups
 * and stories, the learned-story list, the learner's own books, redeem codes and a failed
 * catalogue load. Static helpers turn a RecyclerView's rows into strings, so each screen is
 * checked with one list comparison. Loads and downloads finish off the main thread, so await polls
 * until a list shows the expected rows or a file appears. Screens are chained by building each
 * next activity from the intent the previous one recorded.
 */
package com.norvevel.englishoral.v3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.util.Util;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import oralserver.OralServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The mall's screens with the catalogue from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MallTest {
	/**
	 * Rows as titles() renders them. ALL is the catalogue with nothing learned. MINE is the list
	 * after story 201 is learned once, which already puts its book at 20%.
	 */
	static final List<String> ALL = Arrays.asList("Happy Kids 1 0%", "Happy Kids 2 0%", "Travel English 0%");
	static final List<String> MINE = Arrays.asList("Happy Kids 1 20%");

	/**
	 * Before each test the test data is reset, the server is started if it is not yet running, and
	 * its state is cleared. The static onlineUtil is nulled so nothing built in an earlier test is
	 * reused.
	 */
	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		OralServer.startOnce();
		OralServer.reset();
		Constants.onlineUtil = null;
	}

	/**
	 * Finds row i three ViewGroup levels down, taking child 0 at each of the two outer levels.
	 * getChildAt gives null for a row that is not laid out.
	 */
	static View row(View list, int i) {
		return ((ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(0)).getChildAt(i);
	}

	/** Each row's title, and its progress if it shows one. */
	static List<String> titles(View list) {
		List<String> titles = new ArrayList<String>();
		// The count comes from the adapter, so every item must be a laid-out row, or row() returns
		// null and the loop throws.
		for (int i = 0; i < ((RecyclerView) list).getAdapter().getItemCount(); i++) {
			View r = row(list, i);
			TextView p = (TextView) r.findViewById(R.id.progress);
			// A row that is itself a TextView gives its own text. Any other row gives its title, a
			// space and its progress, or the bare title when the progress is empty. For example,
			// "Happy Kids 1" with "20%" gives "Happy Kids 1 20%".
			titles.add(r instanceof TextView ? ((TextView) r).getText().toString()
					: ((TextView) r.findViewById(R.id.title)).getText() + (p.getText().length() > 0 ? " " + p.getText() : ""));
		}
		return titles;
	}

	static void await(final View list, final List<String> titles, final File file) throws Exception {
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				// A null list selects the file check instead of the row check. One helper
				// therefore waits either for exactly these rows in this order or for the file to
				// exist.
				return list != null ? titles(list).equals(titles) : file.isFile();
			}
		});
	}

	/**
	 * Returns the controller rather than the activity, so a test can pause and resume the screen
	 * to make it reload.
	 */
	static ActivityController<MallCourseActivity> openBooks(List<String> books) throws Exception {
		ActivityController<MallCourseActivity> c = Robolectric.buildActivity(MallCourseActivity.class).setup();
		await(c.get().bookList, books, null);
		return c;
	}

	static MallGroupStoryActivity chooseBook(Activity books, View list, int i) {
		// The tap must start the group screen and finish the book screen. The group screen is then
		// built from that recorded intent, so it receives whatever the book row put in it.
		row(list, i).performClick();
		Intent next = shadowOf(books).getNextStartedActivity();
		assertEquals(MallGroupStoryActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(books.isFinishing());
		return Robolectric.buildActivity(MallGroupStoryActivity.class, next).setup().get();
	}

	@Test
	public void booksLoadWithMyProgressAndTheCourseFilterAndABookOpensItsGroups() throws Exception {
		TestData.learn(Constants.DEFAULT_USER_ID, 201, 1, "2024-01-01");
		ActivityController<MallCourseActivity> c = openBooks(MINE);
		MallCourseActivity books = c.get();
		// The switch shows every book, and the first row keeps the 20% that comes from story 201.
		books.switchButton.performClick();
		assertEquals(Arrays.asList("Happy Kids 1 20%", "Happy Kids 2 0%", "Travel English 0%"), titles(books.bookList));
		// the list has room under the switch: dragging it fetches the covers of the books it shows
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(books.bookList.getHeight() > 0);
		// Drags upward from y 100 to y 0 in two moves and releases. The 100 ms idle lets the
		// scroll settle before the test waits for the second book's cover to be saved.
		books.bookList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
		books.bookList.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 50, 0));
		books.bookList.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 0, 0));
		books.bookList.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		await(null, null, new File(Util.getDataPath() + "/CourseImage/book_2.png"));

		books.findViewById(R.id.title_course_icon).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(books).getNextStartedActivityForResult();
		MallSelectCourseActivity select = Robolectric.buildActivity(MallSelectCourseActivity.class, chooser.intent).setup().get();
		assertEquals(Arrays.asList("少儿英语", "成人口语"), titles(select.findViewById(R.id.course_list_view)));
		row(select.findViewById(R.id.course_list_view), 1).performClick();
		assertTrue(select.isFinishing());
		// Nothing delivers results between separately built activities, so the chooser's result is
		// handed back by hand.
		shadowOf(books).receiveResult(chooser.intent, shadowOf(select).getResultCode(), null);
		// The pause and resume make the book screen reload under the chosen course, which leaves
		// only Travel English.
		c.pause().resume();
		assertEquals(Arrays.asList("Travel English 0%"), titles(books.bookList));

		MallGroupStoryActivity groups = chooseBook(books, books.bookList, 0);
		assertEquals("Travel English", ((TextView) groups.findViewById(R.id.title_book_name)).getText().toString());
		assertEquals(Arrays.asList("Unit 1 Airport", "Unit 2 Hotel"), titles(groups.findViewById(R.id.group_list_view)));
		assertEquals(Arrays.asList("Check In", "On the Plane", "没有更多了"), titles(groups.storyList));
	}

	@Test
	public void aGroupSwitchReloadsStoriesAndIsKeptAndTheLearnedListFetchesAStory() throws Exception {
		TestData.learn(Constants.DEFAULT_USER_ID, 201, 1, "2024-01-01");
		ActivityController<MallCourseActivity> c = openBooks(MINE);
		MallGroupStoryActivity groups = chooseBook(c.get(), c.get().bookList, 0);
		assertEquals("已学1个", ((TextView) groups.findViewById(R.id.learned_count)).getText().toString());
		assertEquals(Arrays.asList("My Family", "My Home", "My Pet", "没有更多了"), titles(groups.storyList));

		row(groups.findViewById(R.id.group_list_view), 1).performClick();
		List<String> group2 = Arrays.asList("My Friend", "Let's Play", "没有更多了");
		assertEquals(group2, titles(groups.storyList));
		// The group switch is stored: the scroll record read with 11 and 1 now names group 2.
		assertEquals(2, DataUtil.getMallElementScroll(11, 1).group_id.intValue());
		// the end row bound in a view that showed a story keeps no tap
		RecyclerView.ViewHolder holder = groups.storyList.getAdapter().onCreateViewHolder(groups.storyList, 0);
		// Binding a story row first gives the holder a tap. Rebinding the same holder to position
		// 2 checks that the end row clears it.
		groups.storyList.getAdapter().onBindViewHolder(holder, 0);
		groups.storyList.getAdapter().onBindViewHolder(holder, 2);
		assertFalse(holder.itemView.hasOnClickListeners());

		// started again while another group is current, it shows the group it was left on
		AppUtil.putInt("current_mall_group_id", 1);
		groups = Robolectric.buildActivity(MallGroupStoryActivity.class).setup().get();
		// The preference names group 1 but the screen shows group 2, so the stored record wins on
		// a fresh start.
		assertEquals(group2, titles(groups.storyList));

		// the book opened again shows the group it was left on
		AppUtil.putInt("current_mall_group_id", 1);
		c = openBooks(MINE);
		groups = chooseBook(c.get(), c.get().bookList, 0);
		assertEquals(group2, titles(groups.storyList));

		groups.findViewById(R.id.learned_layout).performClick();
		Intent next = shadowOf(groups).getNextStartedActivity();
		MallLearnedStoryListActivity learned = Robolectric.buildActivity(MallLearnedStoryListActivity.class, next).setup().get();
		assertEquals("Happy Kids 1 已学", ((TextView) learned.findViewById(R.id.title)).getText().toString());
		View list = learned.findViewById(R.id.learned_story_list_view);
		assertEquals(Arrays.asList("My Family"), titles(list));
		// Tapping the one learned story stores 201 as the current story and fetches its files. The
		// test waits for one of its picture files.
		row(list, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(201, AppUtil.getInt("current_mall_story_id"));
		await(null, null, new File(Util.getDataPath() + "/Stories/201/Picture/201_a.txt"));
	}

	@Test
	public void myBooksShowProgressAndFetchTheirCovers() throws Exception {
		// Opening the full list first loads the catalogue that the next screen reads.
		openBooks(ALL);
		TestData.learn(Constants.DEFAULT_USER_ID, 201, 1, "2024-01-01");
		TestData.learn(Constants.DEFAULT_USER_ID, 202, 1, "2024-01-01");
		Intent cover = new Intent("com.norvevel.englishoral.v3.download_mall_cover");
		// Receivers for the cover-download action are counted before the screen registers its own.
		// Equal counts after destroy show that it removed what it added.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(cover).size();
		ActivityController<MallMyCourseActivity> c = Robolectric.buildActivity(MallMyCourseActivity.class).setup();
		assertEquals(Arrays.asList("Happy Kids 1 40%"), titles(c.get().bookList));
		await(null, null, new File(Util.getDataPath() + "/CourseImage/book_1.png"));
		c.pause().stop().destroy();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(cover).size());
	}

	@Test
	public void aRedeemCodeIsRefused() throws Exception {
		MallCourseActivity books = openBooks(ALL).get();
		books.findViewById(R.id.option_code_text).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View dialog = popup.getContentView();
		((EditText) dialog.findViewById(R.id.text_part1)).setText("AB12");
		((EditText) dialog.findViewById(R.id.text_part3)).setText("CD34");
		// Part 2 is still empty, so confirming only shows the incomplete-code toast.
		dialog.findViewById(R.id.btn_code_confirm).performClick();
		assertEquals(books.getString(R.string.mall_code_incomplete), ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.text_part2)).setText("EF56");
		dialog.findViewById(R.id.btn_code_confirm).performClick();
		// With all three parts filled, the code goes to the server. The screen shows the refusal
		// toast and keeps the popup open.
		TestData.await(new Callable<Boolean>() {
			public Boolean call() {
				return "兑换码无效".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(popup.isShowing());
	}

	@Test
	public void aFailedLoadShowsTheDownloadErrorAndTheRetryLoads() throws Exception {
		HttpServer server = (HttpServer) System.getProperties().get("oralserver.server");
		// The running HttpServer comes from a system property and gets a context for the catalogue
		// path that answers 500 with no body. HttpServer routes each request to the longest
		// matching context path, so this context takes the request.
		HttpContext failing = server.createContext("/index.php/oral/mall/getMallData", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(500, -1);
				ex.close();
			}
		});
		final MallCourseActivity books;
		try {
			books = Robolectric.buildActivity(MallCourseActivity.class).setup().get();
			TestData.await(new Callable<Boolean>() {
				public Boolean call() {
					return books.findViewById(R.id.download_error).getVisibility() == View.VISIBLE;
				}
			});
		} finally {
			// Removed in finally so the retry, and later tests, reach the normal handler even if
			// the wait fails.
			server.removeContext(failing);
		}
		// Once the error shows, the loading indicator is hidden. The retry hides the error at once
		// and loads the full catalogue.
		assertEquals(View.INVISIBLE, books.findViewById(R.id.download_load).getVisibility());
		books.findViewById(R.id.btn_download).performClick();
		assertEquals(View.INVISIBLE, books.findViewById(R.id.download_error).getVisibility());
		await(books.bookList, ALL, null);
	}
}
