package com.jalnotia.englishlistening;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's media player without the playback parameters it lacks (its getPlaybackParams gives
 * null): they are kept, and as on a device a non-zero speed set on a prepared, paused or finished
 * player starts it.
 */
@Implements(MediaPlayer.class)
public class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
        State state = getState();
        if (params.getSpeed() > 0 && (state == State.PREPARED || state == State.PAUSED
                || state == State.PLAYBACK_COMPLETED)) {
            start();
        }
    }
}
