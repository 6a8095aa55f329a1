/*
 * Builds a local copy of an HLS playlist so a player can fetch it from the on-device server.
 * Playlists are read over HTTP, and a master playlist is replaced by its highest-bandwidth
 * variant. Several '*'-joined playlists can be merged into one list. In the background task,
 * segment lines are rewritten to local server URLs when the segment file is already cached, or to
 * absolute remote URLs carrying the last query token otherwise. The result is stored in the shared
 * MyTVServer fields and written to the channel directory. The target duration and media sequence
 * are tracked on the same server object between refreshes.
 */
package com.wellalor.localserver;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.wellalor.football.MyApp;
import com.wellalor.football.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class HLSUtils {

    /**
     * Tag prefixes matched against raw playlist lines; the numeric value always follows directly
     * after the prefix.
     */
    private static String EXTINF = "#EXTINF:";
    private static String MEDIA_SEQUENCE_TAG = "#EXT-X-MEDIA-SEQUENCE:";
    private static String TARGET_DURATION_TAG = "#EXT-X-TARGETDURATION:";

    /**
     * Returns the index of the line after the EXT-X-STREAM-INF with the largest BANDWIDTH, which
     * is the variant URI. For example, with lines [#EXTM3U, #EXT-X-STREAM-INF:BANDWIDTH=800000,
     * low.m3u8, #EXT-X-STREAM-INF:BANDWIDTH=1500000, high.m3u8] it returns 4. It returns -1 when
     * no such tag carries a bandwidth above 0, which callers treat as a media playlist. Ties keep
     * the earlier variant because the comparison is strict. A non-numeric or out-of-int-range
     * value makes parseInt throw.
     */
    public static int getHighestBandwidthVariantPos(ArrayList<String> lines){
        int highestBand = 0;
        int highestPos = -1;
        for(int iii=0; iii<lines.size(); iii++){
            String line = lines.get(iii);
            // The tag on the last line is ignored because no URI line can follow it.
            if(line.indexOf("EXT-X-STREAM-INF")!=-1 && (iii<lines.size()-1)){
                int pos;
                if( (pos = line.indexOf("BANDWIDTH=")) != -1){
                    pos = pos+"BANDWIDTH=".length();
                    String bandStr = line.substring(pos);
                    // Other attributes follow after a comma, so the number is cut at the first
                    // one.
                    if((pos= bandStr.indexOf(",")) !=-1){
                        bandStr = bandStr.substring(0, pos);
                    }
                    int bandwidth = Integer.parseInt(bandStr);
                    if(highestBand < bandwidth){
                        highestBand = bandwidth;
                        highestPos = iii+1;
                    }
                }
            }
        }
        return highestPos;
    }

    public static String getPlayingChannelName(String m3u8){
        int pos;
        if(m3u8 !=null) {
            if ((pos = m3u8.lastIndexOf(".m3u8")) != -1) {
                m3u8 = m3u8.substring(0, pos);
            }
            if ((pos = m3u8.lastIndexOf("/")) != -1) {
                m3u8 = m3u8.substring(pos+1);
            }
        }
        return m3u8;
    }

    /**
     * Fetches the playlist and returns its non-blank lines in order. Any connection or read
     * failure, such as UnknownHostException, propagates to the caller after the streams and
     * connection are released in the finally block.
     */
    public static ArrayList<String> readm3u8(Context context, String playlistUrl, boolean useCaches) throws Exception {
        ArrayList<String> lines = new ArrayList<String>();
        HttpURLConnection connection = null;
        InputStream m3uIS = null;
        InputStreamReader m3uISR = null;
        BufferedReader m3uBR = null;
        try {
            connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            // With caching off, no-cache headers are sent so a live playlist is fetched fresh on
            // each refresh rather than served stale.
            if (useCaches) {
                connection.setUseCaches(true);
            } else {
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Expires", "0");
            }

            m3uIS = connection.getInputStream();
            m3uISR = new InputStreamReader(m3uIS);
            m3uBR = new BufferedReader(m3uISR, 8 * 1024);

            String line;
            while ((line = m3uBR.readLine()) != null) {
                if (!Utils.isBlank(line)) {
                    lines.add(line);
                }
            }

        } finally {
            if (m3uIS != null) {
                m3uIS.close();
            }
            if (m3uISR != null) {
                m3uISR.close();
            }
            if (m3uBR != null) {
                m3uBR.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return lines;
    }

    /**
     * Overwrites the file with one entry per line and returns false, after logging, on an
     * IOException. Only the immediate parent folder is created, so that folder's own parent must
     * already exist.
     */
    private static boolean writem3u8(Context context, ArrayList<String> lines, String toFileStr){
        PrintWriter out = null;
        boolean success = false;
        try {
            File m3u8File = new File(toFileStr);
            File parentFolder = m3u8File.getParentFile();
            if(!parentFolder.exists()){
                parentFolder.mkdir();
            }
            out = new PrintWriter(new FileWriter(new File(toFileStr)));
            for (String str : lines) {
                out.println(str);
            }
            out.flush();
            success = true;
        } catch (IOException e) {
            Utils.LogLocalError(e);
        }finally {
            if(out !=null){
                out.close();
            }
        }
        return success;
    }

    /**
     * Returns the value of the first MEDIA-SEQUENCE line, or 0 when the tag is absent or its value
     * is not a number.
     */
    private static long getMediaSequence(ArrayList<String> lines){
        long ms = 0;
        for(int iii=0; iii<lines.size(); iii++){
            if(lines.get(iii).startsWith(MEDIA_SEQUENCE_TAG)){
                try {
                    ms = Long.parseLong(lines.get(iii).substring(MEDIA_SEQUENCE_TAG.length()));
                }catch (NumberFormatException e){
                    ms = 0;
                }
                break;
            }
        }
        return ms;
    }

    /**
     * Unlike the list version, a non-numeric value throws NumberFormatException here. In
     * doInBackground that exception is caught by the outer handler, so the playlist is not
     * written.
     */
    private static long getMediaSequence(String m3uLine){
        //#EXT-X-MEDIA-SEQUENCE:6605
        return Long.parseLong(m3uLine.substring(MEDIA_SEQUENCE_TAG.length()));
    }

    /**
     * "#EXTINF:5.8," gives 6: the value is rounded, as the target duration rule counts it. Every
     * comma is removed, so a title after the comma stays in the text and that line falls back to 10.
     */
    private static int getDuration(Context context, String extInfLine){
        //#EXTINF:5,
        extInfLine = extInfLine.substring(HLSUtils.EXTINF.length());
        float d;
        try {
            d = Float.parseFloat(extInfLine.replace(",", ""));
        }catch (NumberFormatException e){
            Utils.LogLocalError(e);
            return 10;
        }
        return Math.round(d);
    }

    /**
     * Background task that takes the playlist URL in strings[0] and returns the local file name.
     * It returns null when cancelled, when the URL is null, or when no server exists, and returns
     * "UnknownHostException" when the host cannot be resolved.
     */
    public static class FixM3u8File extends AsyncTask<String, Void, String> {//types: input, progress, result

        /**
         * Copied into the server's isVOD on the first call. When true, a playlist is rewritten and
         * saved even if its media sequence or content has not changed.
         */
        protected boolean isVod = false;
        private MyTVServer localServer;
        private String urlBasePath;
        private String m3uDirPath;
        private String fileName;
        private Context context;
        /**
         * When true, the task sets the server's VOD flag, logs the starting video, and sets the
         * server's base path and channel directory; refreshes with false reuse them.
         */
        protected boolean firstTimeToCall;
        protected static final String TAG = "FixM3u8File";

        public FixM3u8File(Context context, boolean first){
            this.context = context;
            firstTimeToCall = first;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private boolean isMultiPartWithAsterisk(String url){
            if(url !=null && url.contains("*"))
                if(url.contains("*http")){
                    return true;
                }
            return false;
        }

        @Override
        protected String doInBackground(String... strings) {
            // A pending restart request replaces the running server with a new one, then clears
            // the flag so the restart happens only once.
            if(MyApp.getInstance().shouldStopLocalServer){
                if(MyApp.getInstance().getLocalServer() !=null) {
                    MyApp.getInstance().stopLocalServer();
                }
                MyApp.getInstance().initializeLocalServer();
                MyApp.getInstance().shouldStopLocalServer = false;
            }
            localServer = MyApp.getInstance().getLocalServer();
            if(localServer == null){
                MyApp.getInstance().initializeLocalServer();
                localServer = MyApp.getInstance().getLocalServer();
            }

            // The VOD flag is copied only on the first call, so later refreshes keep the mode
            // chosen at start.
            if(firstTimeToCall){
                localServer.isVOD = isVod;
            }

            String firstPartUrl = "";
            String outputDir = null;
            String tline;
            boolean success = false;

            ArrayList<String> partUrls = new ArrayList<String>();
            if(isMultiPartWithAsterisk(strings[0])){
                String sharedQuery = "";
                String joinedUrl = strings[0];
                // A "*~hmac" sequence inside a token would be cut by the '*' split, so it is
                // swapped for a placeholder and restored per part at the next loop.
                if(joinedUrl.contains("*~hmac")){
                    joinedUrl = joinedUrl.replace("*~hmac", "@@@"); //keep '*~hmac' from being split on '*'
                }
                Utils.convertToStringList(partUrls, joinedUrl, '*');
                //move the query string onto every part
                int pos = -1;
                for(int iii=0; iii<partUrls.size(); iii++){
                    partUrls.set(iii, partUrls.get(iii).replace("@@@", "*~hmac"));
                    if((pos = partUrls.get(iii).indexOf("?")) != -1){
                        sharedQuery = partUrls.get(iii).substring(pos);
                        partUrls.set(iii, partUrls.get(iii).substring(0, pos));
                    }
                }
                if(!TextUtils.isEmpty(sharedQuery)){
                    for(int iii=0; iii<partUrls.size(); iii++){
                        partUrls.set(iii, partUrls.get(iii)+sharedQuery);
                    }
                }
            }else {
                partUrls.add(strings[0]);
            }

            // A null strings[0] is not split, so it arrives here as the single part and makes the
            // task return null.
            firstPartUrl = partUrls.get(0);

            if(firstPartUrl==null){
                return null;
            }

            if(firstTimeToCall) {
                // The start is logged only when the URL, compared without its query, differs from
                // the last one logged, so token changes alone do not log again.
                String lastLoggedVideo = MyApp.getInstance().getLocalServer().lastLoggedStartingVideo;
                String startingVideo = firstPartUrl;
                if(lastLoggedVideo!=null && lastLoggedVideo.contains("?")){ //ignores token
                    lastLoggedVideo = lastLoggedVideo.substring(0,lastLoggedVideo.lastIndexOf("?"));
                }
                if(startingVideo !=null && startingVideo.contains("?")){
                    startingVideo = startingVideo.substring(0,startingVideo.lastIndexOf("?"));
                }
                if(TextUtils.isEmpty(lastLoggedVideo) || !lastLoggedVideo.equals(startingVideo)){
                    Utils.Log(TAG, "STARTING..."+startingVideo);
                    MyApp.getInstance().getLocalServer().lastLoggedStartingVideo = startingVideo;
                }
            }

            localServer = MyApp.getInstance().getLocalServer();
            if(localServer == null){
                return null;
            }

            int pos = firstPartUrl.lastIndexOf("/");
            if(firstPartUrl.contains("?hdnea=")){
                fileName = firstPartUrl.substring(0, firstPartUrl.indexOf("?hdnea="));
                pos = fileName.lastIndexOf("/");
                if(pos !=-1){
                    fileName = fileName.substring(pos+1);
                }
            }else if(firstPartUrl.contains("?hdnts=")){
                fileName = firstPartUrl.substring(0, firstPartUrl.indexOf("?hdnts="));
                pos = fileName.lastIndexOf("/");
                if(pos !=-1){
                    fileName = fileName.substring(pos+1);
                }
            }else {
                fileName = firstPartUrl.substring(pos + 1);
                pos = fileName.indexOf("?");
                if(pos !=-1){
                    fileName = fileName.substring(0, pos);
                }
            }
            // Second pass that drops any query still left in the name.
            pos = fileName.indexOf("?");
            if(pos != -1){
                fileName = fileName.substring(0,pos);
            }

            fileName = fileName.trim();

            pos = -1;
            if(firstPartUrl.contains("?hdnea=")){
                urlBasePath = firstPartUrl.substring(0, firstPartUrl.indexOf("?hdnea="));
                pos = urlBasePath.lastIndexOf("/");
                if(pos !=-1) {
                    urlBasePath = urlBasePath.substring(0, pos + 1);
                }
            }else if(firstPartUrl.contains("?hdnts=")){
                urlBasePath = firstPartUrl.substring(0, firstPartUrl.indexOf("?hdnts="));
                pos = urlBasePath.lastIndexOf("/");
                if(pos !=-1) {
                    urlBasePath = urlBasePath.substring(0, pos + 1);
                }
            }else {
                pos = firstPartUrl.lastIndexOf("/");
                urlBasePath = firstPartUrl.substring(0, pos + 1);
            }

            // Setting the base path on the server also creates the channel directory and sets
            // channelName. The index file path is set only for remote bases.
            if(firstTimeToCall && urlBasePath !=null) {
                localServer.setUrlBasePath(urlBasePath);
                if (!urlBasePath.contains("localhost")) {
                    localServer.indexFilePath = urlBasePath + "buffer_index.txt";
                }
            }

            m3uDirPath = localServer.getChannelDirectory();

            try {
                String previousBuffer="";
                ArrayList<String> previousData = new ArrayList<>();
                // Snapshot of the current playlist text, compared at the end to skip writing an
                // unchanged live playlist.
                if(localServer.m3u8 !=null){
                    previousBuffer = localServer.m3u8.toString();
                    for(int iii=0; iii<localServer.m3u8.size(); iii++){
                        previousData.add(localServer.m3u8.get(iii));
                    }
                }
                if(isCancelled()){
                    return null;
                }
                ArrayList<String> m3uContent = new ArrayList<String>();
                if(isCancelled()){
                    return null;
                }
                String lastToken = "";
                // lastToken keeps the query of the last part fetched. It is added to variant links
                // that have no query and to segments that are not cached.
                for(int iii=0; iii<partUrls.size(); iii++) {
                    String link = partUrls.get(iii);
                    try {
                        // The folder of the playlist whose lines are read: its relative URIs are
                        // resolved against it
                        String partBase = link.substring(0, link.split("\\?")[0].lastIndexOf('/') + 1);
                        ArrayList<String> listOfLines = new ArrayList<String>();
                        // Caches are allowed only in VOD mode; live playlists are always requested
                        // without caching.
                        listOfLines = HLSUtils.readm3u8(context, link, localServer.isVOD);
                        // Holds the query without its '?'. For example, "...m3u8?t=9" stores
                        // "t=9".
                        int posQ = link.lastIndexOf("?");
                        if(posQ!=-1){
                            lastToken = link.substring(posQ+1);
                        }
                        // When a variant index is found, the list is a master playlist, and the
                        // media playlist at that index is fetched in its place.
                        int recPos = HLSUtils.getHighestBandwidthVariantPos(listOfLines);
                        if(recPos != -1){
                            //follow the highest-bandwidth variant playlist
                            link = listOfLines.get(recPos);

                            // The token is added only to a variant link that has no query of its
                            // own.
                            if (!Utils.isBlank(lastToken)) {
                                if (!link.contains("?")) {
                                    link = Utils.appendToken(link, lastToken);
                                }
                            }
                            int p = -1;
                            // Later parts resolve their variant link against their own folder, not
                            // against the base left by an earlier part.
                            if (!Utils.isBlank(urlBasePath) && partUrls.size() > 1 && iii > 0 ) {
                                urlBasePath = partBase;
                            }
                            // A link without "http" is relative and is resolved against the
                            // current base path.
                            if(!link.contains("http")){
                                link = urlBasePath+ link;
                            }
                            // The base path moves to the variant's folder, using the same
                            // token-aware cut as the first URL. Segment lines of the variant,
                            // including the fallback at the segment rewrite below, resolve against
                            // it.
                            if(link.contains("?hdnea=")){
                                urlBasePath = link.substring(0, link.indexOf("?hdnea="));
                                p = urlBasePath.lastIndexOf("/");
                                if(p !=-1) {
                                    urlBasePath = urlBasePath.substring(0, p + 1);
                                }
                            }else if(link.contains("?hdnts=")){
                                urlBasePath = link.substring(0, link.indexOf("?hdnts="));
                                p = urlBasePath.lastIndexOf("/");
                                if(p !=-1) {
                                    urlBasePath = urlBasePath.substring(0, p + 1);
                                }
                            }else {
                                p = link.lastIndexOf("/");
                                if(p !=-1) {
                                    urlBasePath = link.substring(0, p + 1);
                                }
                            }
                            partBase = urlBasePath;
                            if(isCancelled()){
                                return null;
                            }
                            listOfLines = HLSUtils.readm3u8(context, link, localServer.isVOD);
                            if(isCancelled()){
                                return null;
                            }
                        }

                        // Later parts of a joined playlist start at their first EXTINF so their
                        // headers are not repeated. A part with no EXTINF is kept whole because
                        // getInitialIndex then returns 0.
                        int start = 0;
                        if(partUrls.size()>1 && iii > 0) {
                            start = getInitialIndex(listOfLines);
                        }
                        for(int j=start;j<listOfLines.size();j++){
                            //remove all "#EXT-X-ENDLIST" except for the last part of m3u8
                            if(iii<partUrls.size()-1 && listOfLines.get(j).equalsIgnoreCase("#EXT-X-ENDLIST")){
                                continue;
                            }
                            String line = listOfLines.get(j);
                            m3uContent.add(line.startsWith("#") || line.startsWith("http") ? line : partBase + line);
                        }
                    }catch(Exception e){
                        // Failure is fatal only for a single URL. With several parts, the failing
                        // part is logged and skipped, and the others are still joined.
                        if(partUrls.size()==0 || partUrls.size() == 1){
                            throw e;
                        }else{
                            Utils.LogLocalError(TAG, e.getMessage());
                        }
                    }
                }

                // Labelled block so a cancellation can leave the rewrite loop at once; the check
                // after it then returns null.
                prepareM3u: {
                    int targetDurationPos = -1;
                    boolean isFirstSegment = true;
                    // targetDuration starts from the TARGETDURATION line and is raised to a longer
                    // EXTINF, for example 6 followed by EXTINF:8 is rewritten to 8; it is never
                    // lowered.
                    localServer.targetDuration = 0;
                    for (int i = 0; i < m3uContent.size(); i++) {
                        if(isCancelled()){
                            break prepareM3u;
                        }
                        tline = m3uContent.get(i);
                        // Key lines with this URI scheme are left exactly as read.
                        if(tline.startsWith("#EXT-X-KEY:METHOD=AES-128,URI=\"mytv://")) {
                            continue;
                        }
                        // For a live playlist, a media sequence equal to the last refresh means
                        // nothing changed. In that case the task returns the file name without
                        // touching the stored or written playlist.
                        if (tline.startsWith(MEDIA_SEQUENCE_TAG)) {
                            long mediaSequence = HLSUtils.getMediaSequence(tline);
                            if(localServer.lastMediaSequence != mediaSequence) {
                                localServer.lastMediaSequence = HLSUtils.getMediaSequence(tline);
                            }else {
                                //live playlist unchanged, nothing to rewrite
                                if (!isVod) {
                                    return fileName;
                                }
                            }
                        }else if (tline.contains(EXTINF)) {
                            // If EXTINF lines come before the TARGETDURATION tag,
                            // targetDurationPos is still -1, so only the server field is raised
                            // and the tag line is not rewritten.
                            int duration = getDuration(context, tline);
                            if (localServer.targetDuration < duration) {
                                if (targetDurationPos != -1) {
                                    m3uContent.set(targetDurationPos, TARGET_DURATION_TAG + duration);
                                }
                                localServer.targetDuration = duration;
                            }
                            continue;
                        }else if(tline.contains("#EXT-X-VERSION:2")){
                            m3uContent.set(i, tline.replace("#EXT-X-VERSION:2","#EXT-X-VERSION:1"));
                            continue;
                        }else if(!tline.startsWith("#")){
                            if(isCancelled()){
                                break prepareM3u;
                            }
                            // Lines still not absolute after the merge are resolved against the
                            // latest base path.
                            if(!tline.startsWith("http")){
                                tline = urlBasePath +tline;
                            }
                            if(isCancelled()){
                                break prepareM3u;
                            }
                            String localSegmentPath = m3uDirPath + tline.substring(tline.lastIndexOf('/') + 1);
                            File f = null;
                            pos = -1;
                            if((pos = localSegmentPath.lastIndexOf('?'))!=-1){
                                localSegmentPath = localSegmentPath.substring(0, pos);
                            }
                            f = new File(localSegmentPath);
                            if (f.exists()) {
                                tline = localServer.serverUrl + localServer.channelName+"/" + localSegmentPath.substring(localSegmentPath.lastIndexOf('/') + 1);
                            } else {
                                if (!Utils.isBlank(lastToken)) {
                                    tline = Utils.appendToken(tline, lastToken);
                                }
                            }
                            m3uContent.set(i, tline);
                            // The first segment of each pass is recorded as the current one. The
                            // counter counts every segment line over all passes and is not reset
                            // by this task.
                            if (isFirstSegment) {
                                localServer.currentPlayingSegment = tline;
                                isFirstSegment = false;
                            }
                            localServer.countSegmentsProcessed++;
                        }else if(tline.startsWith(TARGET_DURATION_TAG)){
                            targetDurationPos = i;
                            try {
                                localServer.targetDuration = Float.parseFloat(tline.substring(TARGET_DURATION_TAG.length()).trim());
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }

                if(isCancelled()){
                    return null;
                }

                // In VOD mode the playlist is always saved; in live mode it is saved only when its
                // text differs from the snapshot taken before the fetch.
                if(isVod || !previousBuffer.equals(m3uContent.toString())){
                    // The server gets a new list filled with copies of the entries, not the
                    // working list itself.
                    localServer.m3u8 = new ArrayList<String>();
                    for(int j=0; j<m3uContent.size(); j++){
                        localServer.m3u8.add(m3uContent.get(j));
                    }

                    String toLog = "";
                    if(!isVod) {
                        toLog = getPlaylistContent();
                    }

                    // The file is written to the channel directory under the name taken from the
                    // URL, for example ".../ch/index.m3u8".
                    outputDir = m3uDirPath;
                    if(outputDir !=null && !outputDir.endsWith("/")){
                        outputDir += "/";
                    }
                    success = writem3u8(context, localServer.m3u8, outputDir + fileName);
                    if(success){
                        Utils.LogLocal(TAG, "updated m3u8: "+ toLog);
                    }else{
                        Utils.Log(TAG, "!!!FAILED to update m3u8: "+ toLog);
                    }
                }
            } catch (UnknownHostException e){
                Utils.LogLocalError(e);
                return "UnknownHostException";
            } catch(Exception e){
                Utils.LogLocalError(e);
            }

            if(isCancelled()){
                return null;
            }

            return fileName;
        }

        /**
         * Returns the index of the first EXTINF line, or 0 when there is none. For example, a
         * four-line header followed by EXTINF gives 4. Header tags before that line, such as
         * MEDIA-SEQUENCE or KEY, are therefore dropped.
         */
        private int getInitialIndex(ArrayList<String> listOfLines) {
            int ret = 0;
            for(int k=0; k<listOfLines.size(); k++){
                if(listOfLines.get(k)!=null && listOfLines.get(k).startsWith(EXTINF)){
                    ret = k;
                    //skip the header of the later parts of a joined m3u8
                    break;
                }
            }
            return ret;
        }

        /**
         * Returns the first line containing the segment's file name with its query removed, or
         * null when nothing matches or the list is null. Matching is by containment, so the name
         * "1.ts" also matches a line ending in "seg11.ts".
         */
        private String getLineOfSegmentIfAlreadyProcessed(ArrayList<String> listOfLines, String segmentUrl) {
            String s = null;
            s = segmentUrl.substring(segmentUrl.lastIndexOf('/')+1);
            int pos = -1;
            if((pos = s.lastIndexOf('?'))!=-1){
                s = s.substring(0, pos);
            }
            if(listOfLines !=null) {
                for(int k=0;k<listOfLines.size();k++){
                    if(listOfLines.get(k).contains(s)){
                        return listOfLines.get(k);
                    }
                }
            }
            return null;
        }

        /**
         * Joins the media-sequence line and all segment lines with ", ". For example, [#EXTM3U,
         * #EXT-X-MEDIA-SEQUENCE:5, a.ts, b.ts] gives "#EXT-X-MEDIA-SEQUENCE:5, a.ts, b.ts". An
         * empty playlist gives "".
         */
        private String getPlaylistContent() {
            String toLog = "";
            for(int j=0; j<localServer.m3u8.size(); j++) {
                if(!localServer.m3u8.get(j).startsWith("#") || localServer.m3u8.get(j).startsWith(MEDIA_SEQUENCE_TAG)) {
                    toLog = toLog + ", " + localServer.m3u8.get(j);
                }
            }
            if(toLog.startsWith(", ") && toLog.length()>2){
                toLog = toLog.substring(2);
            }
            return toLog;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
