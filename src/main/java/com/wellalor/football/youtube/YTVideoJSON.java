package com.wellalor.football.youtube;

import android.content.Context;

import com.wellalor.football.MyApp;
import com.wellalor.football.objects.VideoItem;
import com.wellalor.football.utils.Config;
import com.wellalor.football.utils.JSONParser;
import com.wellalor.football.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches YouTube Data API v3 video details and writes them into the given VideoItem objects in
 * place. Each constructor performs the request and fills the items before returning.
 */
public class YTVideoJSON {
    private static final String TAG = "YTVideoJSON";

    public String Title = "";
    public String Author = "";
    private Context mContext;

    private String id;
    protected MyApp myApp;
    private String YOUTUBE_API_KEY = "";


    public YTVideoJSON(Context context, String videoId, VideoItem item) {
        init(context, videoId, item);
    }

    public YTVideoJSON(Context context, ArrayList<VideoItem> items) {
        init(context, items);
    }

    public void init(Context context, String videoId, VideoItem item) {
        id = videoId;
        mContext = context;
        YOUTUBE_API_KEY = Config.getYouTubeApiKey(mContext);
        myApp = (MyApp) mContext.getApplicationContext();

        // The part list asks for id, snippet, contentDetails, statistics and status, with commas
        // encoded as %2C.
        String url = "https://www.googleapis.com/youtube/v3/videos?part=id%2Csnippet%2CcontentDetails%2Cstatistics%2Cstatus&id=" + videoId + "&key=" + YOUTUBE_API_KEY;
        getVideoDataV3(null, item, url);
    }

    private void init(Context context, ArrayList<VideoItem> items) {
        mContext = context;
        YOUTUBE_API_KEY = Config.getYouTubeApiKey(mContext);
        myApp = (MyApp) mContext.getApplicationContext();
        String ids = "";
        // Ids are joined with "%2C", an encoded comma, and the leading one is stripped. For
        // example, ids a and b give "%2Ca%2Cb", then "a%2Cb". An empty list leaves the id
        // parameter empty.
        for (int i = 0; i < items.size(); i++)
            ids += "%2C" + items.get(i).id;
        if (ids.startsWith("%2C"))
            ids = ids.substring(3);
        String url = "https://www.googleapis.com/youtube/v3/videos?part=id%2Csnippet%2CcontentDetails%2Cstatistics%2Cstatus&id=" + ids + "&key=" + YOUTUBE_API_KEY;
        getVideoDataV3(items, null, url);
    }

    protected int getVideoDataV3(ArrayList<VideoItem> items, VideoItem item, String url) {
        // Connect to the feed.
        // The API key is left out of the logged URL.
        int keyIndex = url != null ? url.indexOf("&key=") : -1;
        String logUrl = keyIndex >= 0 ? url.substring(0, keyIndex) : url;
        Utils.LogLocal(TAG, "Loading feed: " + logUrl);

        String response = JSONParser.LoadFeed(myApp, url);


        // Process the feed.
        try {
            // A feed that cannot be parsed falls to the outer catch, and every item is left
            // unchanged.
            JSONObject feed = new JSONObject(response);
            JSONArray responseItems = feed.getJSONArray("items");

            // A single item is treated as one entry. For a list, each response entry fills the
            // requested item with its id: deleted and private videos are left out of the response.
            int len = 1;
            if (items != null)
                len = responseItems.length();
            for (int i = 0; i < len; i++) {
                if (items != null) {
                    item = null;
                    for (VideoItem requested : items)
                        if (requested.id != null && requested.id.equals(responseItems.getJSONObject(i).optString("id")))
                            item = requested;
                    if (item == null)
                        continue;
                }

                item.type = VideoItem.ITEM_TYPE.VIDEO;
                // The watch URL comes from the requested id, not from the response.
                item.video = "https://www.youtube.com/watch?v=" + item.id;

                JSONObject snippet = responseItems.getJSONObject(i).getJSONObject("snippet");
                if (!snippet.isNull("title")) {
                    item.title = snippet.getString("title");
                    item.subTitle = snippet.getString("title");
                }
                if (!snippet.isNull("description"))
                    item.text = snippet.getString("description");

                JSONObject details;
                // A missing or broken thumbnail only gets logged; the item is still filled in.
                try {
                    if (!snippet.isNull("thumbnails")) {
                        setThumbnail(item, snippet.getJSONObject("thumbnails"));
                    }
                } catch (Exception e) {
                    Utils.LogLocalError(e);
                }

                details = responseItems.getJSONObject(i).getJSONObject("contentDetails");

                try {
                    // An ISO-8601 period such as PT1M30S, kept in seconds
                    item.duration = DatatypeFactory.newInstance().newDuration(details.getString("duration"))
                            .getTimeInMillis(new Date(0)) / 1000;
                } catch (JSONException | DatatypeConfigurationException | IllegalArgumentException e) {
                    // A missing or malformed duration is ignored.
                }

                details = responseItems.getJSONObject(i).getJSONObject("statistics");
                // An exception for any entry ends the loop through the outer catch. Earlier items
                // keep their fields, and this item and later ones stay partly or wholly unfilled.
                item.viewCount = details.getString("viewCount");
            }
        } catch (Exception e) {
            // In the event of any exception, just log the error.
            Utils.LogError(TAG, e, "getVideoDataV3");
        }

        // Always returns 0, whatever the outcome.
        return 0;
    }

    /**
     * Sets the item's thumbnail to the url of the first size present of default, standard, medium
     * and high; with none the item keeps its own. A size without a url throws.
     */
    static void setThumbnail(VideoItem item, JSONObject thumbnails) throws JSONException {
        for (String size : new String[]{"default", "standard", "medium", "high"}) {
            JSONObject thumbnail = thumbnails.optJSONObject(size);
            if (thumbnail != null) {
                item.imgThumb = thumbnail.getString("url");
                return;
            }
        }
    }
}
