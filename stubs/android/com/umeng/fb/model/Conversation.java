// Stand-in for Umeng feedback's Conversation (com.umeng.fb.model), which no registry serves.
// The replies are kept in the app's SharedPreferences ("umeng_feedback", a JSON array);
// sync() marks the user's unsent replies sent and no developer reply ever arrives.
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class Conversation {
	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> replies);

		void onSendUserReply(List<Reply> replies);
	}

	private final SharedPreferences sp;
	private final List<Reply> replies = new ArrayList<Reply>();

	public Conversation(Context context) {
		sp = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
		load();
	}

	/** All replies, oldest first; the same list object stays up to date. */
	public List<Reply> getReplyList() {
		return replies;
	}

	public void addUserReply(String content) {
		load();
		replies.add(new Reply(content, Reply.TYPE_USER_REPLY, Reply.STATUS_NOT_SENT,
				System.currentTimeMillis()));
		save();
	}

	/**
	 * Unlike Umeng's sync, which uploads replies over the network, this one only rewrites the
	 * stored array before posting both listener calls to the main thread.
	 */
	public void sync(final SyncListener listener) {
		load();
		final List<Reply> sent = new ArrayList<Reply>();
		for (Reply r : replies) {
			if (Reply.TYPE_USER_REPLY.equals(r.type) && Reply.STATUS_NOT_SENT.equals(r.status)) {
				r.status = Reply.STATUS_SENT;
				sent.add(r);
			}
		}
		save();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSendUserReply(sent);
				listener.onReceiveDevReply(new ArrayList<DevReply>());
			}
		});
	}

	private void load() {
		replies.clear();
		try {
			JSONArray a = new JSONArray(sp.getString("replies", "[]"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				String type = o.getString("type");
				if (Reply.TYPE_DEV_REPLY.equals(type))
					replies.add(new DevReply(o.getString("content"), o.getLong("created_at")));
				else
					replies.add(new Reply(o.getString("content"), type, o.getString("status"),
							o.getLong("created_at")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void save() {
		JSONArray a = new JSONArray();
		try {
			for (Reply r : replies) {
				a.put(new JSONObject().put("content", r.content).put("type", r.type)
						.put("status", r.status).put("created_at", r.created_at));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sp.edit().putString("replies", a.toString()).commit();
	}
}
