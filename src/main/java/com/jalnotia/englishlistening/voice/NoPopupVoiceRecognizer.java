package com.jalnotia.englishlistening.voice;

import android.content.Context;

/**
 * Voice recognizer without popup prompt
 */
public class NoPopupVoiceRecognizer {

    private BaseVoiceRecognizer voiceRecognizer;

    /**
     * All listen and stop calls go to this single BaseVoiceRecognizer.
     */
    public NoPopupVoiceRecognizer(Context context, VoiceRecognitionListener listener) {
        voiceRecognizer = new BaseVoiceRecognizer(context, listener);
    }

    // Lắng nghe giọng nói để nhận dạng.
    public void listen(String engCode) {
        voiceRecognizer.start(engCode);
    }

    public void stop() {
        voiceRecognizer.stop();
    }
}
