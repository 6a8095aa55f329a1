/*
 * Stand-in for ExoPlayer's StyledPlayerView (ExoPlayer is a media renderer that cannot run here: no
 * media codecs, and its UI needs AAR resources). It is a plain FrameLayout that keeps the player
 * given to it; nothing is rendered in it, and the shutter colour is its background.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class StyledPlayerView extends FrameLayout {

    private Player player;

    public StyledPlayerView(Context context) {
        this(context, null);
    }

    public StyledPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes and styles are passed on to FrameLayout only; ExoPlayer's view inflates its
     * layout and reads its own attributes from them.
     */
    public StyledPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
