/*
 * Feedback conversation screen. The feedback agent's default conversation is synced on create and
 * after each send. Both sync callbacks redraw the list from the conversation's reply list, so the
 * learner's own messages and the developers' replies appear together.
 */
package com.norvevel.englishoral.v3.setting;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.norvevel.englishoral.v3.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

/** The conversation with the developers. */
public class FeedbackActivity extends ListActivity implements View.OnClickListener, Conversation.SyncListener {
	private Conversation conversation;
	private ArrayAdapter<String> adapter;
	private EditText input;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		input = (EditText) findViewById(R.id.feedback_input);
		findViewById(R.id.feedback_send).setOnClickListener(this);
		conversation = new FeedbackAgent(this).getDefaultConversation();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		conversation.sync(this);
	}

	private void showReplies() {
		// Rebuilds the list from scratch each time, so it always mirrors the conversation's
		// current reply list.
		adapter.clear();
		for (Reply reply : conversation.getReplyList()) {
			adapter.add(reply.content);
		}
	}

	@Override
	public void onClick(View v) {
		String content = input.getText().toString().trim();
		// Blank or all-space input is ignored without any message.
		if (content.length() == 0) {
			return;
		}
		conversation.addUserReply(content);
		input.setText("");
		// The new message is shown at once, before the sync result arrives.
		showReplies();
		// The sync calls back into onReceiveDevReply or onSendUserReply, which redraw the list
		// again.
		conversation.sync(this);
	}

	@Override
	public void onReceiveDevReply(List<DevReply> replies) {
		showReplies();
	}

	@Override
	public void onSendUserReply(List<Reply> replies) {
		showReplies();
	}
}
