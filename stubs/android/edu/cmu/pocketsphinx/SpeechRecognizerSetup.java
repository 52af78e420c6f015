// Stand-in for the modified pocketsphinx-android's SpeechRecognizerSetup (the real one configures
// the native decoder). It keeps the sample rate and the dictionary; the acoustic model folder must
// exist but is not read, and the other decoder settings are accepted and ignored.
package edu.cmu.pocketsphinx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class SpeechRecognizerSetup {
	private File acousticModel;
	private File dictionary;
	private int sampleRate = 16000;

	public static SpeechRecognizerSetup defaultSetup() {
		return new SpeechRecognizerSetup();
	}

	public SpeechRecognizerSetup setAcousticModel(File model) {
		acousticModel = model;
		return this;
	}

	public SpeechRecognizerSetup setDictionary(File dictionary) {
		this.dictionary = dictionary;
		return this;
	}

	public SpeechRecognizerSetup setBoolean(String key, boolean value) {
		return this;
	}

	public SpeechRecognizerSetup setFloat(String key, double value) {
		if (key.equals("-samprate")) {
			sampleRate = (int) value;
		}
		return this;
	}

	public SpeechRecognizerSetup setInteger(String key, int value) {
		return this;
	}

	/** The dictionary has a line per word: WORD, white space, phones. */
	public SpeechRecognizer getRecognizer() throws IOException {
		if (acousticModel == null || !acousticModel.isDirectory()) {
			throw new IOException("no acoustic model: " + acousticModel);
		}
		if (dictionary == null) {
			throw new IOException("no dictionary");
		}
		Set<String> words = new HashSet<String>();
		BufferedReader reader = new BufferedReader(new FileReader(dictionary));
		String line;
		while ((line = reader.readLine()) != null) {
			// Variants like WORD(2) become separate words here; pocketsphinx reads them as other
			// pronunciations of WORD.
			String word = line.trim().split("\\s+")[0];
			if (word.length() > 0) {
				words.add(word.toUpperCase());
			}
		}
		reader.close();
		return new SpeechRecognizer(words, sampleRate);
	}
}
