/*
 * Stand-in for ExoPlayer's ProgressiveMediaSource (ExoPlayer is a media renderer that cannot run
 * here: no media codecs, and its UI needs AAR resources). It holds the media item of a plain media
 * file; the stand-in player reads its url and decodes nothing.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public final class ProgressiveMediaSource implements MediaSource {

    private final MediaItem mediaItem;

    private ProgressiveMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /** Makes progressive sources; the stand-in player reads the url itself, so the data source
     * factory is only accepted. */
    public static final class Factory {

        public Factory(DefaultHttpDataSource.Factory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem);
        }
    }
}
