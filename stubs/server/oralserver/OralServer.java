/*
 * Stand-in for the app's course and sync server (the real one can't be had), for tests and the start
 * command only. Listens on 127.0.0.1:80; the JVM maps app.example and www.oralapp.example there through
 * -Djdk.net.hosts.file=stubs/hosts. Files come from stubs/server/ (relative to the project root):
 * content/<story id>/ (story packages, zipped on the fly), tips.txt, avatar.png, mall.json, mall/.
 * Learners' progress is kept in memory.
 */
package oralserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OralServer implements HttpHandler {
	static final String PREFIX = "/index.php/oral/";
	static final File DIR = new File("stubs/server");
	static final String KEY = "oralserver.server";
	static OralServer handler;
	// user id -> story id -> {story_id, learn_count, lastest_learn}
	static final Map<Integer, Map<Integer, JSONObject>> stories = new HashMap<Integer, Map<Integer, JSONObject>>();
	// user id -> story_id * 1000 + segment_id -> {story_id, segment_id, point}
	static final Map<Integer, Map<Integer, JSONObject>> points = new HashMap<Integer, Map<Integer, JSONObject>>();
	static final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

	/**
	 * Starts the server once per JVM. Robolectric loads this class again in each sandbox, so the running
	 * HttpServer is kept in the system properties and the copy of this class that called last serves it
	 * (with its own store).
	 */
	public static synchronized void startOnce() {
		Properties props = System.getProperties();
		synchronized (props) {
			HttpServer server = (HttpServer) props.get(KEY);
			if (server == null) {
				try {
					server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				server.start();
				props.put(KEY, server);
			}
			if (handler == null)
				handler = new OralServer();
			if (props.get(KEY + ".handler") != handler) {
				if (props.get(KEY + ".handler") != null)
					server.removeContext("/");
				server.createContext("/", handler);
				props.put(KEY + ".handler", handler);
			}
		}
	}

	public static synchronized void reset() {
		stories.clear();
		points.clear();
		reports.clear();
	}

	/** The user's stored {story_id, learn_count, lastest_learn} objects, by story id. */
	public static synchronized List<JSONObject> userStories(int userId) {
		return new ArrayList<JSONObject>(map(stories, userId).values());
	}

	/** The user's stored {story_id, segment_id, point} objects of a story, by segment id. */
	public static synchronized List<JSONObject> storyPoints(int userId, int storyId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : map(points, userId).values())
			if (o.optInt("story_id") == storyId)
				list.add(o);
		return list;
	}

	public static synchronized void putUserStory(int userId, int storyId, int learnCount, String lastestLearn) {
		try {
			map(stories, userId).put(storyId, new JSONObject().put("story_id", storyId)
					.put("learn_count", learnCount).put("lastest_learn", lastestLearn));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized void putStoryPoint(int userId, int storyId, int segmentId, int point) {
		try {
			map(points, userId).put(storyId * 1000 + segmentId, new JSONObject()
					.put("story_id", storyId).put("segment_id", segmentId).put("point", point));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The reports posted to mall/report, each {course, book, user}. */
	public static synchronized List<Map<String, String>> reports() {
		return new ArrayList<Map<String, String>>(reports);
	}

	static Map<Integer, JSONObject> map(Map<Integer, Map<Integer, JSONObject>> all, int userId) {
		Map<Integer, JSONObject> m = all.get(userId);
		if (m == null) {
			m = new TreeMap<Integer, JSONObject>();
			all.put(userId, m);
		}
		return m;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			byte[] in = readAll(ex.getRequestBody());
			String body = new String(in, "UTF-8");
			synchronized (OralServer.class) {
				answer(ex, name, query, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error".getBytes());
		}
		ex.close();
	}

	void answer(HttpExchange ex, String name, Map<String, String> query, String body) throws Exception {
		int user = 0;
		try {
			user = Integer.parseInt(ex.getRequestHeaders().getFirst("userid"));
		} catch (Exception e) {
		}
		String data = body.indexOf('=') < 0 ? "" : body.substring(body.indexOf('=') + 1);
		if (name.equals("story/download")) {
			String id = query.get("story_id");
			File dir = new File(DIR, "content/" + id);
			if (id == null || !id.matches("\\d+") || !dir.isDirectory()) {
				notFound(ex);
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			addToZip(zip, dir, id + "/");
			zip.close();
			send(ex, 200, "application/zip", out.toByteArray());
		} else if (name.equals("login/getOralTips")) {
			List<String> tips = new ArrayList<String>();
			for (String line : Files.readAllLines(new File(DIR, "tips.txt").toPath()))
				if (!line.trim().isEmpty())
					tips.add(line.trim());
			String tip = tips.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % tips.size());
			json(ex, new JSONObject().put("tip_content", tip));
		} else if (name.equals("story/getUserStory")) {
			json(ex, new JSONObject().put("userStoryList", new JSONArray(userStories(user))));
		} else if (name.equals("story/getStoryPoints")) {
			json(ex, new JSONObject().put("pointList", new JSONArray(storyPoints(user, Integer.parseInt(data.trim())))));
		} else if (name.equals("story/postUserStory")) {
			JSONArray arr = new JSONArray(data);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				putUserStory(user, o.getInt("story_id"), o.getInt("learn_count"), o.getString("lastest_learn"));
			}
			json(ex, new JSONObject().put("status", 1));
		} else if (name.equals("story/postStoryPoints")) {
			JSONArray arr = new JSONArray(data);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				putStoryPoint(user, o.getInt("story_id"), o.getInt("segment_id"), o.getInt("point"));
			}
			json(ex, new JSONObject().put("status", 1));
		} else if (name.equals("login/signIn")) {
			Map<String, String> fields = form(body);
			String account = fields.get("account");
			String password = fields.get("password");
			if (account == null || account.isEmpty() || password == null || password.trim().isEmpty()) {
				json(ex, new JSONObject().put("status", 0).put("msg", "账号或密码错误"));
				return;
			}
			json(ex, new JSONObject().put("status", 1).put("user_id", 1000 + Math.abs(account.hashCode() % 900000))
					.put("nickname", account).put("avatar", "http://www.oralapp.example" + PREFIX
							+ "login/avatar?account=" + URLEncoder.encode(account, "UTF-8")));
		} else if (name.equals("login/avatar")) {
			file(ex, new File(DIR, "avatar.png"), "image/png");
		} else if (name.equals("mall/getMallData")) {
			file(ex, new File(DIR, "mall.json"), "application/json; charset=utf-8");
		} else if (name.equals("mall/cover") || name.equals("mall/icon")) {
			String fileName = query.get("file");
			String sub = name.equals("mall/cover") ? "mall/covers/" : "mall/icons/";
			if (fileName == null || fileName.contains("/") || fileName.contains("\\"))
				notFound(ex);
			else
				file(ex, new File(DIR, sub + fileName), "image/png");
		} else if (name.equals("mall/report")) {
			reports.add(form(body));
			json(ex, new JSONObject().put("status", 1));
		} else if (name.equals("mall/redeemCode")) {
			json(ex, new JSONObject().put("status", 0).put("msg", "兑换码无效"));
		} else {
			notFound(ex);
		}
	}

	static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		ZipEntry e = new ZipEntry(prefix);
		e.setTime(1700000000000L);
		zip.putNextEntry(e);
		zip.closeEntry();
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addToZip(zip, f, prefix + f.getName() + "/");
			} else {
				e = new ZipEntry(prefix + f.getName());
				e.setTime(1700000000000L);
				zip.putNextEntry(e);
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void file(HttpExchange ex, File f, String type) throws IOException {
		if (f.isFile())
			send(ex, 200, type, Files.readAllBytes(f.toPath()));
		else
			notFound(ex);
	}

	static void json(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
	}

	static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found".getBytes());
	}

	static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
