/*
 * Stand-in for ExoPlayer's DefaultTsPayloadReaderFactory (ExoPlayer is a media renderer that cannot
 * run here: no media codecs, and its UI needs AAR resources). Only the flag VideosActivity passes
 * to DefaultHlsExtractorFactory is here; no TS payload is read.
 */
package com.google.android.exoplayer2.extractor.ts;

public final class DefaultTsPayloadReaderFactory {

    /** Lets a TS video stream start at a keyframe that is not an IDR frame. */
    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;

    /**
     * The constructor is private here, while the real factory can be constructed with flags.
     */
    private DefaultTsPayloadReaderFactory() {
    }
}
