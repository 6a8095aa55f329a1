/*
 * Stand-in for ExoPlayer's HlsMediaSource (ExoPlayer is a media renderer that cannot run here: no
 * media codecs, and its UI needs AAR resources). It holds the media item of an HLS playlist; the
 * stand-in player reads the playlist (its duration is the sum of the #EXTINF times) and decodes
 * no segment.
 */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public final class HlsMediaSource extends MediaSource {

    private HlsMediaSource(MediaItem mediaItem) {
        super(mediaItem);
    }

    /** Makes HLS sources; the stand-in player reads the url itself, so the data source factory and
     * the extractor factory are only accepted. */
    public static final class Factory {

        public Factory(DefaultHttpDataSource.Factory dataSourceFactory) {
        }

        public Factory setExtractorFactory(DefaultHlsExtractorFactory extractorFactory) {
            return this;
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem);
        }
    }
}
