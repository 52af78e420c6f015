/*
 * Talks to the mall server on background threads and reports results as broadcasts whose action is
 * the app package plus a short name. fetchMallData downloads the catalogue JSON, replaces the four
 * Mall tables in one transaction, and then broadcasts the course and group actions it was given,
 * or course_load_failed. queueDownload collects downloads and startDownload sends them as one
 * batch, which writes images or unpacks story zips into the data folder and broadcasts each
 * finished kind once. The queue is guarded by its own lock, and each batch works on a copy of it.
 */
package com.norvevel.englishoral.v3.util;

import android.content.Intent;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.TableUtils;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DatabaseHelper;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.db.entity.MallCourse;
import com.norvevel.englishoral.v3.db.entity.MallGroup;
import com.norvevel.englishoral.v3.db.entity.MallStory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import dormeTix.simulator.Explorer;
import dormeTix.simulator.TextHandler;

/** Loads the mall's data and files from the server, on background threads; tells the screens by broadcasts. */
public class OnlineLoader {
	static final String SERVER = "http://www.oralapp.example/index.php/oral/";

	private final List<String[]> queue = new ArrayList<String[]>();
	/**
	 * The first start() sets this, and later calls do nothing, so the catalogue refresh runs once
	 * per loader instance.
	 */
	private boolean started;

	/** Refreshes the mall catalogue from the server once a run. */
	public void start() {
		if (!started) {
			started = true;
			updateMallData();
		}
	}

	/** Sends the downloads still queued. */
	public void resume() {
		startDownload();
	}

	/**
	 * Both methods fetch the same catalogue; they differ only in the two actions broadcast on
	 * success.
	 */
	public void loadMallData() {
		fetchMallData("refresh_local_mall", "refresh_local_mall_group");
	}

	public void updateMallData() {
		fetchMallData("upd_mall", "upd_mall_group");
	}

	/** kind: "book_cover" (file: cover_filepath), "story_icon" (file: <story id>_big.png) or "story_zip" (file: story id) */
	public void queueDownload(String kind, String file) {
		synchronized (queue) {
			queue.add(new String[] { kind, file });
		}
	}

	public void startDownload() {
		final List<String[]> jobs;
		synchronized (queue) {
			if (queue.isEmpty()) {
				return;
			}
			// Copying and clearing under the lock lets the worker run without holding it; jobs
			// queued while a batch runs wait for the next startDownload.
			jobs = new ArrayList<String[]>(queue);
			queue.clear();
		}
		new Thread() {
			@Override
			public void run() {
				// A linked set gives one broadcast per finished kind, in the order each kind first
				// finished. For example, three covers and then an icon send download_mall_cover
				// followed by download_mall_icon.
				Set<String> done = new LinkedHashSet<String>();
				for (String[] job : jobs) {
					try {
						if (job[0].equals("book_cover")) {
							save(SERVER + "mall/cover?file=" + URLEncoder.encode(job[1], "utf-8"), Util.getDataPath() + "/CourseImage/" + job[1]);
							done.add("download_mall_cover");
						} else if (job[0].equals("story_icon")) {
							// The story id is the part of the file name before the first
							// underscore, so 42_big.png gives 42, which rebuilds the local icon
							// path.
							save(SERVER + "mall/icon?file=" + URLEncoder.encode(job[1], "utf-8"), AppUtil.getStoryFilePath(Integer.parseInt(job[1].split("_")[0])));
							done.add("download_mall_icon");
						} else if (job[0].equals("story_zip")) {
							Util.createDirIfNotExists(Util.getDataPath() + "/Stories");
							new Decompress(open("http://app.example/index.php/oral/story/download?story_id=" + job[1]), Util.getDataPath() + "/Stories").unzip();
							done.add("download_mall_zip");
						}
					} catch (Exception e) {
						// A failed job is logged and skipped while the rest of the batch still
						// runs. Its kind is broadcast only if another job of that kind succeeded.
						e.printStackTrace();
					}
				}
				for (String action : done) {
					send(action);
				}
			}
		}.start();
	}

	public void submitReport(final String course, final String book, final String user) {
		new Thread() {
			@Override
			public void run() {
				try {
					new Explorer().explore(SERVER + "mall/report", "post", null, "course=" + URLEncoder.encode(course, "utf-8")
							+ "&book=" + URLEncoder.encode(book, "utf-8") + "&user=" + URLEncoder.encode(user, "utf-8"), new TextHandler("utf8", false));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void fetchMallData(final String courseAction, final String groupAction) {
		new Thread() {
			@Override
			public void run() {
				try {
					TextHandler handler = new TextHandler("utf8", false);
					new Explorer().explore(SERVER + "mall/getMallData", "get", null, null, handler);
					// The flag is set only after the catalogue has been stored, because an
					// exception while saving jumps to the catch first.
					saveMallData(new JSONObject(handler.getText()));
					ExtApplication.application.defaultSp.edit().putBoolean("first_download_mall_data", true).commit();
				} catch (Exception e) {
					e.printStackTrace();
					send("course_load_failed");
					// Returning here skips both success actions, so listeners receive only
					// course_load_failed.
					return;
				}
				send(courseAction);
				send(groupAction);
			}
		}.start();
	}

	/** Replaces the Mall* tables with the catalogue (its keys are the tables' column names). */
	private static synchronized void saveMallData(final JSONObject jo) throws Exception {
		final DatabaseHelper db = ExtApplication.application.dbHelper;
		// Because the method is static and synchronized, two fetches can't interleave their
		// writes. The transaction rolls back the clearing of all four tables if any table fails.
		TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Void>() {
			public Void call() throws Exception {
				replace(MallCourse.class, jo.getJSONArray("courses"));
				replace(MallBook.class, jo.getJSONArray("books"));
				replace(MallGroup.class, jo.getJSONArray("groups"));
				replace(MallStory.class, jo.getJSONArray("stories"));
				return null;
			}
		});
	}

	private static void replace(Class cls, JSONArray rows) throws Exception {
		DatabaseHelper db = ExtApplication.application.dbHelper;
		TableUtils.clearTable(db.getConnectionSource(), cls);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Object entity = cls.newInstance();
			// Each public field whose name is a key in the row is filled: Integer and Boolean
			// fields from the JSON int or boolean, and other fields from the string. Fields
			// missing from the row keep their default value.
			for (Field f : cls.getFields()) {
				if (row.has(f.getName())) {
					f.set(entity, f.getType() == Integer.class ? Integer.valueOf(row.getInt(f.getName()))
							: f.getType() == Boolean.class ? Boolean.valueOf(row.getBoolean(f.getName())) : row.getString(f.getName()));
				}
			}
			db.getRuntimeExceptionDao(cls).create(entity);
		}
	}

	private static InputStream open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 becomes an IOException carrying the URL and code, so the
		// batch's catch skips that job.
		if (conn.getResponseCode() != 200) {
			throw new IOException(url + ": " + conn.getResponseCode());
		}
		return conn.getInputStream();
	}

	private static void save(String url, String path) throws IOException {
		InputStream in = open(url);
		File file = new File(path);
		Util.createDirIfNotExists(file.getParent());
		FileOutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[8192];
		int len;
		try {
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			file.delete(); // a truncated image would count as downloaded
			throw e;
		} finally {
			out.close();
			in.close();
		}
	}

	private static void send(String action) {
		// Actions are namespaced under the app package; GroupStoryRefreshReceiver, for example,
		// tells them apart by suffix.
		ExtApplication.application.sendBroadcast(new Intent("com.norvevel.englishoral.v3." + action));
	}
}
