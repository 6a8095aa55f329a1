/*
 * Stand-in for ExoPlayer's DefaultHlsExtractorFactory (ExoPlayer is a media renderer that cannot
 * run here: no media codecs, and its UI needs AAR resources). Segments are never extracted here, so
 * it only takes the TS payload reader flags and the CEA-608 switch the caller gives.
 */
package com.google.android.exoplayer2.source.hls;

public final class DefaultHlsExtractorFactory {

    public DefaultHlsExtractorFactory(int payloadReaderFactoryFlags, boolean exposeCea608WhenMissingDeclarations) {
    }
}
