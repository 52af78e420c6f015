// Stand-in for Umeng feedback's DevReply (com.umeng.fb.model), which no registry serves:
// a developer's answer (the stand-in never receives one).
package com.umeng.fb.model;

public class DevReply extends Reply {
	public DevReply(String content, long created_at) {
		super(content, TYPE_DEV_REPLY, STATUS_SENT, created_at);
	}
}
