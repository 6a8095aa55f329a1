/*
 * Runs the app's content screens under Robolectric against the sample feeds from the stub backend,
 * after waiting for the startup sync. Each test builds an activity, uses waitFor until its list or
 * text is filled, and checks the rows the adapter renders, flattened to strings by rows and texts.
 * The settings tests also read the stored feed files and compare the Last-Modified times Utils
 * keeps with what the stub serves.
 */
package com.wellalor.football;

import static com.wellalor.football.TestSupport.BACKEND;
import static com.wellalor.football.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.wellalor.football.screens.AboutActivity;
import com.wellalor.football.screens.LoginActivity;
import com.wellalor.football.screens.NewsActivity;
import com.wellalor.football.screens.NewsDetailActivity;
import com.wellalor.football.screens.ScheduleActivity;
import com.wellalor.football.screens.ScoresActivity;
import com.wellalor.football.screens.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** News, schedule, scores, settings and about on the sample feeds. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest extends TestSupport {

    private MyApp app;

    /**
     * Runs before each test, so every screen starts from a finished sync.
     */
    @Before
    public void startSynced() {
        app = (MyApp) RuntimeEnvironment.getApplication();
        TestSupport.waitForStartSync(app);
    }

    @Test
    public void newsListsItemsAndTapOpensTheItem() {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = news.findViewById(R.id.list);
        // Rows follow the news feed's order, and each row is the item's texts joined by "|".
        assertEquals(Arrays.asList("Red FC win the opening match", "Green Rovers name their squad",
                "Tickets for the final on sale"), rows(list));
        View second = list.getAdapter().getView(1, null, list);
        // Waits until Glide has drawn the second row's image, checked by the colour passed to
        // waitForImage.
        TestSupport.waitForImage(second.findViewById(R.id.image), 0xff288c28);
        // Clicking position 1 opens the second item. The intent it starts is then fed to a new
        // NewsDetailActivity.
        list.performItemClick(second, 1, 1);
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
                shadowOf(news).getNextStartedActivity()).setup().get();
        assertEquals("Green Rovers name their squad", detail.getActionBar().getTitle());
        // The detail WebView must load the second item's page from the stub backend.
        assertEquals(BACKEND + "news/2.html",
                shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void scheduleListsDaysEachFollowedByItsMatches() {
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ListView list = schedule.findViewById(R.id.list);
        // Day rows have two texts and match rows three. The opening ceremony has no group, so its
        // row ends in an empty text after the last "|".
        assertEquals(Arrays.asList("Saturday 14 June|North Stadium", "17:00|Opening ceremony|",
                "18:00|Red FC - Blue United|Group A", "21:00|Green Rovers - Yellow City|Group B",
                "Sunday 15 June|South Arena", "18:00|White Athletic - Black Town|Group C",
                "21:00|Blue United - Green Rovers|Group A"), rows(list));
        // Row 1, the ceremony, must have a bold title, and row 2, a group match, a normal one.
        assertEquals(Typeface.BOLD, titleStyle(list, 1));
        assertEquals(Typeface.NORMAL, titleStyle(list, 2));
    }

    @Test
    public void scoresShowTeamsScoresAndLogos() {
        ScoresActivity scores = Robolectric.buildActivity(ScoresActivity.class).setup().get();
        ListView list = scores.findViewById(R.id.list);
        assertEquals(Arrays.asList("Red FC|2| - |1|Blue United", "Green Rovers|0| - |0|Yellow City",
                "White Athletic|3| - |2|Black Town"), rows(list));
        View first = list.getAdapter().getView(0, null, list);
        // Both logos of the first row must load, each checked against its own colour.
        TestSupport.waitForImage(first.findViewById(R.id.image1), 0xffdc0000);
        TestSupport.waitForImage(first.findViewById(R.id.image2), 0xff0046dc);
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView text = about.findViewById(R.id.textAbout);
        waitFor("the about text", () -> text.getText().length() > 0);
        // The expected text is read from the source tree, so the test must run with the module
        // folder as its working directory.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/about.txt"))), text.getText().toString());
    }

    @Test
    public void settingsSignOutOrInOpensLoginAndShowsVersions() {
        // Installs a Google Play services package so the settings screen has a version to show.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionName = "24.1.0";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Creates the account and saves its credentials so that opening LoginActivity can sign in;
        // waitFor then holds until app.user is set.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.com", "secret1");
        app.getPrefs().edit().putString("EMAIL", "fan@example.com").putString("PASSWORD", "secret1").commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor("the signed-in user", () -> app.user != null);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each title is read from the preference found by its key string.
        assertEquals("Version 1.52", title(settings, R.string.pref_my_version));
        assertEquals("Google Play services 24.1.0", title(settings, R.string.pref_gms_version));
        assertEquals("Sign out (fan@example.com)", title(settings, R.string.pref_sign_out));
        // Clicks sign-out, expects LoginActivity to start and settings to finish, then checks that
        // no Firebase user remains.
        assertOpensLogin(settings);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        waitFor("the signed-out app", () -> app.user == null);
        // the sign-in screen it opens finds no saved credentials, so it stays signed out
        assertEquals("", app.getPrefs().getString("PASSWORD", null));

        // A fresh settings screen after sign-out shows Login in the sign-out row, and that row
        // still opens LoginActivity.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Login", title(settings, R.string.pref_sign_out));
        assertOpensLogin(settings);
    }

    /** The rule under "Update feeds now" and "Reset config": Last-Modified / 304, and reset. */
    @Test
    public void settingsUpdateSkipsUnchangedFeedsAndResetFetchesAllAnew() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The summary must list the five feeds with the stub's own Last-Modified values in the
        // form getLastModifiedStrings builds. The live feed has its own title.
        assertEquals("News: " + served("news") + "\nSchedule: " + served("schedule") + "\nScores: "
                        + served("scores") + "\nVideos: " + served("videos") + "\nRecordings: " + served("recordings"),
                settings.findPreference(settings.getString(R.string.pref_update)).getSummary().toString());
        assertEquals("Live feed updated: " + served("live"), title(settings, R.string.pref_update_live));
        // Bytes saved to compare against after the update and the reset.
        byte[] news = stored("NEWS_FILE");
        byte[] live = stored("LIVE_FILE");

        // "Update feeds now" must leave unchanged feeds untouched, so both files stay the same
        // byte for byte.
        click(settings, R.string.pref_update);
        // The run is taken as finished once the latest dialog stops showing.
        waitFor("the update", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(news, stored("NEWS_FILE"));
        assertArrayEquals(live, stored("LIVE_FILE"));

        // pref_misc is the reset row. With the stored times gone each feed is downloaded in full,
        // and the test passes only if the new bytes differ from the saved ones.
        click(settings, R.string.pref_misc);
        waitFor("the reset", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Arrays.equals(news, stored("NEWS_FILE")));
        assertFalse(Arrays.equals(live, stored("LIVE_FILE")));
    }

    /** Each row of the list once loaded, as its texts joined with "|". */
    private static List<String> rows(ListView list) {
        // Waits for the adapter, since the list fills only after its feed loads.
        waitFor("the list", () -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Renders each row fresh through getView with no recycled view.
            rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())));
        }
        return rows;
    }

    private static List<String> texts(View view, List<String> out) {
        // Collects depth-first, parent before children, so the texts follow the layout order.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static int titleStyle(ListView list, int row) {
        Typeface face = ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textTitle)).getTypeface();
        // A null typeface counts as NORMAL.
        return face == null ? Typeface.NORMAL : face.getStyle();
    }

    private static String title(SettingsActivity settings, int key) {
        return settings.findPreference(settings.getString(key)).getTitle().toString();
    }

    private static void click(SettingsActivity settings, int key) {
        ListView list = settings.getListView();
        // Finds the row whose item is the very preference for key, then clicks that position
        // without a view.
        int row = 0;
        while (list.getItemAtPosition(row) != settings.findPreference(settings.getString(key))) row++;
        list.performItemClick(null, row, row);
    }

    private static void assertOpensLogin(SettingsActivity settings) {
        click(settings, R.string.pref_sign_out);
        // getNextStartedActivity consumes the intent, so each check sees only the start its own
        // click caused.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    /** The Last-Modified the stub server sends for a feed. */
    private static String served(String feed) throws Exception {
        URLConnection c = new URL(BACKEND + "feeds/" + feed + ".json").openConnection();
        // Caching is off so the header comes fresh from the stub, the same value getFileIfNeeded
        // stored.
        c.setUseCaches(false);
        return c.getHeaderField("Last-Modified");
    }

    private byte[] stored(String file) throws Exception {
        // Reads a synced feed file by its FEED_FILES name from the app's files folder.
        return Files.readAllBytes(new File(app.getFilesDir(), file).toPath());
    }
}
