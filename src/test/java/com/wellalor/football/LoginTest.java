/*
 * Walks the sign-in screen through app start, sign up, sign in, forgot password and skip, against
 * the stub Firebase auth and database and the stub backend. The helpers create an account and sign
 * it out again, open LoginActivity and wait past its splash, and read which activity the screen
 * launched. opensMainMenu consumes the next started intent, so a later check that no further
 * intent exists proves that the main menu was opened only once. Many steps idle the main looper so
 * that listeners and callbacks posted there have run before the assertions.
 */
package com.wellalor.football;

import static com.wellalor.football.TestSupport.viewWithText;
import static com.wellalor.football.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wellalor.football.screens.LoginActivity;
import com.wellalor.football.screens.MainActivity;
import com.wellalor.football.utils.JSONParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Start, sign up, sign in, forgot password and skip on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

    @Test
    public void appStartsThenSplashThenSignIn() {
        MyApp app = MyApp.getInstance();
        List<String> feeds = Arrays.asList("NEWS_FILE", "SCHEDULE_FILE", "SCORES_FILE", "VIDEOS_FILE", "RECORDINGS_FILE", "LIVE_FILE");
        // Start-up is complete once all six feed files are written and the test topic is
        // subscribed. Both happen in the background, so the test polls.
        waitFor("feeds and push topics", () -> feeds.stream().allMatch(f -> new File(app.getFilesDir(), f).exists())
                && FirebaseMessaging.getSubscribedTopics().contains("FIJI_TEST"));
        // The device is subscribed to a topic named after its MAC and to the general FIJI topic as
        // well.
        assertTrue(FirebaseMessaging.getSubscribedTopics().containsAll(Arrays.asList(app.getMac(), "FIJI")));
        String news = JSONParser.LoadEncryptedFeedFromFile(app, new File(app.getFilesDir(), "NEWS_FILE").getPath());
        assertTrue(news, news.contains("Red FC win the opening match"));
        assertEquals("127.0.0.1", app.getIP());
        // The backend places 127.0.0.1 in US; the config listener takes the blocked list as it changes.
        assertFalse(app.isBlockedCountry());
        FirebaseDatabase.getInstance().getReference().child("config/blocked_countries").setValue("IR, US");
        // Runs the database listener callback that was posted to the main looper. Without it the
        // flag would still be false.
        ShadowLooper.idleMainLooper();
        assertTrue(app.isBlockedCountry());

        // Only create() is run, so the splash view is checked before start and resume replace it
        // with the sign-in layout.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        LoginActivity login = controller.get();
        assertNotNull(login.findViewById(R.id.imageSplash));
        controller.start().resume().visible();
        waitFor("the sign-in screen", () -> login.findViewById(R.id.buttonLogin) != null);
        assertNull(login.findViewById(R.id.imageSplash));
        assertEquals("Signed out", ((TextView) login.findViewById(R.id.textStatus)).getText().toString());

        // The screen shown again (a second onStart) leaves one auth listener: one sign-in, one event
        controller.pause().stop().start().resume();
        ShadowLooper.idleMainLooper();
        // Uses a one-element array so that the lambda can increment a captured counter.
        int[] events = {0};
        app.setAuthStateChangedListener(user -> events[0]++);
        Task<?> created = FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.com", "secret1");
        waitFor("the account", created::isSuccessful);
        ShadowLooper.idleMainLooper();
        // A second registered listener would count two events for this one sign-in.
        assertEquals(1, events[0]);
    }

    @Test
    public void signUpRefusesBadFieldsThenCreatesAccountAndSignsIn() {
        // The account exists before the screen opens, so that the taken-email case below can fail.
        account("taken@example.com", "secret1");
        LoginActivity login = signInScreen();
        EditText email = login.findViewById(R.id.editEmail);
        EditText password = login.findViewById(R.id.editPassword);
        // Both fields are empty, so both show Required and no request is sent.
        viewWithText(login, "Sign up").performClick();
        assertEquals("Required", String.valueOf(email.getError()));
        assertEquals("Required", String.valueOf(password.getError()));
        // The 5-character password is rejected for its length, and the valid email has its error
        // cleared.
        type(login, "new@example.com", "12345");
        viewWithText(login, "Sign up").performClick();
        assertNull(email.getError());
        assertEquals(login.getString(R.string.password_length_error), String.valueOf(password.getError()));

        type(login, "taken@example.com", "123456");
        viewWithText(login, "Sign up").performClick();
        TextView status = login.findViewById(R.id.textStatus);
        waitFor("sign-up failure", () -> status.getText().toString().startsWith("Sign up failed: "));
        assertEquals("Sign up failed: An account already exists for this email address: taken@example.com", status.getText().toString());
        // The failed sign-up leaves no user signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(login, "new@example.com", "123456");
        viewWithText(login, "Sign up").performClick();
        // A successful sign-up also signs in and launches MainActivity.
        waitFor("the main menu", () -> opensMainMenu(login));
        assertEquals("new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void signInFailsWithReasonThenWritesProfileAndDeviceAndSignsInAgainByTheKeptSession() {
        account("fan@example.com", "secret1");
        LoginActivity login = signInScreen();
        // The 7-character password is long enough to pass the form check, so the failure comes
        // from the auth service.
        type(login, "fan@example.com", "wrong12");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login failed: The password is wrong for this email address: fan@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals("Login failed", ((TextView) login.findViewById(R.id.textStatus)).getText().toString());
        // A failed sign-in launches nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, "fan@example.com", "secret1");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor("the main menu", () -> opensMainMenu(login));
        // one main menu, and the password is not kept on the device
        ShadowLooper.idleMainLooper();
        // After idling, no second MainActivity launch is queued.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(MyApp.getInstance().getPrefs().getString("PASSWORD", null));
        String mac = MyApp.getInstance().getMac();
        // The profile and its device entry are written in the background, so the test waits for
        // the devices child keyed by the MAC.
        waitFor("the device", () -> profiles("fan@example.com").getChildrenCount() > 0
                && profiles("fan@example.com").getChildren().iterator().next().hasChild("devices/" + mac));
        ShadowLooper.idleMainLooper();
        DataSnapshot profiles = profiles("fan@example.com");
        assertEquals(1, profiles.getChildrenCount());
        DataSnapshot profile = profiles.getChildren().iterator().next();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), profile.child("uid").getValue());
        assertEquals("fan", profile.child("name").getValue());
        assertEquals(mac, profile.child("devices/" + mac + "/mac").getValue());
        assertEquals("127.0.0.1", profile.child("devices/" + mac + "/ip").getValue());

        // The next start: a new process knows no user, the sign-in service keeps its session
        MyApp.getInstance().user = null;
        MyApp.getInstance().userRef = null;
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the main menu by the kept session", () -> opensMainMenu(next));
        assertEquals("fan@example.com", MyApp.getInstance().user.email);

        // Opened again while signed in, the screen opens the main menu once and closes
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Opening the screen while signed in launches MainActivity once, never builds the sign-in
        // form and finishes the screen.
        ShadowLooper.idleMainLooper();
        assertTrue(opensMainMenu(again));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNull(again.findViewById(R.id.buttonLogin));
        assertTrue(again.isFinishing());
    }

    @Test
    public void forgotPasswordRefusesBadEmailsAndShowsTheAnswer() {
        account("fan@example.com", "secret1");
        LoginActivity login = signInScreen();
        EditText email = login.findViewById(R.id.editEmail);
        // With an empty email the screen sets Required and shows the explanation toast without
        // sending a request.
        login.findViewById(R.id.textForgotPassword).performClick();
        assertEquals("Required", String.valueOf(email.getError()));
        assertEquals(login.getString(R.string.forgot_password_explanation), ShadowToast.getTextOfLatestToast());
        email.setText("fan@ex.c");
        login.findViewById(R.id.textForgotPassword).performClick();
        assertEquals("Invalid email address", String.valueOf(email.getError()));
        // An invalid address opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        email.setText("nobody@example.com");
        // No dialog exists yet, so null is the dialog to wait past. The second call passes the
        // current dialog, so that it waits for a new one.
        assertEquals("No account exists for this email address: nobody@example.com", resetAnswer(login, null));
        email.setText("fan@example.com");
        // The address has an account, so a reset email is reported as sent.
        assertEquals("A password reset email was sent to fan@example.com.", resetAnswer(login, ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void skipOpensTheMainMenuWithoutAnAccount() {
        LoginActivity login = signInScreen();
        // Skip opens the main menu and finishes the screen without signing anyone in.
        viewWithText(login, "Skip").performClick();
        assertTrue(opensMainMenu(login));
        assertTrue(login.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * Clicks forgot password, waits until the latest dialog is a different one from the given
     * previous dialog, and returns its message.
     */
    private static String resetAnswer(LoginActivity login, AlertDialog previous) {
        login.findViewById(R.id.textForgotPassword).performClick();
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Signs out after creating the account, so that each test starts on a signed-out sign-in
     * screen.
     */
    private static void account(String email, String password) {
        Task<?> created = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        waitFor("the account", created::isSuccessful);
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * LoginActivity shows a splash first, so the login button is the sign that the form is ready.
     */
    private static LoginActivity signInScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the sign-in screen", () -> login.findViewById(R.id.buttonLogin) != null);
        return login;
    }

    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
    }

    /**
     * Takes the next started intent from the queue, so each launch can be matched only once.
     */
    private static boolean opensMainMenu(LoginActivity login) {
        Intent started = shadowOf(login).getNextStartedActivity();
        return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName());
    }

    /**
     * Queries user_profile for the entries whose email child equals the given email, and takes the
     * Task result directly.
     */
    private static DataSnapshot profiles(String email) {
        return FirebaseDatabase.getInstance().getReference().child("user_profile")
                .orderByChild("email").equalTo(email).get().getResult();
    }
}
