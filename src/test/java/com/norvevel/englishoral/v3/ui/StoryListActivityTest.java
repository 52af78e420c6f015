/*
 * Checks the learned-story list. Only stories with a learn record get a row, and each row shows
 * the title and mean score. A row opens that story's entrance, and play-all starts the player only
 * when something is listed.
 */
package com.norvevel.englishoral.v3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.TestData;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.learn.StoryEntranceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The learned stories with their scores; open one; play them all. */
@RunWith(RobolectricTestRunner.class)
public class StoryListActivityTest {

	@Before
	public void setUp() throws Exception {
		TestData.setUp();
		TestData.installStory(101);
		TestData.installStory(102);
	}

	@Test
	public void learnedStoriesShowTheirScoresOpenTheirEntranceAndPlayAll() {
		TestData.learn(Constants.DEFAULT_USER_ID, 101, 1, "2024-01-01", 80, 60, 90, 70);
		// Story 102 gets a segment score but no learn record, so only 101 is listed.
		DataUtil.updateUserStoryPoint(DataUtil.getUserActivated().id, 102, 1, 100, "");
		StoryListActivity list = Robolectric.buildActivity(StoryListActivity.class).setup().get();
		ListView listView = list.getListView();
		assertEquals(1, listView.getAdapter().getCount());
		// The row is built straight from the adapter, so no layout pass is needed.
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("Good Morning", ((TextView) row.findViewById(R.id.story_title)).getText().toString());
		// The scores 80, 60, 90 and 70 average to 75.
		assertEquals(75, ((ProgressBar) row.findViewById(R.id.story_point)).getProgress());
		assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());

		listView.performItemClick(row, 0, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(StoryEntranceActivity.class.getName(), next.getComponent().getClassName());
		// The click passes the row's story id as the story_id extra.
		assertEquals(101, next.getIntExtra("story_id", 0));

		list.findViewById(R.id.nav_right_text_btn).performClick();
		assertEquals(StoryViewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noLearnedStorySaysSoAndPlaysNothing() {
		// With nothing learned, the empty view shows and the play-all tap starts no screen.
		StoryListActivity list = Robolectric.buildActivity(StoryListActivity.class).setup().get();
		assertEquals(0, list.getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
		list.findViewById(R.id.nav_right_text_btn).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
