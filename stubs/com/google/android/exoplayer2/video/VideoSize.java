/*
 * Stand-in for ExoPlayer's VideoSize (ExoPlayer is a media renderer that cannot run here: no media
 * codecs, and its UI needs AAR resources). It is only the type of Player.Listener's
 * onVideoSizeChanged argument; the stand-in player decodes no video, so it never reports a size.
 */
package com.google.android.exoplayer2.video;

/**
 * Has no width or height, unlike ExoPlayer's.
 */
public final class VideoSize {
}
