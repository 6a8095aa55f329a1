/*
 * Exercises the subscriber side of the app against the stub backend and the Firebase database.
 * Each test writes config and orders into the tree through db, signs a user up through account or
 * signIn, and opens LiveActivity or RecordingsActivity. It then checks dialogs, toasts, the local
 * server's playlist and the values the app writes back. Time moves by idling the main looper's
 * clock and by waitFor polling, so refreshes, the watermark cycle and the watching reports run
 * without real delays.
 */
package com.wellalor.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wellalor.football.screens.LiveActivity;
import com.wellalor.football.screens.RecordingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Live and recordings for subscribers, the paid check, devices and blocking. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberTest extends TestSupport {

    /**
     * Every test signs up with this address; the watermark and the pushed e-mail are compared with
     * it, and the merge test finds the second profile by it.
     */
    private static final String EMAIL = "fan@example.com";
    /**
     * The Robolectric application is the app's MyApp, which holds the signed-in user, the device
     * references and the local server that the tests read.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Test
    public void unpaidUserIsAskedToSubscribeAndAPushShowsTheEmail() {
        config();
        String uid = signIn();
        // None of these orders makes the user paid. o1 has product 7 against the config's 42, o2
        // has the right product but 4.99 against 9.99, and o3 matches both but belongs to another
        // user. So level stays 0.
        order("o1", uid, 7, "9.99");
        order("o2", uid, 42, "4.99");
        order("o3", "someoneElse", 42, "9.99");
        Activity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        tapFirstItem(live);
        assertTrue(dialogShown(live, R.string.please_subscribe_tv));
        assertEquals(0L, value("user_profile/" + uid + "/level"));

        // The push reaches the live screen as a broadcast carrying this action and the message
        // extra; SHOW_EMAIL makes it show the signed-in address as a centred label and as a toast.
        app.sendBroadcast(new Intent("com.mytv.PUSH_RECEIVED").putExtra("message", "SHOW_EMAIL"));
        TextView email = live.findViewById(R.id.textEmail);
        TestSupport.waitFor("the e-mail", () -> email.getVisibility() == View.VISIBLE);
        assertEquals(EMAIL, email.getText().toString());
        assertEquals(EMAIL, ShadowToast.getTextOfLatestToast());
        assertEquals(RelativeLayout.TRUE, rule(email, RelativeLayout.CENTER_IN_PARENT));
    }

    @Test
    public void paidLiveGoesThroughTheLocalServerWithATokenAWatermarkAndWatchingReports() throws Exception {
        config();
        // data1 is the key that signs the segment tokens; the HMAC check below recomputes the
        // signature with the same string.
        db("config/data1").setValue("test-key-1");
        db("config/security").setValue(Map.of("display", true, "bottom_left", "T,4,1", "top_right", "T,5,3"));
        String uid = signIn();
        // before and after are whole seconds around the token's creation. With the config's 30 s
        // lifetime, exp must lie in [before + 30, after + 30]; for example, before 1000 and after
        // 1001 allow 1030 or 1031.
        long before = System.currentTimeMillis() / 1000;
        ActivityController<LiveActivity> controller = playPaidLive(uid);
        long after = System.currentTimeMillis() / 1000;

        // The player asked the local server for the rewritten playlist, whose segments carry the token.
        assertTrue(ShadowLog.getLogsForTag("MyTVServer").stream().anyMatch(l -> l.msg.contains("'/ch1/master.m3u8'")));
        String playlist = localPlaylist();
        // Group 1 is the signed text (exp and acl), group 2 the expiry in seconds, group 3 the acl
        // path and group 4 the hex HMAC.
        Matcher m = Pattern.compile("http://127.0.0.1:8089/live/ch1/seg100\\.ts\\?hdnts=(exp=(\\d+)~acl=([^~]+))~hmac=(\\w+)").matcher(playlist);
        assertTrue(playlist, m.find());
        long exp = Long.parseLong(m.group(2));
        assertTrue(exp >= before + 30 && exp <= after + 30);
        assertEquals("/live/ch1/*", m.group(3));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("test-key-1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The expected signature is HMAC-SHA256 of group 1 under data1's key, written as 64
        // lowercase hex digits. %064x keeps the leading zeros that a plain BigInteger conversion
        // would drop.
        assertEquals(String.format("%064x", new BigInteger(1, mac.doFinal(m.group(1).getBytes(StandardCharsets.UTF_8)))), m.group(4));
        // The watching flag sits under this device's entry, keyed by the app's MAC, on the same
        // path the app writes.
        String watching = "user_profile/" + uid + "/devices/" + app.getMac() + "/watching";
        assertEquals(true, value(watching));

        // The watermark: bottom left for 4 s, top right 5 s later for 5 s, then 3 s hidden.
        TextView email = controller.get().findViewById(R.id.textEmail);
        assertEquals(EMAIL, email.getText().toString());
        // Two seconds in, the label is in its bottom-left spell. At 7 s it is in the top-right
        // one, and at 12 s it is in the hidden gap that follows.
        idle(2);
        assertTrue(email.getVisibility() == View.VISIBLE && rule(email, RelativeLayout.ALIGN_PARENT_BOTTOM) == RelativeLayout.TRUE
                && rule(email, RelativeLayout.ALIGN_PARENT_LEFT) == RelativeLayout.TRUE);
        idle(5);
        assertTrue(email.getVisibility() == View.VISIBLE && rule(email, RelativeLayout.ALIGN_PARENT_TOP) == RelativeLayout.TRUE
                && rule(email, RelativeLayout.ALIGN_PARENT_RIGHT) == RelativeLayout.TRUE);
        idle(5);
        assertEquals(View.GONE, email.getVisibility());

        // As the stream moves on (a new media sequence) past the token's lifetime less 20 s, the
        // 10 s refresh renews the token and rewrites the playlist.
        TestSupport.waitFor("a renewed token", () -> {
            // Zeroing lastMediaSequence each round makes the current playlist count as a new media
            // sequence. The loop ends once the old signature is gone from the rewritten file.
            app.getLocalServer().lastMediaSequence = 0;
            idle(10);
            return !localPlaylist().contains(m.group(4));
        });

        // The string "false" written from outside is overwritten by the periodic report, which
        // puts back boolean true within 90 s; pausing then writes boolean false.
        db(watching).setValue("false");
        idle(90);
        assertEquals(true, value(watching));
        controller.pause();
        assertEquals(false, value(watching));
    }

    @Test
    public void liveRefreshClosesThePlayerWhenTheRegionGetsBlocked() {
        config();
        String uid = signIn();
        LiveActivity live = playPaidLive(uid).get();
        // Adding US while the stream plays must raise the blocked-region dialog at once. The
        // player stays open until the next live refresh.
        db("config/blocked_countries").setValue("IR, US");
        TestSupport.waitFor("the blocked dialog", () -> dialogShown(live, R.string.blocked_region));
        assertFalse(live.isFinishing());
        ShadowLooper.idleMainLooper();
        // Exactly one matching dialog after a further idle shows the single config change did not
        // raise the dialog twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> says(d, live, R.string.blocked_region)).count());
        // Ten more seconds bring the next live refresh, which closes the player and leaves the
        // blocked-region toast.
        idle(10);
        TestSupport.waitFor("the refresh to close the player", live::isFinishing);
        assertEquals(live.getString(R.string.blocked_region), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderMakesTheUserPaidAndARecordingPlaysAsVod() {
        config();
        String uid = signIn();
        order("o1", uid, 7, "9.99");
        // Item "0" (product 7) does not match the config but item "1" does, and the user becomes
        // level 1, so the match is sought over every line item of the order.
        db("wooOrders/o1/lineItems/1").setValue(Map.of("productId", 42, "subtotal", "9.99"));
        ActivityController<RecordingsActivity> controller = Robolectric.buildActivity(RecordingsActivity.class).setup();
        RecordingsActivity recordings = controller.get();
        // The database returns whole numbers as Long (as the 0L check in the first test shows), so
        // the level is compared with a Long.
        TestSupport.waitFor("level 1", () -> Long.valueOf(1).equals(value("user_profile/" + uid + "/level")));
        tapFirstItem(recordings);
        TestSupport.waitFor("the recording to play", recordings::isPlaying);
        assertTrue(app.getLocalServer().isVOD);
        String watching = "user_profile/" + uid + "/devices/" + app.getMac() + "/watching";
        assertEquals(true, value(watching));
        // Within 12 s of idling the recording has stopped by itself, and its end clears watching
        // just as pausing does.
        idle(12);
        assertFalse(recordings.isPlaying());
        assertEquals(false, value(watching));

        // Lowering the level while the screen is open must bring up the subscribe dialog, so the
        // screen follows level changes as they happen.
        db("user_profile/" + uid + "/level").setValue(0);
        TestSupport.waitFor("the subscribe message", () -> dialogShown(recordings, R.string.please_subscribe_tv));
    }

    @Test
    public void otherDevicesAndBlockedUsersAndRegionsAreRefused() {
        config();
        String uid = account();
        long now = System.currentTimeMillis() / 1000;
        // stale was last updated 6 minutes ago and other 4 minutes ago. writeNewUser resets only
        // stale (watching "false", updated "0"), so other still counts as watching on another
        // device.
        db("user_profile/" + uid).setValue(Map.of("email", EMAIL, "level", 0, "devices", Map.of(
                "stale", Map.of("watching", "true", "updated", now - 6 * 60),
                "other", Map.of("watching", "true", "updated", now - 4 * 60))));
        app.writeNewUser(uid, EMAIL, 0);
        TestSupport.waitFor("the stale device's reset", () -> "false".equals(value("user_profile/" + uid + "/devices/stale/watching")));
        assertEquals("0", value("user_profile/" + uid + "/devices/stale/updated"));
        assertEquals("true", value("user_profile/" + uid + "/devices/other/watching"));
        // With a paid order but another device watching, the live screen refuses the user with the
        // prohibited toast and finishes.
        order("o1", uid, 42, "9.99");
        Activity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        TestSupport.waitFor("the refusal", live::isFinishing);
        assertEquals(live.getString(R.string.prohibited), ShadowToast.getTextOfLatestToast());

        // With the other device freed, recordings opens. Blocking the user then brings the
        // blocked-user dialog. A tap still asks for a token, whose NOT_ALLOWED answer closes the
        // screen.
        db("user_profile/" + uid + "/devices/other/watching").setValue("false");
        Activity recordings = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        TestSupport.waitFor("level 1", () -> app.user.level == 1);
        db("user_profile/" + uid + "/blocked").setValue(1);
        TestSupport.waitFor("the blocked dialog", () -> dialogShown(recordings, R.string.blocked_user));
        tapFirstItem(recordings);
        TestSupport.waitFor("the token's NOT_ALLOWED", recordings::isFinishing);
        assertEquals(recordings.getString(R.string.prohibited), ShadowToast.getTextOfLatestToast());
        // the reason shown is true for a blocked user too
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("blocked"));

        db("user_profile/" + uid + "/blocked").setValue(0);
        // The list is written here without the space after the comma used in the region test, so
        // both spellings must be parsed.
        db("config/blocked_countries").setValue("IR,US");
        TestSupport.waitFor("the user unblocked", () -> app.user.blocked == 0);
        Activity live2 = Robolectric.buildActivity(LiveActivity.class).setup().get();
        // No wait is needed: the region dialog is already up when setup returns.
        assertTrue(dialogShown(live2, R.string.blocked_region));
    }

    @Test
    public void aSecondProfileOfTheSameEmailIsMergedIntoTheFirst() {
        config();
        String uid = signIn();
        db("user_profile/other").setValue(Map.of("email", EMAIL, "level", 1));
        app.writeNewUser(uid, EMAIL, 0); // the profile of the earlier call is still held
        // Once the merge finishes, the duplicate profile is deleted and its level 1 is carried
        // over to the signed-in uid.
        TestSupport.waitFor("the merge", () -> !db("user_profile/other").get().getResult().exists());
        // One more idle applies the main-thread update of app.user before its level is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(EMAIL, value("user_profile/" + uid + "/email"));
        assertEquals(1L, value("user_profile/" + uid + "/level"));
        assertEquals(1, app.user.level);
    }

    /** A paid user (an order that matches the config) playing the live feed's stream. */
    private ActivityController<LiveActivity> playPaidLive(String uid) {
        // The order names the config's product at its subtotal, so it makes the user paid.
        order("o1", uid, 42, "9.99");
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
        TestSupport.waitFor("level 1", () -> app.user.level == 1);
        tapFirstItem(controller.get());
        // The warning toast appears on the tap, before playback starts.
        assertEquals(controller.get().getString(R.string.warning_block), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("the live stream to play", controller.get()::isPlaying);
        return controller;
    }

    /** Signs up, and writes the profile and this device as sign-in does. */
    private String signIn() {
        String uid = account();
        app.writeNewUser(uid, EMAIL, 0);
        // devicesRef is set once the profile and this device are written, so a non-null value
        // marks sign-in as done.
        TestSupport.waitFor("the profile and this device", () -> app.devicesRef != null);
        return uid;
    }

    private String account() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, "secret1");
        // The FIJI topic appears once the app's start has subscribed it, so the account is read
        // only after both the start and sign-up have happened; the uid below is then non-null.
        TestSupport.waitFor("the app's start and the account", () -> FirebaseMessaging.getSubscribedTopics().contains("FIJI")
                && FirebaseAuth.getInstance().getCurrentUser() != null);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The backend's config: the subscription product, blocked countries, tokens for 30 s. */
    private static void config() {
        // setValue replaces the whole config node, so config() must run first; later writes under
        // config/ add keys to it. data3 is the 30 s token lifetime that the expiry check relies
        // on.
        db("config").setValue(Map.of("productId", 42, "subtotal", "9.99", "blocked_countries", "IR", "data3", 30));
    }

    private static void order(String id, String uid, long productId, String subtotal) {
        // Line items are a map keyed "0", "1" and so on; a test can add more items by writing to
        // their own keys.
        db("wooOrders/" + id).setValue(Map.of("userId", uid, "lineItems", Map.of("0", Map.of("productId", productId, "subtotal", subtotal))));
    }

    private static void tapFirstItem(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        TestSupport.waitFor("the feed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The row view is freshly built for position 0 and passed with id 0; performItemClick
        // calls the list's item-click listener as a user's tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private static boolean dialogShown(Activity activity, int message) {
        // Only dialogs still showing count, so a dismissed dialog with the same message does not
        // satisfy a wait.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && says(d, activity, message));
    }

    private static boolean says(Dialog dialog, Activity activity, int message) {
        // Only AlertDialogs can match; String.valueOf turns a missing message into "null", which
        // no resource string here equals.
        return dialog instanceof AlertDialog
                && activity.getString(message).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
    }

    private static int rule(View view, int verb) {
        // The rules array is indexed by the verb. A set boolean rule holds RelativeLayout.TRUE
        // (-1), and an unset one holds 0.
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[verb];
    }

    private String localPlaylist() {
        try {
            // The file is the playlist the local server writes into its channel directory; an
            // IOException becomes an AssertionError so lambdas can call this without a checked
            // exception.
            return new String(Files.readAllBytes(new File(app.getChannelDirectory(), "master.m3u8").toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(int seconds) {
        // The main looper's clock moves ahead and runs every task due in that span, without any
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    private static Object value(String path) {
        // get().getResult() is read at once, so this expects the read to have finished when get
        // returns.
        return db(path).get().getResult().getValue();
    }
}
