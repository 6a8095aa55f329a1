/*
 * Drives VideosActivity against the stub backend, with the YouTube hosts routed to it for the
 * whole class. openController builds the screen from an intent, waits for the list adapter and
 * checks the row count. play taps a row and waits for playback. Assertions read freshly built
 * rows, status texts, the seek bar and, by reflection, private fields of the screen and its
 * player. writeFeed stores an encrypted feed of its own so a test can list items the backend
 * lacks.
 */
package com.wellalor.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.wellalor.football.objects.VideoItem;
import com.wellalor.football.screens.VideosActivity;
import com.wellalor.football.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The free videos screen, its player, and YouTube playlists. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest extends TestSupport {

    @BeforeClass
    public static void routeYouTube() {
        // Routing must be in place before any test, since YouTube entries and playlist screens
        // fetch from those hosts.
        TestSupport.routeYouTubeToBackend();
    }

    @Test
    public void feedIsListedAndAPlainMediaUrlPlaysWithItsControls() {
        // An empty intent opens the main feed, which the backend's sample data fills with four
        // items.
        VideosActivity a = open(new Intent(), 4);
        assertEquals("Goals of the week", text(row(a, 0), R.id.textTitle));
        assertEquals("Plain media file", text(row(a, 0), R.id.textSubtitle));
        assertEquals("Season highlights", text(row(a, 3), R.id.textTitle));
        View list = a.findViewById(R.id.list);
        View controls = a.findViewById(R.id.mediaController);
        TextView status = a.findViewById(R.id.textStatus);
        ImageView play = a.findViewById(R.id.buttonPlay);

        play.performClick(); // nothing prepared yet: ignored
        assertEquals("", status.getText().toString());
        play(a, 0);
        assertEquals(TestSupport.BACKEND + "vod/clip1.mp4", playerUrl(a));
        assertEquals("Playing", status.getText().toString());
        // getCreatedFromResId tells which drawable resource the play button was last given: the
        // pause image while playing, the play image while paused.
        assertEquals(R.drawable.video_button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // ready: fullscreen, in landscape
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

        play.performClick();
        assertFalse(a.isPlaying());
        assertEquals("Paused", status.getText().toString());
        assertEquals(R.drawable.video_button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(a.isPlaying());
        assertEquals("Playing", status.getText().toString());

        a.findViewById(R.id.buttonScreenSize).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        a.findViewById(R.id.buttonScreenSize).performClick();
        assertEquals(View.GONE, list.getVisibility());
        a.onBackPressed(); // leaves fullscreen, stays open
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(a.isFinishing());
        // a tap on the playing row goes fullscreen instead of starting it again
        ((ListView) list).performItemClick(row(a, 0), 0, 0);
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(a.isPlaying());

        // the controls hide 3 s after the last action; a tap on the picture shows them again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Four seconds after the last action the controls are hidden as INVISIBLE, so they keep
        // their place in the layout.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        a.findViewById(R.id.videoView).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        a.onBackPressed();
        a.onBackPressed(); // the second back closes the screen
        assertTrue(a.isFinishing());
    }

    @Test
    public void httpaStreamPlaysThroughTheLocalServerWithATokenAndSeeks() throws Exception {
        VideosActivity a = open(new Intent(), 4);
        play(a, 1);
        MyApp app = MyApp.getInstance();
        // The player is given the local server's index.m3u8 for the channel, not the stream's own
        // address.
        String local = app.getLocalServerUrl() + app.getLocalServerChannelName() + "/index.m3u8";
        assertEquals(local, playerUrl(a));
        // the local server's playlist fetches the segments from the CDN with the token
        String playlist;
        // The test reads that playlist over HTTP just as the player does.
        try (InputStream in = new URL(local).openStream()) {
            playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The segments point back at the backend's vod/free1 path, carrying a token whose acl
        // covers the whole /vod/free1/ directory.
        assertTrue(playlist, playlist.contains(TestSupport.BACKEND
                + "vod/free1/seg0.ts?hdnts=exp=") && playlist.contains("~acl=/vod/free1/*~hmac="));
        assertEquals(30000, a.getDuration(true));

        SeekBar seekBar = a.findViewById(R.id.seekBar);
        assertEquals(30000, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        assertPosition(6000, a);
        // One second of idling moves the clock by 1000 ms, so playback at 6000 reaches 7000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPosition(7000, a);
        // the one-second tick moves the seek bar and shows the time left
        assertTrue(seekBar.getProgress() > 6000);
        // With 30000 ms in all and about 7000 played, 23000 ms are left, shown as hours, minutes
        // and seconds: 00:00:23.
        assertEquals("00:00:23", ((TextView) a.findViewById(R.id.textTimeTotal)).getText().toString());
        // forward past the end and back before the start do not seek; inside they do
        a.seekTo(a.getCurrentPosition() + 30000);
        assertPosition(7000, a);
        a.seekTo(a.getCurrentPosition() - 10000);
        assertPosition(7000, a);
        a.seekTo(a.getCurrentPosition() - 5000);
        assertPosition(2000, a);
        // the media keys: each tick of fast forward jumps 20 s ahead, of rewind 20 s back
        TextView status = a.findViewById(R.id.textStatus);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals("Fast forward", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // From 2000, one fast-forward jump of 20000 plus the second the clock ran gives 23000.
        // Rewind then gives 23000 - 20000 + 1000 = 4000.
        assertPosition(23000, a);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals("Rewind", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPosition(4000, a);
        // while paused, dragging the seek bar does not seek
        a.pause();
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 9000, true);
        assertPosition(4000, a);
        // the next item clears this channel on the click's own thread, so it cannot race the next task
        Thread[] clearedOn = {null};
        // The subclass overrides only clear, recording the calling thread instead of emptying
        // anything.
        app.getLocalServer().m3u8 = new ArrayList<String>() {
            @Override
            public void clear() {
                clearedOn[0] = Thread.currentThread();
            }
        };
        // The directory's path is taken before the click; after it, the directory must no longer
        // exist.
        File channel = new File(app.getChannelDirectory());
        ((ListView) a.findViewById(R.id.list)).performItemClick(row(a, 0), 0, 0);
        assertEquals(Thread.currentThread(), clearedOn[0]);
        assertFalse(channel.exists());
    }

    @Test
    public void youTubeWatchUrlPlaysTheStreamItsPageNames() {
        VideosActivity a = open(new Intent(), 4);
        play(a, 2);
        assertEquals(TestSupport.BACKEND + "vod/yt1/index.m3u8?id=sampleVid01&itag=96", playerUrl(a));
        assertEquals(8000, a.getDuration(true));
    }

    @Test
    public void unreachableUrlShowsTheNotFoundDialog() throws Exception {
        // the backend's feed names a media file it does not have (stored once MyApp's start has
        // synced the feeds, so that sync does not overwrite it)
        TestSupport.waitFor("the start's feed sync", () -> FirebaseMessaging.getSubscribedTopics().contains("FIJI_TEST"));
        MyApp app = MyApp.getInstance();
        // The first item names a file the backend has and plays; the second names one it lacks.
        writeFeed(app, "{\"items\":[{\"title\":\"Clip\",\"video\":\"" + TestSupport.BACKEND + "vod/clip1.mp4\"},"
                + "{\"title\":\"Gone\",\"video\":\"" + TestSupport.BACKEND + "vod/missing.mp4\"}]}");
        // Expecting two rows shows the screen reads the written feed rather than the backend's
        // four items.
        ActivityController<VideosActivity> controller = openController(new Intent(), 2);
        VideosActivity a = controller.get();
        // Item 0 plays first, so a player listener exists for it before item 1 fails; the single
        // dialog below shows only the current item's listener reports.
        play(a, 0);
        ((ListView) a.findViewById(R.id.list)).performItemClick(row(a, 1), 1, 1);
        // ProgressDialog is an AlertDialog subclass, so a loading dialog is excluded while waiting
        // for the error dialog.
        TestSupport.waitFor("the not-found dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.video_not_available), shadowOf(dialog).getMessage().toString());
        assertFalse(a.isPlaying());
        // only the current item's listener reports the error: one dialog
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)).count());

        // closing the screen releases the player
        controller.pause().stop().destroy();
        // field reads the screen's private player and then that player's own private released
        // flag.
        assertEquals(true, field(field(a, "player"), "released"));
    }

    @Test
    public void playlistItemOpensAVideosScreenOfItsYouTubeVideos() {
        VideosActivity feed = open(new Intent(), 4);
        ((ListView) feed.findViewById(R.id.list)).performItemClick(row(feed, 3), 3, 3);
        // The playlist row opens another VideosActivity instead of playing; the captured intent
        // opens that screen here.
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(VideosActivity.class.getName(), intent.getComponent().getClassName());

        VideosActivity a = open(intent, 3);
        // The title shown is the playlist item's own title.
        assertEquals("Season highlights", a.getTitle().toString());
        String[] titles = {"Coach interview", "Best saves of the season", "Fans at the stadium"};
        String[] views = {"1200", "3400", "560"};
        for (int i = 0; i < 3; i++) {
            VideoItem item = (VideoItem) ((ListView) a.findViewById(R.id.list)).getItemAtPosition(i);
            assertEquals(titles[i], text(row(a, i), R.id.textTitle));
            // i + 1 turns positions 0 to 2 into names 1 to 3, matching the stub's yt1 to yt3
            // thumbnails and its sampleVid01 to sampleVid03 ids.
            assertEquals(TestSupport.BACKEND + "img/yt" + (i + 1) + ".png", item.imgThumb);
            assertEquals("https://www.youtube.com/watch?v=sampleVid0" + (i + 1), item.video);
            assertEquals(VideoItem.ITEM_TYPE.VIDEO, item.type);
            assertEquals(views[i], item.viewCount); // from the videos API (YTVideoJSON)
        }
        // PT8S is an ISO 8601 duration of 8 seconds, shown as 00:00:08.
        assertEquals("00:00:08", text(row(a, 0), R.id.textDuration)); // the API's PT8S
        ImageView thumb = row(a, 0).findViewById(R.id.image);
        TestSupport.waitFor("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable);

        // a user's list (the search endpoint) holds the channel's playlists after its videos
        VideoItem user = new VideoItem();
        user.type = VideoItem.ITEM_TYPE.USER;
        user.video = "UCsampleChannel01";
        VideosActivity channel = open(new Intent().putExtra("VIDEO_ITEM", user), 4);
        ((ListView) channel.findViewById(R.id.list)).performItemClick(row(channel, 3), 3, 3);
        VideoItem opened = shadowOf(channel).getNextStartedActivity().getParcelableExtra("VIDEO_ITEM");
        assertEquals(VideoItem.ITEM_TYPE.PLAYLIST, opened.type);
        assertEquals("PLsample001", opened.video);

        // a playlist on two pages, whose first video the videos API leaves out: each page once,
        // and each video with its own details
        VideoItem paged = new VideoItem();
        paged.type = VideoItem.ITEM_TYPE.PLAYLIST;
        paged.video = "PLpaged";
        VideosActivity pages = open(new Intent().putExtra("VIDEO_ITEM", paged), 3);
        // The first video is missing from the videos API, so it keeps its playlist title and an
        // empty view count; the others get their counts from that API.
        String[][] details = {{"Training session", ""}, {"Coach interview", "1200"}, {"Best saves of the season", "3400"}};
        for (int i = 0; i < 3; i++) {
            VideoItem item = (VideoItem) ((ListView) pages.findViewById(R.id.list)).getItemAtPosition(i);
            assertEquals(details[i][0], item.title);
            assertEquals(details[i][1], item.viewCount);
        }
    }

    private static VideosActivity open(Intent intent, int items) {
        return openController(intent, items).get();
    }

    private static ActivityController<VideosActivity> openController(Intent intent, int items) {
        // setClass points any intent, including a captured one, at VideosActivity in this
        // application.
        intent.setClass(RuntimeEnvironment.getApplication(), VideosActivity.class);
        // setup takes the activity through create, start and resume before the list is read.
        ActivityController<VideosActivity> controller = Robolectric.buildActivity(VideosActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.list);
        TestSupport.waitFor("the list", () -> list.getAdapter() != null);
        assertEquals(items, list.getAdapter().getCount());
        return controller;
    }

    private static View row(VideosActivity a, int position) {
        ListView list = a.findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row each time, so these rows are
        // separate views from the ones on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row and waits until the player plays it. */
    private static void play(VideosActivity a, int position) {
        ((ListView) a.findViewById(R.id.list)).performItemClick(row(a, position), position, position);
        TestSupport.waitFor("playback", a::isPlaying);
    }

    /** The player is at ms (the frame clock may have moved it on by a few ms). */
    private static void assertPosition(int ms, VideosActivity a) {
        int at = a.getCurrentPosition();
        // The window [ms, ms + 200) allows for the frame clock moving playback on a little past
        // the expected point.
        assertTrue("position " + at + ", expected " + ms, at >= ms && at < ms + 200);
    }

    /** The url the player was given (the screen shows nothing of it). */
    private static String playerUrl(VideosActivity a) {
        return String.valueOf(field(a, "uri"));
    }

    /** A field that the screen (or its player) keeps to itself. */
    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass is not found and ends in an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores a feed as the backend sends it (feed cipher), newer than the backend's copy. */
    private static void writeFeed(MyApp app, String json) throws Exception {
        // The AES key is the first 16 bytes of the SHA-256 digest of Utils.getGenPass(), which
        // makes it AES-128.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(Utils.getGenPass().getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] body = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // The output leaves its first 16 bytes zero and places the ciphertext after them; the
        // whole is Base64-encoded into the feed file.
        byte[] out = new byte[16 + body.length];
        System.arraycopy(body, 0, out, 16, body.length);
        try (FileOutputStream file = new FileOutputStream(new File(app.getFilesDir(), "VIDEOS_FILE"))) {
            file.write(Base64.getEncoder().encode(out));
        }
        // A stored Last-Modified later than the backend's keeps a sync from replacing this file.
        // commit writes before returning, so the value is in place when the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("LAST_MODIFIED_VIDEOS_FILE", "Fri, 01 Jan 2100 00:00:00 GMT").commit();
    }
}
