// Stand-in for Umeng update's UpdateResponse (com.umeng.update), which no registry serves:
// what the update server said about a newer version.
package com.umeng.update;

public class UpdateResponse {
	public String version;
	public String updateLog;
}
