/*
 * Lists the stories the active user has learned in the current course and book, with the book name
 * in the title. Course and book ids are read once from AppUtil in onCreate. When the learned count
 * is zero, the play group is hidden and an empty tip is shown; otherwise the test button opens
 * StoryViewActivity.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.db.entity.User;

import java.util.List;

public class MallLearnedStoryListActivity extends Activity implements OnClickListener
{
	/**
	 * Static, so it is shared by all instances. It is set in onCreate before loadLearnedStories
	 * and the learned count read it.
	 */
	static User user;
	private RecyclerView storyList;
	private List stories;
	/**
	 * Given to the StoryListAdapter so story rows can post back to this activity.
	 */
	final Handler handler = new GroupStoryHandler(this);
	private int courseId;
	private int bookId;
	private int learnedCount;
	
	private void loadLearnedStories()
	{
		// The list is handed to the adapter as returned, with no trailing marker row.
		stories = DataUtil.getUserAssignBookStoryLearnedStory(user.id, courseId, bookId);
		StoryListAdapter adapter = new StoryListAdapter(this, stories, handler);
		storyList.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View view)
	{
		DataUtil.getUserActivated();
		
		switch (view.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.test:
			startActivity(new Intent(this, StoryViewActivity.class));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mall_learned_story_list);
		
        findViewById(R.id.title_left).setOnClickListener(this);
        
        MallLearnedStoryListActivity.user = DataUtil.getUserActivated();
        
        courseId = AppUtil.getInt("current_mall_course_id");
        bookId = AppUtil.getInt("current_mall_book_id");
        MallBook book = DataUtil.getMallBook(courseId, bookId);
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(book.book_name + " " + this.getString(R.string.my_learned));
        
		learnedCount = DataUtil.getUserAssignBookStoryLearnedCount(user.id, courseId, bookId);
		
		// The test button gets a click listener only when the count is above zero; with nothing
		// learned its group is hidden instead.
		if (learnedCount > 0) {
			findViewById(R.id.test).setOnClickListener(this);
		} else {
			findViewById(R.id.play_learned_group).setVisibility(View.INVISIBLE);
			findViewById(R.id.learned_empty_tip).setVisibility(View.VISIBLE);
		}
		
		// Plays the slide-in animation when this screen opens.
		overridePendingTransition(R.anim.rightin, R.anim.leftout);
		
		storyList = (RecyclerView)findViewById(R.id.learned_story_list_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);

		storyList.setHasFixedSize(true);
		storyList.setLayoutManager(layoutManager);

		SpacingDecoration sgid = new SpacingDecoration(this, (int) getResources().getDimension(R.dimen.margin_medium));
		storyList.addItemDecoration(sgid);
		this.loadLearnedStories();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
