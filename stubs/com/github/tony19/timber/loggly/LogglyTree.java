// Stand-in for Loggly's Timber tree (a log service that can't be had here; its LogglyTree is not
// served): a Timber tree that writes to logcat instead of sending to Loggly. The token is unused.
package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree {

    public LogglyTree(String token) {
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag != null ? tag : "LogglyTree", message);
    }
}
