/*
 * Shows the active user's books, each with a learned-progress percentage, and fetches any cover
 * images that are missing. onCreate registers a receiver for the cover download action, loads the
 * books and computes the percentages in the same order. It then queues missing covers and binds
 * BookAdapter with both lists and a click listener. finish plays a slide-out animation, and
 * onDestroy unregisters the receiver.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.util.Util;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.db.entity.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MallMyCourseActivity extends Activity implements OnClickListener
{
	private static final String TAG = MallMyCourseActivity.class.getSimpleName();
	RecyclerView bookList;
	List books;
	/**
	 * Index-aligned with books: entry i is the percentage for book i.
	 */
	private List progressPercents;
	private User user;
	BroadcastReceiver downloadReceiver;
	
	/**
	 * Each cover is looked for at the data path plus "/CourseImage/" plus cover_filepath. It is
	 * queued under "book_cover" when missing or undecodable, and startDownload runs once, only if
	 * at least one cover was queued.
	 */
	private void downloadMissingCovers()
	{
		boolean toDownload = false;
		Iterator iterator = books.iterator();
		
		while (iterator.hasNext()) {
			MallBook book = (MallBook)iterator.next();
			File pic = new File(Util.getDataPath() + "/CourseImage/" + book.cover_filepath);
			
			if (!pic.exists()) {
				Constants.onlineUtil.queueDownload("book_cover", book.cover_filepath);
				toDownload = true;
				continue;
			}
			
			Bitmap bitmap = BitmapFactory.decodeFile(pic.getPath());
			
			if (bitmap == null) {
				Constants.onlineUtil.queueDownload("book_cover", book.cover_filepath);
				toDownload = true;
			}
		}
		
		if (toDownload) {
			Constants.onlineUtil.startDownload();
		}
	}
    
    /**
     * Integer division rounds down. Example: 7 learned of 20 gives 700/20 = 35, and 2 of 3 gives
     * 66.
     */
    private void computeProgress()
	{
		int i = 0;
		progressPercents = new ArrayList();
		
		for (i = 0; i < books.size(); i ++) {
			int learnedCount = DataUtil.getUserAssignBookStoryLearnedCount(user.id, ((MallBook)books.get(i)).course_id, ((MallBook)books.get(i)).book_id);
			int percent = 0;
			int total = ((MallBook)books.get(i)).stories_number;
			
			// A book with zero stories shows 0, which avoids dividing by zero. A learned count
			// above the total is capped at 100.
			if (total == 0) {
				percent = 0;
			} else if (learnedCount > total) {
				percent = 100;
			} else {
				percent = learnedCount * 100/total;
			}
			
			progressPercents.add(Integer.valueOf(percent));
		}
	}
	
    @Override
	public void finish()
	{
		super.finish();
		// The exit animation is set after super.finish, so every path that closes this screen
		// slides out.
		overridePendingTransition(R.anim.leftin, R.anim.rightout);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
		case R.id.title_left:
			finish();
			break;
        default:
            break;
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mall_my_book);

        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.my_course);
        ImageButton backButton = (ImageButton)findViewById(R.id.title_left);
        backButton.setOnClickListener(this);
        
        // Registered for the cover download action only, and unregistered in onDestroy.
        downloadReceiver = new DownloadReceiver(this);
        
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.norvevel.englishoral.v3.download_mall_cover");
        registerReceiver(downloadReceiver, mIntentFilter);
        
        user = DataUtil.getUserActivated();
		books = DataUtil.getMallMyBookList(user.id);
		// Must run after books is loaded and before the adapter is built, because the adapter
		// takes progressPercents as it stands.
		this.computeProgress();
		this.downloadMissingCovers();
		
		bookList = (RecyclerView)findViewById(R.id.my_book_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		bookList.setHasFixedSize(true);
		bookList.setLayoutManager(layoutManager);
		SpacingDecoration sbid = new SpacingDecoration(this, (int) getResources().getDimension(R.dimen.margin_medium));
		bookList.addItemDecoration(sbid);

		BookAdapter bookAdapter = new BookAdapter(this, books, progressPercents);
		bookAdapter.setOnBookClickListener(new BookClickListener(this));
		bookList.setAdapter(bookAdapter);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(downloadReceiver);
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
