// Stand-in for Umeng feedback's FeedbackAgent (com.umeng.fb), which no registry serves:
// the conversation is kept on the device and no developer ever answers.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public Conversation getDefaultConversation() {
		return new Conversation(context);
	}
}
