/*
 * Stand-in for ExoPlayer's Player interface (ExoPlayer is a media renderer that cannot run here: no
 * media codecs, and its UI needs AAR resources). It holds the playback states VideosActivity reads,
 * the playback controls the activity calls, and Player.Listener, whose methods all have empty
 * defaults so a caller overrides only what it needs.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.video.VideoSize;

public interface Player {

    /** No media is being loaded or played (before prepare, after stop or after an error). */
    int STATE_IDLE = 1;
    /** The media is being loaded. */
    int STATE_BUFFERING = 2;
    /** The media is loaded; the player plays when playWhenReady is set. */
    int STATE_READY = 3;
    /** Playback reached the end of the media. */
    int STATE_ENDED = 4;

    /** Receives the player's events, on the main looper. */
    interface Listener {

        /**
         * ExoPlayer's Listener has many more callbacks, such as onPlayWhenReadyChanged and
         * onEvents, and only these five exist here.
         */
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onAudioSessionIdChanged(int audioSessionId) {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void pause();

    void seekTo(long positionMs);

    void stop();

    void release();

    boolean isPlaying();

    /** The media's duration in ms, or C.TIME_UNSET when it is not known. */
    long getDuration();

    /** The playback position in ms. */
    long getCurrentPosition();
}
