// Stand-in for pocketsphinx-android's Hypothesis (the real one wraps the native decoder's result).
// It carries the words heard, upper-case, separated by single spaces.
package edu.cmu.pocketsphinx;

public class Hypothesis {
	private String hypstr;

	public Hypothesis(String hypstr) {
		this.hypstr = hypstr;
	}

	public String getHypstr() {
		return hypstr;
	}
}
