package edu.cmu.pocketsphinx;

public interface RecognitionListenerA {
    /**
     * Called whenever new partial hypothesis is detected
     *
     * @param hypothesis partial hypothesis
     */
    void onPartialResult(Hypothesis hypothesis,int current);

    /**
     * Called whenever final hypothesis is detected
     *
     * @param hypothesis final hypothesis
     */
    void onResult(Hypothesis hypothesis,int vuIndex);


    void onBeginningOfSpeech();
    void onEndOfSpeech();
}
