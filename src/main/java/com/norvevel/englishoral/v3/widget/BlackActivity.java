/*
 * Full-screen black page that keeps the display on. It closes on any touch, on back, on a
 * "black_screen" broadcast, or on resuming after a pause not caused by back. The result stays
 * RESULT_CANCELED unless the user leaves by touch or back, which sets RESULT_FIRST_USER. A pause
 * not caused by back also broadcasts "story_view_stop".
 */
package com.norvevel.englishoral.v3.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 黑色页面，用来临时黑屏
 * 当点击屏幕时关闭页面
 * 收到名称为black_screen的广播时，关闭页面
 * 当页面非因返回而暂停时，发出一个名称为story_view_stop的广播
 */
public class BlackActivity extends Activity {
	private boolean paused;
	private boolean backpressed;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout view = new LinearLayout(this);
        view.setBackgroundColor(getResources().getColor(android.R.color.black));
        setContentView(view);
        
        receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering here and nulling the field keeps onDestroy from unregistering the
				// same receiver a second time.
				BlackActivity.this.unregisterReceiver(receiver);
				receiver = null;
				BlackActivity.this.finish();
			}
        };
        IntentFilter filter = new IntentFilter("black_screen");
        registerReceiver(receiver, filter);
        
        setResult(RESULT_CANCELED);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch goes through onBackPressed, so it sets the same result and flag as the back
		// key.
		onBackPressed();
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// backpressed is set before finish, so the pause that follows a back or a touch sends no
		// stop broadcast.
		if(!backpressed) {
			paused = true;
			Intent intent = new Intent("story_view_stop");
			sendBroadcast(intent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(paused) {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_FIRST_USER);
		backpressed = true;
		finish();
	}
	
	BroadcastReceiver receiver;
}
