/*
 * Loads one YouTube source (a playlist, a channel's uploads, search results for a channel, related
 * videos, or a set of playlists) into the caller's VideoItem list, and does all of it inside the
 * constructor. getYTType maps the item type to an internal kind, and getUrl builds the request
 * URL; for channel uploads and home playlists, getUrl first makes its own network calls to resolve
 * the ids. InitV3 then fetches one page or a loop of pages through JSONParser.LoadFeed, parses
 * each page into VideoItem objects appended to newItems, and calls the optional listeners. The
 * parse methods share the nextPage token, subTotalItems and TotalItems: each parse rewrites
 * nextPage, and InitV3 reads all three to decide whether to continue. Every step is blocking
 * network I/O, so construction must happen off the Android main thread.
 */
package com.wellalor.football.youtube;

import android.content.Context;

import com.wellalor.football.MyApp;
import com.wellalor.football.objects.VideoItem;
import com.wellalor.football.utils.Config;
import com.wellalor.football.utils.JSONParser;
import com.wellalor.football.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After construction, hasMore, subTotalItems and TotalItems hold the outcome of the load that
 * already ran.
 */
public class YTPlaylistJSON {
    private static final String TAG = "YTPlaylistJSON";

    /**
     * InitV3 sets this after each page: NO when the page yielded nothing, otherwise OTHERS.
     * ONLY_CURRENT is not assigned anywhere in this class.
     */
    public HasMore hasMore = HasMore.NO;

    private MyApp myApp;

    /**
     * Filled from Config in the constructor and appended as the key parameter to every Data API
     * URL built here.
     */
    private String YOUTUBE_API_KEY="";

    private Context mContext;
    private OnStepLoadedListener mOnStepLoadedListener;

    private OnFinishedLoadingListener mOnFinishedLoadingListener;


    /**
     * Page size requested from most endpoints, and also the cap that stops InitV3's paging loop
     * once TotalItems reaches it. The related and auto-channel URLs use their own fixed sizes.
     */
    private int maxResults = 50;

    /**
     * Taken from pageInfo.totalResults on a fresh request and lowered by one for each entry that
     * gets dropped. A parse method returns 0 whenever this ends at 0.
     */
    public int subTotalItems = 0;
    /**
     * InitV3 adds subTotalItems to this after every page; in the related branch it instead holds
     * the count returned by the parse.
     */
    public int TotalItems = 0;
    /**
     * Stays 1 in this class; it is used as start-index in the AUTOMATED URL and as the base of the
     * step listener's index.
     */
    private int startIndex = 1;
    /**
     * Token for the next page from the last response. Empty means either a fresh request or that
     * the last page has been reached.
     */
    private String nextPage = "";

    public enum HasMore {
        NO,
        ONLY_CURRENT,
        OTHERS
    }


    /**
     * startIndex receives startIndex+foundItems. reachedEnd is true when the page found nothing or
     * TotalItems reached maxResults. isEnoughSpaceToLoad is TotalItems<maxResults.
     */
    public interface OnStepLoadedListener {
        void onEvent(String playlistId, int startIndex, boolean reachedEnd
                , int totalItems, boolean isEnoughSpaceToLoad);
    }
    public interface OnFinishedLoadingListener {
        void onEvent();
    }

    /**
     * Internal request kinds chosen by getYTType; each one selects both a URL form in getUrl and a
     * parser in InitV3.
     */
    private enum YTType {
        PLAYLIST, USER, AUTOMATED, RELATED, AUTO_CHANNEL, PLAYLISTS_OF_CHANNELS
        , CHANNEL_UPLOADS, CHANNEL_HOME_PLAYLISTS
    }

    /**
     * Reads the API key and the MyApp instance, then runs the whole load synchronously, appending
     * results to newItems in place. The cast requires that the application class is MyApp.
     */
    public YTPlaylistJSON(Context ctx, String youtubeId,ArrayList<VideoItem> newItems
            , VideoItem.ITEM_TYPE type){
        mContext = ctx;
        // getUrl embeds the key, so the key must be set before InitV3 runs.
        YOUTUBE_API_KEY = Config.getYouTubeApiKey(ctx);
        myApp = (MyApp) ctx.getApplicationContext();

        // The type is resolved first because getUrl and the branch choice in InitV3 both depend on
        // it.
        InitV3(newItems,getYTType(type), youtubeId);
    }
    
    /**
     * InitV3 calls this listener once per page in the paging branch, and only if it is non-null.
     */
    public void setStepLoadedListener(OnStepLoadedListener listener) {
    	mOnStepLoadedListener = listener;
    }
    
    /**
     * InitV3 calls this listener when loading ends, and only if it is non-null.
     */
    public void setFinishedLoadingListener(OnFinishedLoadingListener listener) {
    	mOnFinishedLoadingListener = listener;
    }
    
    
    
    /**
     * Uses three branches: related videos take a single request, auto channels take a single
     * search request, and every other kind pages through nextPage tokens.
     */
    private void InitV3(ArrayList<VideoItem> newItems, YTType ytType, String youtubeId){
        //Init the URL
        String url = getUrl(ytType, youtubeId);
        int foundItems = 0;
        // Only one page is fetched here and no step event is sent; TotalItems becomes the number
        // of items kept from that page.
        if(ytType == YTType.RELATED){
            //Fetch Related YT Videos
            TotalItems = getMoreVideosFromPlaylist(newItems, url);
            if(mOnFinishedLoadingListener!=null) mOnFinishedLoadingListener.onEvent();
        }
        else if(ytType != YTType.AUTO_CHANNEL){
    		// Clearing the token makes the first page a fresh request, so the parser records
    		// pageInfo.totalResults into subTotalItems.
    		nextPage="";
    		// Repeats while a page token exists, the last page found items, and TotalItems is
    		// below maxResults (50). Each page after the first is asked for by the token of the
    		// page before it.
    		do{
                // getUrl ran while nextPage was empty, so the base URL carries no token; the
                // current token is appended here on every pass.
                String pageUrl = url + getPageToken();
                // The playlists endpoint returns ids as plain strings, so both playlist kinds
                // parse with plainId true.
                if(ytType == YTType.PLAYLISTS_OF_CHANNELS)
                    foundItems = getPlaylistsV3(newItems, pageUrl, true);
                else if(ytType == YTType.CHANNEL_UPLOADS){
                    foundItems = getMoreVideosFromPlaylist(newItems, pageUrl);
                }
                else if(ytType == YTType.CHANNEL_HOME_PLAYLISTS)
                    foundItems = getPlaylistsV3(newItems, pageUrl, true);
                else
                    foundItems = getMoreVideosFromPlaylist(newItems, pageUrl);
                Utils.LogLocal(TAG,"Items Returned: "+foundItems);
                TotalItems +=subTotalItems;

                if(foundItems==0)
                    hasMore = HasMore.NO;
                else
                    hasMore = HasMore.OTHERS;

                if(mOnStepLoadedListener!=null) {
                    mOnStepLoadedListener.onEvent(youtubeId,startIndex+foundItems
                            , (foundItems==0 || TotalItems >=maxResults)
                            ,TotalItems, TotalItems<maxResults);
                }
                // Since hasMore is NO exactly when foundItems is 0, this condition fires only for
                // an empty page. A loop that ends on a missing token, or on TotalItems reaching
                // maxResults after a non-empty page, does not send the finished event here.
                if((hasMore==HasMore.NO) &&((foundItems==0) || TotalItems >=maxResults) ){
                    //Nothing more to load or we have reached our limits
                    if(mOnFinishedLoadingListener!=null) mOnFinishedLoadingListener.onEvent();
                }
            }while(!Utils.isBlank(nextPage) && (foundItems > 0) && (TotalItems<maxResults));
        }else{
        	//Fetch Autochannels from Youtube API
            foundItems = getMoreVideosFromAutoChannel(newItems, url);
            Utils.LogLocal(TAG,"Items Returned: "+foundItems);
            TotalItems +=subTotalItems;

            if(mOnFinishedLoadingListener!=null) mOnFinishedLoadingListener.onEvent();
        }

    }

    /**
     * Every type not listed, PLAYLIST included, falls through to PLAYLIST.
     */
    private YTType getYTType(VideoItem.ITEM_TYPE type){
        if(type == VideoItem.ITEM_TYPE.USER)
            return YTType.USER;
        else if(type == VideoItem.ITEM_TYPE.AUTOMATED)
            return YTType.AUTOMATED;
        else if(type == VideoItem.ITEM_TYPE.PLAYLISTS_OF_CHANNELS)
            return YTType.PLAYLISTS_OF_CHANNELS;
        else if(type == VideoItem.ITEM_TYPE.CHANNEL_UPLOADS)
            return YTType.CHANNEL_UPLOADS;
        else if(type == VideoItem.ITEM_TYPE.CHANNEL_HOME_PLAYLISTS)
            return YTType.CHANNEL_HOME_PLAYLISTS;
        else if(type == VideoItem.ITEM_TYPE.AUTO_CHANNEL)
            return YTType.AUTO_CHANNEL;
        else if(type == VideoItem.ITEM_TYPE.RELATED)
            return YTType.RELATED;
        else
            return YTType.PLAYLIST;
    }
    /**
     * A blank token yields an empty string, so a first-page URL carries no pageToken parameter at
     * all.
     */
    private String getPageToken(){
        if(Utils.isBlank(nextPage)) return "";
        return "&pageToken="+nextPage;
    }

    /**
     * Each kind selects an endpoint and its parameters. RELATED is fixed at 25 results with strict
     * safe search and AUTO_CHANNEL at 50 results; the other Data API forms use maxResults.
     */
    private String getUrl(YTType ytType, String youtubeId){
        String url="";

        if(ytType == YTType.USER)
            url = "https://www.googleapis.com/youtube/v3/search?part=id%2Csnippet"
                    +"&channelId="+youtubeId+"&maxResults="+maxResults
                    + getStrictClause() + getPageToken()+"&order=date&key="+YOUTUBE_API_KEY;
        else if(ytType == YTType.RELATED)
            url = "https://www.googleapis.com/youtube/v3/search?part=id%2Csnippet&maxResults=25"
                    +"&relatedToVideoId="+youtubeId+"&safeSearch=strict&type=video"
                    +"&key="+YOUTUBE_API_KEY;
        else if(ytType == YTType.AUTO_CHANNEL)
            url = "https://www.googleapis.com/youtube/v3/search?part=snippet"
                    +"&channelId="+youtubeId
                    +"&maxResults=50&order=date&safeSearch=none&type=video&videoDuration=any"
                    +"&key="+YOUTUBE_API_KEY;
        else if(ytType == YTType.PLAYLISTS_OF_CHANNELS)
            url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails"
                    +"&channelId="+youtubeId
                    +"&maxResults="+maxResults+getPageToken()
                    +"&key="+YOUTUBE_API_KEY;
        else if(ytType == YTType.CHANNEL_UPLOADS){
            // Replaces the channel id with the id of its uploads playlist; if that lookup fails,
            // the playlistId parameter is left empty.
            youtubeId = getChannelUploadsPlaylistId(youtubeId);
            url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet"
                + "&maxResults=" + maxResults + "&playlistId="+youtubeId
                + getPageToken()+"&key="+YOUTUBE_API_KEY;
        }else if(ytType == YTType.CHANNEL_HOME_PLAYLISTS){
            String channelPageUrl = "https://www.youtube.com/channel/"+youtubeId;
            // The ids scraped from the channel page are joined with commas and sent together as
            // one id parameter.
            String playlistIds = fetchChannelHomePlaylistsIds(channelPageUrl);
            url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails"+
                    "&id="+playlistIds+"&maxResults="+maxResults
                    + getPageToken()+"&key="+YOUTUBE_API_KEY;
        }
        else if(ytType == YTType.AUTOMATED)
            url = "https://gdata.youtube.com/feeds/api/seasons/"
                + youtubeId + "/episodes?v=2&alt=jsonc&start-index="+startIndex+"&max-results="+maxResults; //USE V2 API
        else
            url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet"
                + "&maxResults="+maxResults+"&playlistId="+youtubeId
                + getPageToken()+"&key="+YOUTUBE_API_KEY;

        return url;

    }

    /**
     * Added only to the USER search URL.
     */
    private String getStrictClause(){
        return "&safeSearch=strict";
    }
    
    /**
     * Linear scan comparing ids, skipping items whose id is null, so each call costs time
     * proportional to the list size.
     */
    private boolean videoAlreadyExists(ArrayList<VideoItem> newItems, String videoId){
		for(int i=0; i<newItems.size();i++){
			if(newItems.get(i).id!=null && 
					newItems.get(i).id.equals(videoId))
				return true;
		}
		return false;
    	
    }

    
    /**
     * Parses one page of playlist items or search results. Videos pass through YTVideoJSON and are
     * appended before any playlists, and the method returns the count of entries kept. It returns
     * 0 if subTotalItems has dropped to 0, and on an exception it returns the count reached so
     * far.
     */
    private int getMoreVideosFromPlaylist(ArrayList<VideoItem> newItems, String url) {
        Utils.LogLocal(TAG, "Loading feed: " + url);

    	int newItemsSize = 0;
        JSONArray jArray;
        try {
            boolean pageTokenIsNull = false;
            // The flag must be read before nextPage is overwritten below, so that it still tells
            // whether this request was the first page.
            if(Utils.isBlank(nextPage)) pageTokenIsNull = true;

            String response = JSONParser.LoadFeed(myApp, url);
            JSONObject json = new JSONObject(response);

            if(!json.isNull("nextPageToken")) {
                nextPage = json.getString("nextPageToken");
            } else {
                nextPage = ""; // the last page
            }
            if(pageTokenIsNull){ // If Fresh Request
                if(!json.isNull("pageInfo")){
                    JSONObject pageInfo = json.getJSONObject("pageInfo");
                    subTotalItems = pageInfo.getInt("totalResults");
                }
            }

             // A response with no items array returns 0, which InitV3 treats as an empty page.
             if(!json.isNull("items")){
                // Videos and playlists are gathered in separate lists so that only the videos are
                // handed to YTVideoJSON.
                ArrayList<VideoItem> newArrayList = new ArrayList<VideoItem>();
                ArrayList<VideoItem> playlistsItems = new ArrayList<VideoItem>();
                jArray = json.getJSONArray("items");

    			for (int i=0; i < jArray.length(); i++)
    			{
    				VideoItem item = null;
    				String videoId = "";
    				boolean isPlayList = false;
    				try {
    					item = new VideoItem();

    					// Android's org.json getString turns an object id into its JSON text,
    					// which is what the brace test below relies on.
    					String itemId = jArray.getJSONObject(i).getString("id");
    					videoId = itemId;
                        //Search results hold an object as id, playlist items a plain string
                        if(itemId!=null && itemId.contains("{")){
                            if(!jArray.getJSONObject(i).getJSONObject("id").isNull("videoId")){
                                videoId = jArray.getJSONObject(i).getJSONObject("id").getString("videoId");
                            }
                            else if(!jArray.getJSONObject(i).getJSONObject("id").isNull("playlistId")){
                                videoId = jArray.getJSONObject(i).getJSONObject("id").getString("playlistId");
                                isPlayList = true;
                            }
                            else{
                                // A result carrying neither a videoId nor a playlistId is dropped
                                // and taken off the total.
                                videoId = null;
                                subTotalItems--;
                            }
                        }

    					// If the entry has no snippet this throws, and the catch below then ends
    					// the whole method.
    					JSONObject snippetObject = jArray.getJSONObject(i).getJSONObject("snippet");
    					
    					if(snippetObject==null ||
    						videoId==null
						  ){
    						continue;
    					}
    					
    					// In playlistItems responses the top-level id names the playlist entry,
    					// while snippet.resourceId holds the actual video id.
    					if(!snippetObject.isNull("resourceId"))
    						videoId = snippetObject.getJSONObject("resourceId").getString("videoId");
    					
    					// Duplicates are checked only against the videos already taken from this
    					// page, and a skipped duplicate does not lower subTotalItems.
    					if(videoAlreadyExists(newArrayList,videoId)){
                            continue;
                        }

                        if(isPlayList){
                            item.id=videoId;
                            // For a playlist, video holds the bare playlist id rather than a watch
                            // URL.
                            item.video=videoId;
                            item.type=VideoItem.ITEM_TYPE.PLAYLIST;
                        }else{
                            item.id=videoId;
                            item.video="https://www.youtube.com/watch?v="+videoId;

                            item.type=VideoItem.ITEM_TYPE.VIDEO;
                        }

                        item.title = snippetObject.getString("title");
                        item.subTitle = snippetObject.getString("title");

                        item.text = snippetObject.getString("description");

                        // Prefers the default thumbnail, then standard, medium and high. Any error
                        // while reading thumbnails is logged and leaves imgThumb unset, but the
                        // item is still kept.
                        try{
                            if(!snippetObject.isNull("thumbnails")){
                                YTVideoJSON.setThumbnail(item, snippetObject.getJSONObject("thumbnails"));
                            }
                        }catch(Exception ee){
                            Utils.LogLocalError(ee);
                        }

                        // Entries titled Deleted video or Private video, in any case, are
                        // rejected, as is the one fixed id listed here.
                        boolean isValidTitle =  !(item.title!=null && item.title.equalsIgnoreCase("Deleted video"))
                                &&  !(item.id!=null && item.id.equalsIgnoreCase("UKY3scPIMd8"))
                                && !(item.title!=null && item.title.equalsIgnoreCase("Private video"));
                        // A rejected entry lowers subTotalItems and is left out of the returned
                        // count.
                        if(Utils.isBlank(item.title) || Utils.isBlank(item.id) || !isValidTitle){
                            subTotalItems--;
                        }else{
                            newItemsSize++;

                            if(isPlayList)
                                playlistsItems.add(item);
                            else
                                newArrayList.add(item);
                        }

    				}
                    catch (Exception e) {
                        // Any failure on a single entry stops the rest of the page and returns the
                        // count reached so far.
                        Utils.LogError(TAG, e, "getMoreVideosFromPlaylist");
                        return newItemsSize;
                    }
    			}
                // Only the video list is passed to YTVideoJSON, and this happens before those
                // items are copied into newItems.
                new YTVideoJSON(mContext,newArrayList);
                for(int i=0;i<newArrayList.size();i++)
                    newItems.add(newArrayList.get(i));
                for(int i=0;i<playlistsItems.size();i++)
                    newItems.add(playlistsItems.get(i));
                // For example, if a fresh page reports totalResults 3 and all three entries are
                // private, subTotalItems falls to 0 and 0 is returned, so InitV3 sets hasMore to
                // NO.
                if(subTotalItems==0)
                    return 0;
                return newItemsSize;
            }
        } catch (Exception e) {
            Utils.LogError(TAG, e, "getMoreVideosFromPlaylist");
        }

        return newItemsSize;

    }

    /**
     * Parses a page of playlists into newItems. When plainId is true each id is a plain string,
     * as returned by the playlists endpoint. Otherwise it is a search-result object holding
     * playlistId.
     */
    private int getPlaylistsV3(ArrayList<VideoItem> newItems, String url, boolean plainId) {
        Utils.LogLocal(TAG, "Loading feed: " + url);
    	int newItemsSize = 0;
        JSONArray jArray;

        try {
            boolean pageTokenIsNull = false;
            // As in getMoreVideosFromPlaylist, this must be captured before the token is replaced.
            if(Utils.isBlank(nextPage)) pageTokenIsNull = true;
            String response = JSONParser.LoadFeed(myApp, url);
            JSONObject json = new JSONObject(response);

            if(!json.isNull("nextPageToken")) {
                nextPage = json.getString("nextPageToken");
            } else {
                nextPage = ""; // the last page
            }
            if(pageTokenIsNull){ // If Fresh Request
                if(!json.isNull("pageInfo")){
                    JSONObject pageInfo = json.getJSONObject("pageInfo");
                    subTotalItems = pageInfo.getInt("totalResults");
                }
            }

            if(!json.isNull("items")){
                jArray = json.getJSONArray("items");

                for (int i=0; i < jArray.length(); i++)
                {
                    VideoItem item = null;
                    try {
                        item = new VideoItem();

                        String playlistId = "";
                        if(plainId)
                            playlistId = jArray.getJSONObject(i).getString("id");
                        else
                            playlistId = jArray.getJSONObject(i).getJSONObject("id").getString("playlistId");

                        JSONObject snippetObject = jArray.getJSONObject(i).getJSONObject("snippet");

                        // Unlike the video parser, duplicates here are checked against the
                        // caller's whole list, so playlists already present from earlier pages are
                        // skipped.
                        if(snippetObject==null || videoAlreadyExists(newItems,playlistId)){
                            continue;
                        }

                        item.id=playlistId;
                        item.video=playlistId;
                        item.type = VideoItem.ITEM_TYPE.PLAYLIST;
                        item.title = snippetObject.getString("title");
                        item.subTitle = snippetObject.getString("title");
                        item.text = snippetObject.getString("description");

                        // A missing size falls to the next one; missing thumbnails leave imgThumb
                        // unset through the catch below.
                        try{
                            YTVideoJSON.setThumbnail(item, snippetObject.getJSONObject("thumbnails"));
                        }catch(Exception ee){
                            Utils.LogLocalError(ee);
                        }

                        // item.id cannot be null at this point because getString returned it.
                        boolean isValidTitle =  !(item.title!=null && item.title.equalsIgnoreCase("Deleted video"))
                                &&  !(item.id.equalsIgnoreCase("UKY3scPIMd8"))
                                && !(item.title!=null && item.title.equalsIgnoreCase("Private video"));
                        if(Utils.isBlank(item.title) || Utils.isBlank(item.id) || !isValidTitle){
                            subTotalItems--;
                        }else{
                            newItems.add(item);
                        }

                    }
                    catch (Exception e) {
                        Utils.LogError(TAG, e, "getPlaylistsV3");
                        return newItemsSize;
                    }
                }
                // The count is the number of raw entries, including rejected and duplicate ones.
                // For example, 50 entries with 2 private ones return 50 while adding 48 items.
                newItemsSize = jArray.length();
                if(subTotalItems==0)
                    return 0;

            }
        } catch (Exception e) {
            Utils.LogError(TAG, e, "getPlaylistsV3");
        }

        return newItemsSize;

    }


    /**
     * Always treats the response as a fresh request, reading totalResults and ignoring
     * nextPageToken. Items carry only an id when they are handed to YTVideoJSON.
     */
    private int getMoreVideosFromAutoChannel(ArrayList<VideoItem> newItems, String url
            ){
        Utils.LogLocal(TAG, "Loading feed: " + url);
        int newItemsSize = 0;
        try {
            String response = JSONParser.LoadFeed(myApp, url);
            JSONObject json = new JSONObject(response);

                if(!json.isNull("pageInfo")){
                    JSONObject pageInfo = json.getJSONObject("pageInfo");
                    subTotalItems = pageInfo.getInt("totalResults");
                }

            if(!json.isNull("items")){
                ArrayList<VideoItem> newArrayList = new ArrayList<VideoItem>();
                JSONArray jArray = json.getJSONArray("items");
                for(int i=0;i<jArray.length();i++){
                    JSONObject itemObject = jArray.getJSONObject(i);
                    // Entries without an id are skipped without lowering subTotalItems.
                    if(itemObject.isNull("id"))
                        continue;
                    JSONObject idObject = (JSONObject) itemObject.get("id");
                    VideoItem item = new VideoItem();
                    // A duplicate id leaves item.id unset, so it is counted as dropped below. A
                    // missing videoId throws into the outer catch, which returns 0.
                    if(!videoAlreadyExists(newArrayList,idObject.getString("videoId"))){
                        item.id = idObject.getString("videoId");
                    }
                    if(Utils.isBlank(item.id)) {
                        subTotalItems--;
                    }else{
                        newArrayList.add(item);
                    }
                }
                new YTVideoJSON(mContext,newArrayList);
                for(int i=0;i<newArrayList.size();i++)
                    newItems.add(newArrayList.get(i));
                // Like getPlaylistsV3, this returns the raw entry count rather than the number of
                // items kept.
                newItemsSize=jArray.length();
                if(subTotalItems==0)
                    return 0;
            }
        } catch (Exception e) {
            Utils.LogError(TAG, e, "getMoreVideosFromAutoChannel");
        }

        return newItemsSize;

    }

    /**
     * Asks the channels endpoint for the channel and follows
     * items[0].contentDetails.relatedPlaylists.uploads. An empty string is returned when any level
     * is missing or parsing fails.
     */
    private String getChannelUploadsPlaylistId(String channelId) {
        String uploadsPlaylistId="";
        String url = "https://www.googleapis.com/youtube/v3/channels?part=contentDetails"
                + "&id="+channelId + "&key="+YOUTUBE_API_KEY;

        // The feed is loaded outside the try block; only parsing errors are caught and logged
        // here.
        String response = JSONParser.LoadFeed(myApp, url);
        Utils.LogLocal(TAG, "Loading feed: " + url);
        JSONArray jArray;
        try {
            JSONObject json = new JSONObject(response);
            if(!json.isNull("items")){
                jArray = json.getJSONArray("items");
                if(jArray.length()>0){
                    JSONObject jObject = jArray.getJSONObject(0);
                    if(!jObject.isNull("contentDetails")) {
                        JSONObject contentDetails = (JSONObject) jObject.get("contentDetails");
                        if(contentDetails!=null && !contentDetails.isNull("relatedPlaylists")) {
                            JSONObject relatedPlaylists = (JSONObject) contentDetails.get("relatedPlaylists");
                            if(relatedPlaylists!=null && !relatedPlaylists.isNull("uploads")) {
                                uploadsPlaylistId = relatedPlaylists.getString("uploads");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.LogError(TAG, e, "getChannelUploadsPlaylistId");
        }

        return uploadsPlaylistId;
    }

    //Reads the channel page and returns the linked playlist ids, comma separated
    private String fetchChannelHomePlaylistsIds(String url){
        String playlistsIds = "";
        HttpURLConnection connection = null;
        InputStream inStr = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            connection = (HttpURLConnection) (new URL(url).openConnection());
            // Requests the channel page with a desktop browser User-Agent header; only the read
            // timeout is set, at 15 seconds.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1468.0 Safari/537.36");
            connection.setRequestMethod("GET");
            connection.setReadTimeout(15000);
            connection.connect();
            inStr = connection.getInputStream();
            isr = new InputStreamReader(inStr);
            br = new BufferedReader(isr);
            String line;

            while ((line = br.readLine()) != null) {
                // For example, a line containing <a href="/playlist?list=ABC" class="x"> yields
                // ABC. Only the first such link on each line is taken.
                if(line.contains("<a href=\"/playlist?list=")){
                    String playlistId;
                    int index = line.indexOf("<a href=\"/playlist?list=");
                    if(index!=-1){
                        playlistId = line.substring(index+"<a href=\"/playlist?list=".length());
                    }
                    else
                        playlistId = line;

                    // The id runs up to the next double quote; if there is none, the rest of the
                    // line is kept.
                    index = playlistId.indexOf("\"");
                    if(index!=-1)
                        playlistId = playlistId.substring(0,index);
                    // Each id is prefixed with a comma, duplicates included; the leading comma is
                    // removed after the loop.
                    playlistsIds = playlistsIds+ ","+playlistId;
                }

            }

        } catch (Exception e) {
            // On any error the ids gathered so far are still returned.
            Utils.LogLocalError(e);
        }
        finally {
            // Each close is attempted in its own try, so a failure in one still lets the rest run
            // and the connection still disconnects.
            if(inStr!=null) {
                try {
                    inStr.close();
                } catch (IOException ignored) {}
            }
            if(isr!=null) {
                try {
                    isr.close();
                } catch (IOException ignored) {}
            }
            if(br!=null){
                try {
                    br.close();
                } catch (IOException ignored) {}
            }
            if(connection!=null)
                connection.disconnect();
        }

        // With no links found this returns an empty string, and getUrl then sends an empty id
        // parameter.
        if(playlistsIds.length()>1 && playlistsIds.charAt(0) == ',')
            playlistsIds = playlistsIds.substring(1);

        return playlistsIds;
    }

}
