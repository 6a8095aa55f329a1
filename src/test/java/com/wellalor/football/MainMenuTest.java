/*
 * Checks the MainActivity menu: each tile and the bell start their screens, an alert appears when
 * notifications are disabled, and a signed-in free user sees a Subscribe prompt. When the backend
 * sets the profile's level, the menu loses its Subscribe button. Sign out then clears the session
 * and the stored credentials. The started helper reads launches from Robolectric's queue one at a
 * time, which lets each click be matched to exactly one started activity.
 */
package com.wellalor.football;

import static com.wellalor.football.TestSupport.viewWithText;
import static com.wellalor.football.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.wellalor.football.screens.AboutActivity;
import com.wellalor.football.screens.LiveActivity;
import com.wellalor.football.screens.LoginActivity;
import com.wellalor.football.screens.MainActivity;
import com.wellalor.football.screens.NewsActivity;
import com.wellalor.football.screens.NotificationsActivity;
import com.wellalor.football.screens.RecordingsActivity;
import com.wellalor.football.screens.ScheduleActivity;
import com.wellalor.football.screens.ScoresActivity;
import com.wellalor.football.screens.SettingsActivity;
import com.wellalor.football.screens.VideosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends TestSupport {

    /**
     * Removes and returns the class name of the next activity started from this activity, or null
     * when nothing was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void tilesAndBellOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With no user signed in there is no Sign out button, and viewWithText returns null for a
        // missing text.
        assertNull(viewWithText(main, "Sign out")); // nobody is signed in
        // The tile labels and the screen classes are parallel arrays, so index i of one matches
        // index i of the other.
        String[] tiles = {"News", "Schedule", "Scores", "Live", "Videos", "Recordings", "Settings", "About"};
        Class<?>[] screens = {NewsActivity.class, ScheduleActivity.class, ScoresActivity.class, LiveActivity.class,
                VideosActivity.class, RecordingsActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            viewWithText(main, tiles[i]).performClick();
            // The tile label is the assertion message, so a failure names the tile. Each click
            // consumes its own intent.
            assertEquals(tiles[i], screens[i].getName(), started(main));
        }
        main.findViewById(R.id.imageNotifications).performClick();
        assertEquals(NotificationsActivity.class.getName(), started(main));
    }

    @Test
    public void alertWhenNotificationsAreDisabled() {
        NotificationManager nm = (NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Disabling notifications in the shadow NotificationManager before setup makes
        // MainActivity show its warning dialog when it opens.
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.notifications_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void freeUserSubscribesIsUpgradedAndSignsOut() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the sign-in screen", () -> login.findViewById(R.id.buttonLogin) != null);
        ((EditText) login.findViewById(R.id.editEmail)).setText("fan@example.com");
        ((EditText) login.findViewById(R.id.editPassword)).setText("secret1");
        // Signs up a new account through the sign-in screen, which also signs it in.
        viewWithText(login, "Sign up").performClick();
        waitFor("the main menu", () -> MainActivity.class.getName().equals(started(login)));
        MyApp app = MyApp.getInstance();
        // The signed-in email is stored in the app's preferences.
        assertEquals("fan@example.com", app.getPrefs().getString("EMAIL", null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Subscribe does not start a screen. It shows the please-subscribe alert.
        viewWithText(main, "Subscribe").performClick();
        assertEquals(main.getString(R.string.please_subscribe_tv),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The backend makes the user a subscriber: the menu drops the Subscribe button.
        DatabaseReference profile = FirebaseDatabase.getInstance().getReference()
                .child("user_profile").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Waits for the app to write the profile's uid before setting level, so that the change
        // arrives as an update to an existing profile.
        waitFor("the profile", () -> profile.child("uid").get().getResult().exists());
        ShadowLooper.idleMainLooper();
        // Writing level 1 stands for the backend's upgrade, and the menu reacts through its
        // database listener.
        profile.child("level").setValue(1);
        waitFor("the full menu", () -> viewWithText(main, "Subscribe") == null);
        assertNotNull(viewWithText(main, "News"));

        viewWithText(main, "Sign out").performClick();
        // Sign out starts LoginActivity at once, and the idle that follows lets the sign-out and
        // the preference writes finish.
        assertEquals(LoginActivity.class.getName(), started(main));
        ShadowLooper.idleMainLooper();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The stored credentials are overwritten with empty strings rather than removed, so the
        // default null is not returned.
        assertEquals("", app.getPrefs().getString("EMAIL", null));
        assertEquals("", app.getPrefs().getString("PASSWORD", null));
        assertNull(viewWithText(main, "Sign out"));
        // Back from the sign-in screen: the signed-out menu's bell still opens Notifications
        main.findViewById(R.id.imageNotifications).performClick();
        assertEquals(NotificationsActivity.class.getName(), started(main));
    }
}
