package com.telrevio.ligo;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * ShadowMediaPlayer that also keeps the playback speed it is given; a player whose params set no
 * speed plays at 1x.
 */
@Implements(MediaPlayer.class)
public class SpeedMediaPlayer extends ShadowMediaPlayer {
    float speed = 1f;

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        try {
            speed = params.getSpeed();
        } catch (IllegalStateException speedNotSet) {
            speed = 1f;
        }
    }
}
