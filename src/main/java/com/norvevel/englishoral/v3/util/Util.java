/*
 * Static helpers used across the app: storage paths, a delayed background task, network and device
 * checks, the stored daily tip, the spaced review schedule, drawing helpers, the device's
 * recording rate, a file's MD5, and mp3-to-wav decoding. Several of them read the application
 * singleton for its context or default preferences. decodeAudio and wavHeader work together: the
 * decoder collects 16-bit PCM samples and the header describes them, giving a 44-byte header
 * followed by the data.
 */
package com.norvevel.englishoral.v3.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.norvevel.englishoral.v3.core.ExtApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public class Util {

	/** days until the next review after the n-th learning; none after the last */
	private static final int[] reviewIntervals = { 1, 2, 4, 7, 15, 30 };

	public static String getDataPath() {
		// This is the storage root; mall covers, story icons and unpacked stories are written to
		// subfolders of it.
		return Environment.getExternalStorageDirectory().getPath() + "/EnglishOral";
	}

	public static boolean createDirIfNotExists(String path) {
		File dir = new File(path);
		// Returns true when the folder already exists or was just created, and false when mkdirs
		// fails, for example when a file of that name is in the way.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Runs the task once, on a background thread, after the delay. */
	public static void performTaskAfterDelay(final Runnable task, final long delay) {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					// An interrupt during the wait drops the task instead of running it early.
					return;
				}
				task.run();
			}
		}.start();
	}

	public static boolean isDeviceOnline() {
		ConnectivityManager cm = (ConnectivityManager) ExtApplication.application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When no network is active the result is null, so both checks are needed.
		return info != null && info.isConnected();
	}

	public static String getDeviceToken() {
		return Settings.Secure.getString(ExtApplication.application.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** getTip(null) returns the stored daily tip; getTip(tip) stores it. */
	public static String getTip(String tip) {
		// A null argument reads the tip; any other value is stored and then returned.
		if (tip == null) {
			return ExtApplication.application.defaultSp.getString("daily_tip", null);
		}
		ExtApplication.application.defaultSp.edit().putString("daily_tip", tip).commit();
		return tip;
	}

	public static String getDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/** The next review after the learnCount-th learning on a spaced schedule, null when there is none. */
	public static Date getReviewDate(Date learnDate, int learnCount) {
		// learnCount must be between 1 and 6. For example, learnCount 3 adds reviewIntervals[2],
		// which is 4 days, while 0 or 7 returns null.
		if (learnCount < 1 || learnCount > reviewIntervals.length) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(learnDate);
		// Adding days through Calendar carries over month and year boundaries, and the time of day
		// is kept.
		calendar.add(Calendar.DAY_OF_MONTH, reviewIntervals[learnCount - 1]);
		return calendar.getTime();
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	public static int dpToPx(int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5.0, which becomes 5. The density comes from the system resources.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/** A new round bitmap of the given diameter; the caller recycles the original. */
	public static Bitmap toRoundBitmap(Bitmap bitmap, int diameter) {
		Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
		// The circle drawn first acts as a mask: SRC_IN keeps the bitmap's pixels only where the
		// circle is opaque. The whole source is scaled to diameter by diameter, so a non-square
		// bitmap is stretched.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, diameter, diameter), paint);
		return output;
	}

	/** The first common recording rate that the device accepts. */
	public static int getDeviceAudioRate() {
		int[] rates = { 16000, 44100, 22050, 11025, 8000 };
		for (int rate : rates) {
			// getMinBufferSize returns a negative error code for a rate the device can't record,
			// so a positive size means the rate is usable. 16000 is tried first and is also the
			// fallback when no rate passes.
			if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
				return rate;
			}
		}
		return rates[0];
	}

	public static String md5File(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				digest.update(buf, 0, len);
			}
			in.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// With %02x each byte becomes two hex digits, keeping leading zeros, so the
				// 16-byte digest gives 32 lowercase characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this only turns the checked exception
			// into an IOException.
			throw new IOException(e);
		}
	}

	/** Decodes the mp3 to a wav file in the app's cache, reusing an earlier result; returns the wav's path. */
	public static String decodeAudio(String mp3Path) throws IOException {
		File mp3 = new File(mp3Path);
		// The cache name joins the hex hash of the full path with the file name, so mp3s with the
		// same name in different folders map to different wavs unless their path hashes collide.
		File wav = new File(ExtApplication.application.getCacheDir(), Integer.toHexString(mp3Path.hashCode()) + "_" + mp3.getName() + ".wav");
		// An existing wav is returned as is; it is only ever created by renaming a fully written
		// temp file below.
		if (wav.exists()) {
			return wav.getPath();
		}
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int rate = 0, channels = 0;
		Bitstream bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(mp3)));
		try {
			Decoder decoder = new Decoder();
			Header header;
			while ((header = bitstream.readFrame()) != null) {
				SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				// Rate and channel count are read from every frame, so the header uses the values
				// of the last frame.
				rate = samples.getSampleFrequency();
				channels = samples.getChannelCount();
				short[] buf = samples.getBuffer();
				for (int i = 0; i < samples.getBufferLength(); i++) {
					// Each 16-bit sample is written low byte first, the little-endian order that
					// wav data uses; 0x1234, for example, becomes 0x34 then 0x12.
					pcm.write(buf[i] & 0xff);
					pcm.write((buf[i] >> 8) & 0xff);
				}
				bitstream.closeFrame();
			}
		} catch (JavaLayerException e) {
			throw new IOException("can't decode " + mp3Path, e);
		} finally {
			try {
				bitstream.close();
			} catch (JavaLayerException e) {
			}
		}
		// An mp3 with no decodable frame throws instead of caching an empty wav.
		if (pcm.size() == 0) {
			throw new IOException("no audio in " + mp3Path);
		}
		// Writing to a .tmp file and renaming it afterwards means an interrupted write never
		// leaves a partial file under the cached name.
		File tmp = new File(wav.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(wavHeader(pcm.size(), rate, channels));
			pcm.writeTo(out);
		} finally {
			out.close();
		}
		tmp.renameTo(wav);
		return wav.getPath();
	}

	private static byte[] wavHeader(int dataLength, int rate, int channels) {
		// This is bytes per second of 16-bit PCM; for example, 44100 Hz stereo gives 44100 × 2 × 2
		// = 176400.
		int byteRate = rate * channels * 2;
		int[] fields = { 0x46464952, 36 + dataLength, 0x45564157, 0x20746d66, 16,
				1 | (channels << 16), rate, byteRate, (channels * 2) | (16 << 16), 0x61746164, dataLength };
		byte[] header = new byte[44];
		// Each of the 11 ints is written low byte first across 4 bytes, so together they fill
		// exactly the 44-byte header.
		for (int i = 0; i < fields.length; i++) {
			for (int b = 0; b < 4; b++) {
				header[i * 4 + b] = (byte) (fields[i] >> (8 * b));
			}
		}
		return header;
	}
}
