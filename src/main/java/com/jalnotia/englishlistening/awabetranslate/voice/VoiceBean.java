package com.jalnotia.englishlistening.awabetranslate.voice;

import android.media.MediaPlayer;

import java.util.Locale;

/**
 * A prepared player for one spoken text, kept so the same text, language and rate can be played
 * again without fetching it anew.
 */
public class VoiceBean {

    private final MediaPlayer mediaPlayer;
    private final String text;
    private final Locale lang;
    private final float rate;
    private boolean currentPlay;

    public VoiceBean(MediaPlayer mediaPlayer, String text, Locale lang, float rate) {
        this.mediaPlayer = mediaPlayer;
        this.text = text;
        this.lang = lang;
        this.rate = rate;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public String getText() {
        return text;
    }

    public Locale getLang() {
        return lang;
    }

    public float getRate() {
        return rate;
    }

    public boolean isCurrentPlay() {
        return currentPlay;
    }

    public void setCurrentPlay(boolean currentPlay) {
        this.currentPlay = currentPlay;
    }
}
