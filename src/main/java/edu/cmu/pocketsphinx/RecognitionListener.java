package edu.cmu.pocketsphinx;

/**
 * Both result calls also carry a volume value.
 */
public interface RecognitionListener {
    /**
     * Called whenever new partial hypothesis is detected
     *
     * @param hypothesis partial hypothesis
     */
    void onPartialResult(Hypothesis hypothesis,int volume);

    /**
     * Called whenever final hypothesis is detected
     *
     * @param hypothesis final hypothesis
     */
    void onResult(Hypothesis hypothesis,int volume);


    /**
     * Called as speech begins and as it ends.
     */
    void onBeginningOfSpeech();
    void onEndOfSpeech();
}
