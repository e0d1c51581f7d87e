package com.jalnotia.englishlistening;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer has no playback params (getPlaybackParams answers null). This one keeps them as a
 * device does: after prepare, a non-zero speed starts or resumes playback and a zero speed pauses it.
 */
@Implements(MediaPlayer.class)
public class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams playbackParams) {
        float speed = playbackParams.getSpeed();
        if (speed != 0f) {
            params = playbackParams;
        }
        State state = getState();
        if (state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                || state == State.PLAYBACK_COMPLETED) {
            if (speed == 0f) {
                _pause();
            } else if (state != State.STARTED) {
                start();
            }
        }
    }
}
