package com.norvevel.englishoral.v3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.util.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the catalogue, story packages from the stand-in server's content, the media player's durations. */
public class TestData {

	/** Imports the catalogue as the first launch does, and gives the media player each WAV file's real duration. */
	public static void setUp() throws Exception {
		// Runs the same import the first launch does.
		ExtApplication.application.firstLaunchSetup();
		// a raw resource reaches the player as a file descriptor: its source names the duration read from it
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				try {
					// Only the 44-byte header is read, at the resource's offset within the file.
					ByteBuffer header = ByteBuffer.allocate(44);
					new FileInputStream(fd).getChannel().read(header, offset);
					// The duration travels in the source's name as wav:<ms>, and wavDuration reads
					// it back.
					return "wav:" + duration(header.array());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(wavDuration(source), 0);
			}
		});
	}

	/** Unpacks the story's package as DownloadActivity leaves it, and makes its course the learner's unpacked course. */
	public static Story installStory(int storyId) throws IOException {
		Story story = DataUtil.getStory(storyId);
		// Package files are copied from the server content folder to Course/<course id>/<story id>
		// under the data path.
		copy(new File("stubs/server/content/" + storyId), new File(Util.getDataPath() + "/Course/" + story.course_id + "/" + storyId));
		Course course = DataUtil.getCourse(story.course_id);
		course.decompressed = true;
		ExtApplication.application.dbHelper.getRTCourseDao().update(course);
		User user = DataUtil.getUserActivated();
		user.learning_course_id = story.course_id;
		ExtApplication.application.dbHelper.getRTUserDao().update(user);
		return story;
	}

	/** Marks the story learned count times, last on that date, with those segment points. */
	public static void learn(int userId, int storyId, int count, String date, int... points) {
		UserStory us = DataUtil.getUserStory(userId, storyId);
		us.learn_count = count;
		us.learn_date = date;
		// First and last learning share the date.
		us.first_learn_date = date;
		us.progress = 100;
		ExtApplication.application.dbHelper.getRTUserStoryDao().update(us);
		for (int i = 0; i < points.length; i++) {
			// Segments are numbered from 1, with an empty note.
			DataUtil.updateUserStoryPoint(userId, storyId, i + 1, points[i], "");
		}
	}

	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) {
				copy(f, new File(to, f.getName()));
			}
		} else {
			// Existing files are replaced, so a repeated install overwrites.
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Runs the main looper until the condition holds (background threads post to it), or fails after 10 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// 500 tries of 20 ms make the 10 s limit. The condition is checked after each idle, before
		// any sleep.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The duration in ms of the WAV file (or raw resource) behind the data source. */
	static int wavDuration(DataSource source) {
		try {
			// The source's string is a private field, so it is read by reflection.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String path = (String) field.get(source);
			if (path.startsWith("wav:")) {
				return Integer.parseInt(path.substring(4));
			}
			byte[] header = new byte[44];
			// MediaPlayer.create(context, R.raw.x) names the resource
			DataInputStream in = new DataInputStream(path.startsWith("android.resource://")
					? ExtApplication.application.getResources().openRawResource(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)))
					: new FileInputStream(path));
			in.readFully(header);
			in.close();
			return duration(header);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static int duration(byte[] header) {
		// Data length (bytes 40) over byte rate (bytes 28), the layout Util.wavHeader writes:
		// 88200 bytes at 176400 a second gives 500 ms.
		return (int) (le(header, 40) * 1000L / le(header, 28));
	}

	private static long le(byte[] b, int at) {
		// An unsigned little-endian 32-bit read. A long keeps values above 2^31 positive and the
		// multiply by 1000 from overflowing.
		return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
	}
}
