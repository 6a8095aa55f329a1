/*
 * Stand-in for ExoPlayer's DashMediaSource (ExoPlayer is a media renderer that cannot run here: no
 * media codecs, and its UI needs AAR resources). It holds the media item of a DASH manifest; the
 * stand-in player reads its url (and the manifest's mediaPresentationDuration) and decodes nothing.
 */
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public final class DashMediaSource extends MediaSource {

    private DashMediaSource(MediaItem mediaItem) {
        super(mediaItem);
    }

    /** Makes DASH sources; the stand-in player reads the url itself, so the data source factory is
     * only accepted. */
    public static final class Factory {

        public Factory(DefaultHttpDataSource.Factory dataSourceFactory) {
        }

        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource(mediaItem);
        }
    }
}
