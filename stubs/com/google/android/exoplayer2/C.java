/*
 * Stand-in for ExoPlayer's constants (ExoPlayer is a media renderer that cannot run here: no media
 * codecs, and its UI needs AAR resources). Only the constant the stand-in player gives back is
 * here: TIME_UNSET, the duration of a media whose length is not known.
 */
package com.google.android.exoplayer2;

public final class C {

    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
