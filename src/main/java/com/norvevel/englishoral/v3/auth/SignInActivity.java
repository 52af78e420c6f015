/*
 * Signs a learner in against the server and makes that account the local active user. A click
 * checks that both fields are filled, then a worker thread posts the URL-encoded account and
 * password with Explorer.explore and parses the text held by the TextHandler as JSON. On status 1
 * the returned nickname and avatar are merged into the local user row, which is created if
 * missing. The row is saved and activated, a progress_update broadcast goes out, result 2 is set
 * and the screen closes. Refusals and errors reach the user only as toasts posted to the UI thread
 * through showMessage.
 */
package com.norvevel.englishoral.v3.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.ui.ScheduleActivity;

import java.net.URLEncoder;

import dormeTix.simulator.Explorer;
import dormeTix.simulator.TextHandler;

import org.json.JSONObject;

/** Signs the learner in with the server and makes that account the active user. */
public class SignInActivity extends Activity implements View.OnClickListener {
	private EditText accountText;
	private EditText passwordText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_activity);
		accountText = (EditText) findViewById(R.id.account);
		passwordText = (EditText) findViewById(R.id.password);
		findViewById(R.id.sign_in_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The account is trimmed but the password is kept exactly as typed, so spaces inside or
		// around a password are sent.
		final String account = accountText.getText().toString().trim();
		final String password = passwordText.getText().toString();
		if (account.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.sign_in_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Network and database work run off the UI thread, so any toast from inside run has to go
		// through showMessage.
		new Thread() {
			@Override
			public void run() {
				try {
					TextHandler handler = new TextHandler("utf8", false);
					new Explorer().explore("http://www.oralapp.example/index.php/oral/login/signIn", "post", null,
							"account=" + URLEncoder.encode(account, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8"), handler);
					JSONObject jo = new JSONObject(handler.getText());
					// Any status other than 1 is a refusal: the server's msg is shown, and nothing
					// local is written.
					if (jo.getInt("status") != 1) {
						showMessage(jo.getString("msg"));
						return;
					}
					int userId = jo.getInt("user_id");
					// An existing row keeps its local fields, such as learning_course_id and
					// push_story_count; only nickname and avatar are overwritten below.
					User user = DataUtil.getUser(userId);
					if (user == null) {
						user = new User();
						user.id = userId;
					}
					user.nickname = jo.getString("nickname");
					user.avatar = jo.getString("avatar");
					// A learning_course_id of 0 means no course has been chosen yet. In that case
					// the default user's course is copied, so if user 1 learns course 55, a newly
					// signed-in account starts on 55. This relies on the default user row that
					// firstLaunchSetup creates.
					if (user.learning_course_id == 0) {
						user.learning_course_id = DataUtil.getUser(Constants.DEFAULT_USER_ID).learning_course_id;
					}
					// createOrUpdate stores the row whether it came from the database or was built
					// just above.
					ExtApplication.application.dbHelper.getRTUserDao().createOrUpdate(user);
					DataUtil.setUserActivated(userId);
					sendBroadcast(new Intent("com.norvevel.englishoral.v3.progress_update"));
					// Result 2 tells the starting activity that the sign-in succeeded.
					setResult(2);
					// from the settings the learner goes on to the schedule; the mall only asks for the sign-in
					if (!getIntent().getBooleanExtra("OnlyLogin", false)) {
						startActivity(new Intent(SignInActivity.this, ScheduleActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					showMessage(getString(R.string.sign_in_failed));
				}
			}
		}.start();
	}

	/**
	 * Posts the toast to the UI thread, because callers run on the worker thread started in
	 * onClick.
	 */
	private void showMessage(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SignInActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
