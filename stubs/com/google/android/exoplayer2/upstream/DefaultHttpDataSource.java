/*
 * Stand-in for ExoPlayer's DefaultHttpDataSource (ExoPlayer is a media renderer that cannot run
 * here: no media codecs, and its UI needs AAR resources). Only its Factory, which the media source
 * factories take, is here; the stand-in player reads media urls itself with HttpURLConnection.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSource {

    private DefaultHttpDataSource() {
    }

    public static final class Factory {

        /**
         * Takes no settings here; ExoPlayer's Factory has setters such as setUserAgent.
         */
        public Factory() {
        }
    }
}
