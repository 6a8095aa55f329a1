/*
 * Stand-in for ExoPlayer's MediaItem (ExoPlayer is a media renderer that cannot run here: no media
 * codecs, and its UI needs AAR resources). It only carries the media's url, which the stand-in
 * player reads when it is prepared.
 */
package com.google.android.exoplayer2;

public final class MediaItem {

    /** The media's url, as given to fromUri. */
    final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri);
    }
}
