/*
 * Runs a NanoHTTPD server on localhost that serves cached playlist and segment files from its
 * server directory. The server also holds the playlist state that FixM3u8File reads and updates on
 * each refresh: base path, channel folder and name, rewritten lines, media sequence and target
 * duration. setUrlBasePath must be called before getChannelDirectory returns a channel-specific
 * folder.
 */
package com.wellalor.localserver;

import android.content.Context;

import com.wellalor.football.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class MyTVServer extends NanoHTTPD {

    private static final String TAG = "MyTVServer";
    public File serverDirectory;
    public File channelDirectory;
    private Context context;
    public String serverUrl;
    public String channelName = "";
    public float mediaSequence = -1;
    /**
     * Overwritten by the background task on each rewrite pass.
     */
    public float targetDuration = 10;
    private String urlBasePath = "";
    public String currentPlayingSegment = "";
    public int countSegmentsProcessed = 0;
    /**
     * Compared with each new MEDIA-SEQUENCE value to detect an unchanged live playlist.
     */
    public float lastMediaSequence = 1;
    public String lastLoggedStartingVideo;
    public String indexFilePath;
    public boolean isVOD;
    /**
     * Latest rewritten playlist lines, replaced as a whole by the background task.
     */
    public ArrayList<String> m3u8;

    public MyTVServer(Context context, int port, File serverDir) throws IOException {
        super(port, serverDir);
        this.context = context;
        serverUrl = "http://localhost:"+Integer.toString(port)+"/";
        serverDirectory = serverDir;

        if(!serverDirectory.exists()){
            serverDirectory.mkdir();
        }
        m3u8 = new ArrayList<String>();
        countSegmentsProcessed = 0;
    }

    /**
     * Logs the request and serves the requested file.
     * @param uri requested URI
     * @param method    "GET", "POST" etc.
     * @param header    request headers
     * @param parms request parameters
     * @param files uploaded files
     * @return  HTTP response
     */
    @Override
    public Response serve( String uri, String method, Properties header, Properties parms, Properties files ) {
        Utils.LogLocal(TAG, method + " '" + uri + "' ");
        // channelDirectory is passed, but the override ignores homeDir. Files are always resolved
        // under serverDirectory, so request URIs include the channel folder, as in "/ch/seg12.ts".
        return serveFile(uri, header, channelDirectory, true);
    }

    /**
     * Serves files from serverDirectory and sets the playlist or HTML content type.
     */
    @Override
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
        Response res = super.serveFile(uri, header, new File(serverDirectory.getPath()), true);

        // Playlists get the playlist types and .ts segments the MPEG transport stream type.
        // Everything else is sent as text/html.
        if (uri.endsWith(".m3u8")) {
            res.header.setProperty("Content-Type", "application/vnd.apple.mpegurl");
            res.header.setProperty("Mime-Type", "application/x-mpegURL");
        } else if (uri.endsWith(".ts")) {
            res.header.setProperty("Content-Type", "video/mp2t");
            res.header.setProperty("Mime-Type", "video/mp2t");
        } else {
            res.header.setProperty("Content-Type", "text/html");
        }

        return res;
    }

    public String getChannelDirectory(){
        String baseUrl = urlBasePath;
        if(baseUrl.endsWith("/")){
            baseUrl = baseUrl.substring(0, baseUrl.length()-1);
        }
        int p = baseUrl.lastIndexOf("/");
        return serverDirectory.getAbsolutePath()+"/"+baseUrl.substring(p+1)+"/";
    }

    public String getUrlBasePath(){
        return urlBasePath;
    }

    /**
     * Stores the base path, creates its channel folder, and sets channelName to that folder's
     * name, such as "ch". Errors are logged rather than thrown.
     */
    public void setUrlBasePath(String urlBasePath){
        this.urlBasePath = urlBasePath;
        try {
            channelDirectory = new File(getChannelDirectory());
            if (!channelDirectory.exists()) {
                channelDirectory.mkdir();
                channelDirectory = new File(getChannelDirectory());
            }

            String channelPath = channelDirectory.getAbsolutePath();
            if(channelPath.endsWith("/")){
                channelPath = channelPath.substring(0,channelPath.length()-1);
            }
            channelName = channelPath.substring(channelPath.lastIndexOf("/")+1);
        }catch (Exception e){
            Utils.LogLocalError(e);
        }
    }
}
