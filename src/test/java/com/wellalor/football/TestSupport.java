/*
 * Shared base of the Robolectric tests. A class hook makes sure the stub HTTP server on port 8089
 * is running, and an after-test hook clears the Firebase singletons and the LocalBroadcastManager
 * instance, so no test sees another's accounts, data or receivers. routeYouTubeToBackend installs
 * a process-wide https handler that sends two hosts to that server. waitFor and its wrappers poll
 * a condition while idling the main looper, so callbacks posted by background work get to run.
 */
package com.wellalor.football;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: runs the stub backend for them, forgets the stand-ins' state after each test,
 * routes the YouTube hosts to the backend, and waits on the app's background work.
 */
public abstract class TestSupport {

    /**
     * Ends in a slash; the redirect below and the tests append paths to it directly.
     */
    public static final String BACKEND = "http://127.0.0.1:8089/";
    /**
     * URL.setURLStreamHandlerFactory throws an Error if called a second time in one JVM, so this
     * flag makes later calls return early.
     */
    private static boolean routed;

    @BeforeClass
    public static void startBackendForTheClass() throws Exception {
        startBackend();
    }

    @After
    public void resetAfterTheTest() {
        resetStandIns();
    }

    /** Starts the stub server on the sample data, unless one already answers. */
    public static synchronized void startBackend() throws Exception {
        // The ip endpoint serves as a liveness probe; if a server already answers, for example one
        // started by an earlier test class, no second process is launched.
        if (answers(BACKEND + "ip")) return;
        String java = System.getProperty("java.home") + "/bin/java";
        // The JDK's launcher runs StubServer.java straight from source, with the port and the data
        // directory as arguments; all of its output goes to target/stub-server.log.
        final Process server = new ProcessBuilder(java, "stubs/server/StubServer.java", "8089", "stubs/server/data")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        // The hook ends the child process when the test JVM exits, so the server does not outlive
        // the run holding port 8089.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The server is polled every 200 ms for up to 60 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 60000;
        while (!answers(BACKEND + "ip")) {
            if (System.currentTimeMillis() > end) fail("stub server did not start");
            Thread.sleep(200);
        }
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(500);
            // A refused or timed-out connection throws IOException and yields false; only status
            // 200 counts as up.
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends https://www.googleapis.com and https://www.youtube.com to the stub server. */
    public static synchronized void routeYouTubeToBackend() {
        if (routed) return;
        routed = true;
        // Returning null for other protocols keeps the JDK's default handlers. Any https host but
        // the two named throws, so no test reaches the network.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().equals("www.googleapis.com") && !u.getHost().equals("www.youtube.com")) {
                    throw new IOException("no network here: " + u);
                }
                // getFile keeps both path and query. For example, /youtube/v3/videos?id=x on
                // either host becomes BACKEND + youtube/v3/videos?id=x.
                return new URL(BACKEND + u.getFile().substring(1)).openConnection();
            }
        });
    }

    /** Idles the main looper until cond holds, while background tasks run. */
    public static void waitFor(String what, BooleanSupplier cond) {
        // The limit is 20 s of wall-clock time. The main looper is idled before each check so
        // results posted from background threads are applied, and the 20 ms sleep gives those
        // threads time to run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until MyApp's start has synced the feeds (the live feed, synced last, has its time). */
    public static void waitForStartSync(Context context) {
        // The key is written only when the live feed has been stored, and that feed is synced
        // last.
        waitFor("the feeds synced at start", () -> PreferenceManager.getDefaultSharedPreferences(context)
                .contains("LAST_MODIFIED_LIVE_FILE"));
    }

    /** Waits until the view shows a fetched image whose first pixel has the given colour (ARGB). */
    public static void waitForImage(ImageView view, int color) {
        waitFor("image " + Integer.toHexString(color), () -> {
            Drawable d = view.getDrawable();
            // Any other drawable, such as a placeholder, never matches; only a bitmap whose
            // top-left pixel equals color does.
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == color;
        });
    }

    /**
     * Forgets accounts, the database tree and topics, and the local broadcast receivers of the
     * test's screens (LocalBroadcastManager is one per process); done after each test.
     */
    public static void resetStandIns() {
        FirebaseAuth.reset();
        FirebaseDatabase.reset();
        FirebaseMessaging.reset();
        try {
            // Clearing the static mInstance field makes the next getInstance create a fresh
            // manager with no registered receivers; if the field is missing, the test fails with
            // an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown view of the activity whose text is text, or null. */
    public static View viewWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches any view whose text contains the given text, ignoring
            // case, so exact equality is checked here; every match is cast to TextView.
            if (((TextView) view).getText().toString().equals(text)) return view;
        }
        return null;
    }
}
