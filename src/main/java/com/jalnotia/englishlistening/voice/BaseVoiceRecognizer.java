/*
 * Wraps the platform SpeechRecognizer for one attempt at a time and turns its callbacks into
 * VoiceRecognitionListener events. start stores the expected phrase, creates the recognizer if
 * there is none and begins listening. The inner RecognitionListener forwards readiness, speech
 * start and level. On a result or an error it destroys the recognizer before reporting, so the
 * next start builds a fresh one. Results are scored with similarity, a Levenshtein distance scaled
 * by the longer phrase, and the best of up to three alternatives is reported.
 */
package com.jalnotia.englishlistening.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens for English speech with the platform SpeechRecognizer (no popup) and scores what was
 * heard against an expected phrase. Must be used on the main thread.
 */
public class BaseVoiceRecognizer {
    private final Context context;
    private final VoiceRecognitionListener listener;
    /**
     * Null between attempts: start creates it, and release destroys and clears it after each
     * result, error or stop.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * The phrase the user is asked to say; results are scored against it.
     */
    private String expectedPhrase = "";

    public BaseVoiceRecognizer(Context context, VoiceRecognitionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts one recognition attempt in en-US. The callers pass the phrase to be spoken, which
     * onResultOfSpeech's confidence is measured against.
     */
    public void start(String expectedPhrase) {
        this.expectedPhrase = expectedPhrase;
        // Reused only while an earlier attempt has not ended; otherwise it is built again here and
        // the listener is attached.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
            speechRecognizer.setRecognitionListener(recognitionListener);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        // Up to three alternatives come back, and onResults scores all of them.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        speechRecognizer.startListening(intent);
    }

    /**
     * Cancels the running attempt; no result or error is reported for it.
     */
    public void stop() {
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
        // Destroying after cancel leaves the field null, so a later start builds a new recognizer.
        release();
    }

    private void release() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Similarity of two phrases from 0 (nothing alike) to 1 (same), ignoring case, punctuation
     * and repeated spaces: 1 - LevenshteinDistance / length of the longer phrase. Example:
     * "good morning" and "Good morning!" give 1.0; "cat" and "cut" give 0.67.
     */
    public static double similarity(String s1, String s2) {
        String a = normalize(s1);
        String b = normalize(s2);
        int longer = Math.max(a.length(), b.length());
        // Two phrases that are empty after normalizing, such as "!!" and "", count as identical,
        // which also avoids dividing by zero.
        if (longer == 0) {
            return 1.0;
        }
        // Example: "hello" and "help" give longer 5 and distance 2 (change one l to p, drop o), so
        // (5 - 2) / 5 = 0.6. The distance never exceeds the longer length, so the result stays
        // between 0 and 1.
        return (longer - editDistance(a, b)) / (double) longer;
    }

    private static String normalize(String s) {
        // Lower-cases in a fixed locale, drops every character that is not a letter, digit or
        // whitespace, then trims and turns runs of whitespace into one space. For example, "  Hi,
        // there! " becomes "hi there".
        return s.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}\\s]", "").trim().replaceAll("\\s+", " ");
    }

    /**
     * Single-row dynamic programme: after row i, costs[j] is the distance between the first i
     * characters of a and the first j of b, so memory grows only with the length of b.
     */
    private static int editDistance(String a, String b) {
        int[] costs = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            costs[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            // previousDiagonal keeps the previous row's costs[j-1] before it is overwritten,
            // because substitution needs that cell.
            int previousDiagonal = costs[0];
            costs[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int current = costs[j];
                int substitution = previousDiagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                // costs[j] + 1 still holds the row above (delete from a), costs[j-1] + 1 is
                // already this row's value (insert into a), and substitution comes from the
                // diagonal.
                costs[j] = Math.min(Math.min(costs[j] + 1, costs[j - 1] + 1), substitution);
                previousDiagonal = current;
            }
        }
        return costs[b.length()];
    }

    /**
     * Turns SpeechRecognizer error codes into the text passed to onErrorOfSpeech. Both network
     * codes share one message, and any code not listed gets the default.
     */
    private static String getErrorText(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Client side error";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network error";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "Recognition service busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "Server error";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            default:
                return "Didn't understand";
        }
    }

    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            listener.onReadyForSpeech();
        }

        @Override
        public void onBeginningOfSpeech() {
            listener.onStartOfSpeech();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            listener.onSpeeching(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            // Released before the listener runs, so a listener that calls start again gets a new
            // recognizer rather than one that is about to be destroyed.
            release();
            listener.onErrorOfSpeech(getErrorText(error));
        }

        @Override
        public void onResults(Bundle results) {
            release();
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A missing or empty list is reported as a no-match error instead of a score.
            if (matches == null || matches.isEmpty()) {
                listener.onErrorOfSpeech(getErrorText(SpeechRecognizer.ERROR_NO_MATCH));
                return;
            }
            // The alternative closest to the expected phrase decides the score.
            double best = -1;
            // Scores are never below 0 and best starts at -1, so the first alternative always
            // takes this slot in the loop anyway.
            String bestMatch = matches.get(0);
            for (String match : matches) {
                double score = similarity(expectedPhrase, match);
                // Strict > keeps the alternative listed first when two scores tie.
                if (score > best) {
                    best = score;
                    bestMatch = match;
                }
            }
            listener.onResultOfSpeech(best, bestMatch);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
