/*
 * Exercises the in-app HLS server. HLSUtils.FixM3u8File downloads a playlist from the stub CDN,
 * rewrites it into the channel folder and returns its file name, and MyApp's local server then
 * serves that folder over HTTP. Segment lines point back to the CDN unless the segment file is
 * already in the channel folder, in which case they point to the local server. The server is
 * stopped after each test so that the next test starts with none running.
 */
package com.wellalor.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.wellalor.localserver.HLSUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The local HLS server: a CDN playlist rewritten by HLSUtils.FixM3u8File and served by MyTVServer. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest extends TestSupport {

    private static final String PLAYLIST = "application/vnd.apple.mpegurl";
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        app.stopLocalServer();
    }

    @Test
    public void rewrittenPlaylistIsServedAndCachedSegmentsComeFromTheLocalServer() throws Exception {
        assertEquals("index.m3u8", fix(true));
        // Playlist and segment URLs are the server base URL followed by the channel name, which
        // here is taken as rec1 from the CDN path.
        String base = app.getLocalServerUrl() + app.getLocalServerChannelName() + "/";
        assertEquals("rec1", app.getLocalServerChannelName());
        // The body served must be exactly the rewritten file on disk, and every segment that is
        // not cached must be an absolute CDN URL.
        String served = fetch(base + "index.m3u8", 200, PLAYLIST);
        assertEquals(new String(Files.readAllBytes(new File(app.getChannelDirectory(), "index.m3u8").toPath()), StandardCharsets.UTF_8), served);
        assertTrue(served, served.contains("\n" + TestSupport.BACKEND + "vod/rec1/seg1.ts\n") && served.endsWith("#EXT-X-ENDLIST\n"));
        // An unknown file gets a 404. fetch returns without reading a body when it is given no
        // content type.
        fetch(base + "nothing.m3u8", 404, null);

        // A segment already in the channel folder is played from the local server.
        Files.write(new File(app.getChannelDirectory(), "seg1.ts").toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        // The second rewrite sees seg1.ts on disk and points that line at the local server, while
        // seg2 still comes from the CDN.
        assertEquals("index.m3u8", fix(false));
        served = fetch(base + "index.m3u8", 200, PLAYLIST);
        assertTrue(served, served.contains("\n" + base + "seg1.ts\n") && served.contains("\n" + TestSupport.BACKEND + "vod/rec1/seg2.ts\n"));
        // The cached segment is served with the MPEG-TS content type and with the exact bytes
        // written above.
        assertEquals("cached", fetch(base + "seg1.ts", 200, "video/mp2t"));

        // Two playlists from two folders joined into one: each part's segments keep their folder
        assertEquals("index.m3u8", fix(true, TestSupport.BACKEND + "vod/rec1/index.m3u8*" + TestSupport.BACKEND + "vod/free1/index.m3u8"));
        served = fetch(base + "index.m3u8", 200, PLAYLIST);
        assertTrue(served, served.contains("\n" + TestSupport.BACKEND + "vod/rec1/seg2.ts\n")
                && served.contains("\n" + TestSupport.BACKEND + "vod/free1/seg0.ts\n"));
    }

    /** Runs FixM3u8File on the stub CDN's recording playlist, as the player's VOD task does. */
    private String fix(boolean first) throws Exception {
        // Uses the stub CDN's single recording playlist.
        return fix(first, TestSupport.BACKEND + "vod/rec1/index.m3u8");
    }

    /**
     * The URL may hold several playlist URLs joined by an asterisk, and they are merged into one
     * file.
     */
    private String fix(boolean first, String url) throws Exception {
        // The anonymous subclass sets isVod in an instance initializer, so the flag is set before
        // the task is executed.
        HLSUtils.FixM3u8File task = new HLSUtils.FixM3u8File(app, first) {
            {
                isVod = true;
            }
        };
        // Runs the task on the thread pool and blocks for its result for at most 20 seconds. A
        // slower run fails the test with a TimeoutException.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url).get(20, TimeUnit.SECONDS);
    }

    /**
     * Checks the status and, when a content type is given, the Content-Type header, then returns
     * the body decoded as UTF-8.
     */
    private static String fetch(String url, int status, String contentType) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, status, c.getResponseCode());
        // The body is not read for the error case, where HttpURLConnection.getInputStream would
        // throw on a 4xx status.
        if (contentType == null) return null;
        assertEquals(contentType, c.getContentType());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
