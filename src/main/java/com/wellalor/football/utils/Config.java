/*
 * Builds the backend addresses the app fetches. Each feed url is the backend_url resource with a
 * fixed feeds/ path appended, and the YouTube key comes from its own string resource.
 */
package com.wellalor.football.utils;

import android.content.Context;

import com.wellalor.football.R;

/**
 * Addresses of the backend. Every feed url is built from one setting, the string resource
 * backend_url.
 */
public class Config {

    public static String getBaseUrl(Context context) {
        return context.getString(R.string.backend_url);
    }

    /**
     * This is plain concatenation, so backend_url must end in a slash: a base of B/ gives
     * B/feeds/news.json, but a base of B would give Bfeeds/news.json.
     */
    public static String getFeedUrlNews(Context context) {
        return getBaseUrl(context) + "feeds/news.json";
    }

    public static String getFeedUrlSchedule(Context context) {
        return getBaseUrl(context) + "feeds/schedule.json";
    }

    public static String getFeedUrlScores(Context context) {
        return getBaseUrl(context) + "feeds/scores.json";
    }

    public static String getFeedUrlVideos(Context context) {
        return getBaseUrl(context) + "feeds/videos.json";
    }

    public static String getFeedUrlRecordings(Context context) {
        return getBaseUrl(context) + "feeds/recordings.json";
    }

    public static String getFeedUrlLive(Context context) {
        return getBaseUrl(context) + "feeds/live.json";
    }

    public static String getYouTubeApiKey(Context context) {
        return context.getString(R.string.youtube_api_key);
    }

    /**
     * No log input exists here, so there is no id to give.
     */
    public static String getLogInputId(Context context) {
        return "";
    }
}
