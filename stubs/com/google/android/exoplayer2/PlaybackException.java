/*
 * Stand-in for ExoPlayer's PlaybackException (ExoPlayer is a media renderer that cannot run here:
 * no media codecs, and its UI needs AAR resources). The stand-in player passes one to
 * Player.Listener.onPlayerError when the media's url cannot be read; its message says why.
 */
package com.google.android.exoplayer2;

public class PlaybackException extends Exception {

    /**
     * ExoPlayer's constructor also takes an error code, and there is none here.
     */
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
