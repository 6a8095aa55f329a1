/*
 * Stand-in for ExoPlayer's ProgressiveMediaSource (ExoPlayer is a media renderer that cannot run
 * here: no media codecs, and its UI needs AAR resources). It holds the media item of a plain media
 * file; the stand-in player reads its url and decodes nothing.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public final class ProgressiveMediaSource extends MediaSource {

    private ProgressiveMediaSource(MediaItem mediaItem) {
        super(mediaItem);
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
