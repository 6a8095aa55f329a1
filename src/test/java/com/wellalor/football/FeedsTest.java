/*
 * Checks two feed and config rules against the stub backend under Robolectric: an encrypted feed
 * fetched by Utils.getFileIfNeeded decrypts back to the server's own JSON, and MyApp re-reads the
 * blocked-countries setting from the database each time it changes.
 */
package com.wellalor.football;

import static com.wellalor.football.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.wellalor.football.utils.Config;
import com.wellalor.football.utils.JSONParser;
import com.wellalor.football.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Rules the feeds and the config rest on (the 304 and reset rule is tested through Settings). */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends TestSupport {

    @Test
    public void encryptedFeedIsDownloadedAndReadBackAsTheServersJson() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Downloads the scores feed under a separate file name and a separate last-modified key,
        // and expects true, meaning the file was fetched and written.
        assertTrue(Utils.getFileIfNeeded(app, Config.getFeedUrlScores(app), "SCORES_COPY", "LAST_MODIFIED_SCORES_COPY", true));
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/feeds/scores.json")), StandardCharsets.UTF_8);
        // The stub server fills the {BASE} placeholder with the backend address, so the expected
        // text makes the same replacement before comparing.
        assertEquals(json.replace("{BASE}", TestSupport.BACKEND),
                JSONParser.LoadEncryptedFeedFromFile(app, new File(app.getFilesDir(), "SCORES_COPY").getPath()));
        // A file that does not exist is read as the empty string rather than as an exception.
        assertEquals("", JSONParser.LoadEncryptedFeedFromFile(app, new File(app.getFilesDir(), "NO_SUCH_FILE").getPath()));
    }

    /** Utils.convertToStringList refills MyApp's blocked-countries list on each config change. */
    @Test
    public void blockedCountriesAreReplacedOnEachConfigChange() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        TestSupport.waitForStartSync(app);
        assertEquals("US", app.getCountryCode());
        DatabaseReference blocked = FirebaseDatabase.getInstance().getReference().child("config").child("blocked_countries");
        // With US in the list, the device's US country code makes the app blocked.
        blocked.setValue("FJ, US");
        waitFor("US blocked", app::isBlockedCountry);
        // A list without US must clear the flag, which only happens if the new list replaces the
        // old one instead of being added to it.
        blocked.setValue("FJ");
        waitFor("US no longer blocked", () -> !app.isBlockedCountry());
    }
}
