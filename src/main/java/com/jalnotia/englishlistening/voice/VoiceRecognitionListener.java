package com.jalnotia.englishlistening.voice;

/**
 * Events of one recognition attempt of BaseVoiceRecognizer, delivered on the main thread.
 */
public interface VoiceRecognitionListener {
    void onReadyForSpeech();

    void onStartOfSpeech();

    /**
     * levelSpeech is the input level in dB, about -2 (silence) to 10 (loud).
     */
    void onSpeeching(double levelSpeech);

    /**
     * confidence is the best similarity (0..1) between the expected phrase and a recognized
     * alternative; result is that alternative.
     */
    void onResultOfSpeech(double confidence, String result);

    void onErrorOfSpeech(String errorMessage);
}
