// Stand-in for the modified pocketsphinx-android's SpeechRecognizer. There is no native decoder
// here: while listening it records the microphone (AudioRecord) into the record file, and the words
// come from speak(), which stands for the person speaking. A search hears the words that are both
// 1-grams of its ARPA model and in the dictionary. Listener calls are posted to the main thread.
package edu.cmu.pocketsphinx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpeechRecognizer {
	private static final String TAG = "SpeechRecognizer";
	private static final int BEGIN = 0, PARTIAL = 1, END = 2, RESULT = 3;

	private static final List<String> spoken = new ArrayList<String>();

	/**
	 * Stands for the person speaking into the microphone (only a test or a try calls it). The words
	 * are heard by the search that is listening now, or else by the next startListening; words still
	 * unheard when stop() comes are heard before the result. cancel() forgets them.
	 */
	public static void speak(String words) {
		synchronized (spoken) {
			for (String word : words.trim().split("\\s+")) {
				if (word.length() > 0) {
					spoken.add(word.toUpperCase());
				}
			}
		}
	}

	private static List<String> takeSpoken() {
		synchronized (spoken) {
			List<String> words = new ArrayList<String>(spoken);
			spoken.clear();
			return words;
		}
	}

	private final Set<String> dictionary;
	private final int sampleRate;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<RecognitionListener> listeners = new ArrayList<RecognitionListener>();
	private final Map<String, Set<String>> searches = new HashMap<String, Set<String>>();
	private String recordFilePath;
	private RecordThread recorder;
	private Set<String> vocabulary;
	private final List<String> heard = new ArrayList<String>();
	private volatile int volume;

	SpeechRecognizer(Set<String> dictionary, int sampleRate) {
		this.dictionary = dictionary;
		this.sampleRate = sampleRate;
	}

	public void addListener(RecognitionListener listener) {
		listeners.add(listener);
	}

	/** The 1-grams of the ARPA model (and in the dictionary) are the words this search hears. */
	public void addNgramSearch(String name, File file) throws IOException {
		// Only the text ARPA format is parsed here; pocketsphinx itself also loads binary language
		// models.
		Set<String> words = new HashSet<String>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		boolean unigrams = false;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("\\")) {
				unigrams = line.equals("\\1-grams:");
			} else if (unigrams && line.length() > 0) {
				String word = line.split("\\s+")[1].toUpperCase();
				if (dictionary.contains(word)) {
					words.add(word);
				}
			}
		}
		reader.close();
		searches.put(name, words);
	}

	public void setRecordFilePath(String path) {
		recordFilePath = path;
	}

	public boolean startListening(String searchName) {
		return startListening(searchName, null);
	}

	/** onStarted is posted to the main thread once the microphone records. */
	public synchronized boolean startListening(String searchName, Runnable onStarted) {
		if (recorder != null) {
			return false;
		}
		vocabulary = searches.get(searchName);
		if (vocabulary == null) {
			vocabulary = new HashSet<String>();
		}
		heard.clear();
		volume = 0;
		recorder = new RecordThread(recordFilePath, onStarted);
		recorder.start();
		return true;
	}

	/** Ends listening; onResult gets the words heard (empty when none). */
	public synchronized boolean stop() {
		if (!stopRecorder()) {
			return false;
		}
		hear(takeSpoken());
		post(RESULT, TextUtils.join(" ", heard), volume);
		return true;
	}

	/** Ends listening without a result and forgets what was said. */
	public synchronized boolean cancel() {
		if (!stopRecorder()) {
			return false;
		}
		takeSpoken();
		heard.clear();
		return true;
	}

	private boolean stopRecorder() {
		if (recorder == null) {
			return false;
		}
		recorder.running = false;
		try {
			recorder.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		recorder = null;
		return true;
	}

	/** Plays the record file (16-bit mono PCM) on a background thread. */
	public void playCurrentRecordedFile() {
		final String path = recordFilePath;
		new Thread() {
			@Override
			public void run() {
				int bufSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT), 4096);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
				try {
					InputStream in = new FileInputStream(path);
					track.play();
					byte[] buf = new byte[bufSize];
					int n;
					while ((n = in.read(buf)) > 0) {
						track.write(buf, 0, n);
					}
					in.close();
					track.stop();
				} catch (IOException e) {
					Log.e(TAG, "play " + path, e);
				}
				track.release();
			}
		}.start();
	}

	// The spoken words arrive: the ones the search can hear make the hypothesis.
	private void hear(List<String> words) {
		if (words.isEmpty()) {
			return;
		}
		post(BEGIN, null, volume);
		for (String word : words) {
			if (vocabulary.contains(word)) {
				heard.add(word);
			}
			post(PARTIAL, TextUtils.join(" ", heard), volume);
		}
		post(END, null, volume);
	}

	private void post(final int event, final String hypstr, final int vol) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RecognitionListener listener : listeners) {
					switch (event) {
					case BEGIN:
						listener.onBeginningOfSpeech();
						break;
					case PARTIAL:
						listener.onPartialResult(new Hypothesis(hypstr), vol);
						break;
					case END:
						listener.onEndOfSpeech();
						break;
					default:
						listener.onResult(new Hypothesis(hypstr), vol);
					}
				}
			}
		});
	}

	// Reads the microphone in 100 ms blocks, writes them little-endian to the record file and
	// takes the words spoken meanwhile.
	private class RecordThread extends Thread {
		volatile boolean running = true;
		private final String path;
		private final Runnable onStarted;

		RecordThread(String path, Runnable onStarted) {
			this.path = path;
			this.onStarted = onStarted;
		}

		@Override
		public void run() {
			int bufSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), sampleRate / 2);
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
			short[] samples = new short[sampleRate / 10];
			byte[] bytes = new byte[samples.length * 2];
			try {
				OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
				record.startRecording();
				if (onStarted != null) {
					mainHandler.post(onStarted);
				}
				long start = System.currentTimeMillis();
				long total = 0;
				while (running) {
					int n = record.read(samples, 0, samples.length);
					if (n > 0) {
						double sum = 0;
						for (int i = 0; i < n; i++) {
							bytes[2 * i] = (byte) samples[i];
							bytes[2 * i + 1] = (byte) (samples[i] >> 8);
							sum += (double) samples[i] * samples[i];
						}
						out.write(bytes, 0, 2 * n);
						volume = (int) Math.min(10, Math.sqrt(sum / n) / 300);
						total += n;
					}
					hear(takeSpoken());
					// Keep to real time when reads don't block (or fail).
					long ahead = total * 1000 / sampleRate - (System.currentTimeMillis() - start);
					Thread.sleep(n > 0 ? Math.max(ahead, 0) : 5);
				}
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "record " + path, e);
			} catch (InterruptedException e) {
				Log.e(TAG, "record " + path, e);
			}
			record.stop();
			record.release();
		}
	}
}
