/*
 * Stand-in for ExoPlayer's MediaSource (ExoPlayer is a media renderer that cannot run here: no
 * media codecs, and its UI needs AAR resources). A media source here is just the media item whose
 * url the stand-in player reads; the Progressive, DASH and HLS sources differ only in their type.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

/**
 * This is a class here, while ExoPlayer's MediaSource is an interface.
 */
public class MediaSource {

    private final MediaItem mediaItem;

    protected MediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }
}
