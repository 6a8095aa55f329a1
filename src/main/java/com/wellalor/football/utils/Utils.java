/*
 * Gathers the app's shared helpers: logging, the feed sync, the feed cipher, stream token signing,
 * push message storage and dialogs. syncData drives getFileIfNeeded for each FEED_FILES name,
 * which keeps the body in the files folder under that name and its Last-Modified in default
 * SharedPreferences under "LAST_MODIFIED_" plus the name. getLastModifiedStrings and
 * getLastModifiedStringLive read those keys back, and JSONParser decrypts the stored files.
 * writeToFile and getMessages share messages.txt and are synchronized on the class, so a write
 * cannot interleave with a read.
 */
package com.wellalor.football.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wellalor.football.BuildConfig;
import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.objects.PushMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class Utils {

    private static final String TAG = "Utils";
    private static final String MESSAGES_FILE = "messages.txt";
    /**
     * Order matters: syncData pairs these by index with its url array, and getLastModifiedStrings
     * pairs the first five with the feed_names labels, leaving LIVE_FILE to
     * getLastModifiedStringLive.
     */
    private static final String[] FEED_FILES = {"NEWS_FILE", "SCHEDULE_FILE", "SCORES_FILE",
            "VIDEOS_FILE", "RECORDINGS_FILE", "LIVE_FILE"};
    /**
     * One generator shared by every getRandomInt call.
     */
    private static final Random random = new Random();

    public static boolean isBlank(String value) {
        // Null, "" and whitespace-only text all count as blank.
        return value == null || value.trim().isEmpty();
    }

    public static void Log(String tag, String msg) {
        // Goes to Timber and also, through LogLocal, straight to Logcat.
        Timber.tag(tag).i(msg);
        LogLocal(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        // Passes a null throwable, so the three-argument form logs only the message.
        LogError(tag, null, msg);
    }

    public static void LogError(String tag, Throwable throwable, String msg) {
        Timber.tag(tag).e(throwable, msg);
        Log.e(tag, msg, throwable);
    }

    public static void LogLocal(String tag, String msg) {
        // String.valueOf writes a null msg as the text null.
        Log.i(tag, String.valueOf(msg));
    }

    public static void LogLocalError(Throwable throwable) {
        Log.e(MyApp.LOG_TAG, String.valueOf(throwable), throwable);
    }

    public static void LogLocalError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * A random int from min to max, both included.
     */
    public static int getRandomInt(int min, int max) {
        // The bound is max - min + 1 because nextInt excludes its bound. For min 1 and max 6 this
        // is 1 + nextInt(6), so 1 to 6. nextInt throws when max is below min.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Refills list with the trimmed, non-empty parts of text split at separator.
     */
    public static void convertToStringList(List<String> list, String text, char separator) {
        // The list is cleared first, so a null text leaves it empty.
        list.clear();
        if (text == null) return;
        // Pattern.quote makes the separator literal, so '|' or '.' split on themselves and not as
        // regex. For example, "a, ,b" with ',' gives [a, b].
        for (String part : text.split(Pattern.quote(String.valueOf(separator)))) {
            if (!isBlank(part)) {
                list.add(part.trim());
            }
        }
    }

    public static String appendToken(String url, String token) {
        // Uses "&" when the url already has a query: "x?a=1" with "t=2" becomes "x?a=1&t=2", and
        // "x" becomes "x?t=2".
        return url + (url.contains("?") ? "&" : "?") + token;
    }

    /**
     * Recursive delete: clearDir calls back here for each child, so a whole tree goes bottom up.
     * The result says only whether dir itself was removed.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) return false;
        clearDir(dir);
        return dir.delete();
    }

    /**
     * Deletes what dir holds and keeps dir itself.
     */
    public static void clearApplicationCache(Context context, File dir) {
        clearDir(dir);
    }

    private static void clearDir(File dir) {
        // listFiles is null for a plain file or an unreadable folder, so a file passed to
        // deleteDir is simply deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
    }

    public static String getDurationInFullFormat(long seconds) {
        // Hours are not wrapped: 3725 seconds gives 01:02:05, and 90000 gives 25:00:00.
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * The date of epoch seconds in the default locale's medium form; "" for none.
     */
    public static String getReadableDate(long date) {
        if (date <= 0) return "";
        // Seconds are multiplied by 1000 for Date's milliseconds. Zero or negative gives "" above.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(date * 1000));
    }

    public static String getAppVersionName(Context context, String packageName) {
        try {
            // A missing package and a null versionName both give "".
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean getBooleanValue(String value) {
        // After trimming, accepts "true" in any case or "1". Anything else, null included, is
        // false.
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    /**
     * Reads to the end of the stream in 8 KB chunks. The caller owns and closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Downloads url into filesDir/fileName when the server's Last-Modified differs from the one kept
     * under lastModifiedKey, or always when force is set. Returns whether the file was written.
     */
    public static boolean getFileIfNeeded(Context context, String url, String fileName, String lastModifiedKey, boolean force) {
        // Last-Modified is stored per feed under the key the caller names, and that text is sent
        // back unchanged as If-Modified-Since.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastModified = prefs.getString(lastModifiedKey, null);
        File file = new File(context.getFilesDir(), fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The conditional header goes out only when a time is stored and the file still
            // exists. A deleted file or force therefore always gets a full body.
            if (!force && lastModified != null && file.exists()) {
                connection.setRequestProperty("If-Modified-Since", lastModified);
            }
            // Any answer other than 200, including 304 Not Modified, returns false and leaves both
            // the file and the stored time as they were.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = readAll(in);
            }
            // The body goes to a temp file in the same folder and is then renamed over the target,
            // so a failed write leaves the previous feed in place.
            File tmp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(body);
            }
            if (!tmp.renameTo(file)) {
                return false;
            }
            // The time is saved only after the rename succeeds, so after a failure the old time
            // stays and the next sync asks again. A response without Last-Modified stores null,
            // which the SharedPreferences editor treats as removing the key.
            prefs.edit().putString(lastModifiedKey, connection.getHeaderField("Last-Modified")).commit();
            return true;
        } catch (Exception e) {
            LogLocalError(TAG, "getFileIfNeeded failed for " + url + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fetches all six feeds; resetConfig forgets their stored times first, so each is downloaded.
     */
    public static void syncData(final Context context, boolean resetConfig, boolean inBackground) {
        // Uses the application context, so a background run does not hold an Activity.
        final Context app = context.getApplicationContext();
        if (resetConfig) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
            for (String name : FEED_FILES) {
                // With the stored times removed, getFileIfNeeded sends no If-Modified-Since, so
                // every feed comes down in full.
                editor.remove("LAST_MODIFIED_" + name);
            }
            // commit is synchronous, so the reset is in place before the sync below reads the
            // times.
            editor.commit();
        }
        Runnable sync = new Runnable() {
            @Override
            public void run() {
                // Index i of this array must name the same feed as FEED_FILES[i].
                String[] urls = {Config.getFeedUrlNews(app), Config.getFeedUrlSchedule(app),
                        Config.getFeedUrlScores(app), Config.getFeedUrlVideos(app),
                        Config.getFeedUrlRecordings(app), Config.getFeedUrlLive(app)};
                for (int i = 0; i < FEED_FILES.length; i++) {
                    // force stays false, so resetConfig acts only through the cleared times. A
                    // failure for one feed is logged inside and does not stop the rest.
                    getFileIfNeeded(app, urls[i], FEED_FILES[i], "LAST_MODIFIED_" + FEED_FILES[i], false);
                }
            }
        };
        if (inBackground) {
            // A background run goes to AsyncTask's shared pool and returns at once. The other
            // branch blocks the caller through all six downloads, so it cannot run on the main
            // thread, where Android forbids network calls.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(sync);
        } else {
            sync.run();
        }
    }

    public static String getLastModifiedStrings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] labels = context.getResources().getStringArray(R.array.feed_names);
        StringBuilder text = new StringBuilder();
        // Stops one short, so the live feed is left out, and feed_names needs at least five labels
        // in FEED_FILES order. Each line reads "label: time", with the never string for a feed not
        // fetched yet.
        for (int i = 0; i < FEED_FILES.length - 1; i++) {
            if (text.length() > 0) text.append('\n');
            text.append(labels[i]).append(": ")
                    .append(prefs.getString("LAST_MODIFIED_" + FEED_FILES[i], context.getString(R.string.never)));
        }
        return text.toString();
    }

    public static String getLastModifiedStringLive(Context context) {
        // Reads the same key that syncData writes for LIVE_FILE.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("LAST_MODIFIED_LIVE_FILE", context.getString(R.string.never));
    }

    /**
     * The feed cipher's passphrase.
     */
    public static String getGenPass() {
        // Built from build constants, so a stored feed decrypts only with the values of the build
        // that reads it.
        return BuildConfig.APPLICATION_ID + ":" + BuildConfig.VER_NUM;
    }

    /**
     * Feed cipher: Base64 of a 16-byte IV and the AES/CBC/PKCS5 ciphertext, keyed by the first 16
     * bytes of SHA-256 of the passphrase. Gives "" for an empty or unreadable value.
     */
    public static String decryptIt(Context context, String value, String pass) {
        if (isBlank(value)) return "";
        try {
            // The first 16 decoded bytes are the IV and the rest is ciphertext, which matches the
            // IvParameterSpec offset and the doFinal range below.
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            // SHA-256 gives 32 bytes, and copyOf keeps the first 16 as an AES-128 key.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            // A decoded value shorter than 16 bytes, a wrong passphrase or bad padding throws here
            // and ends as "" after logging.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogLocalError(e);
            return "";
        }
    }

    public static String getExternalIP(Context context, boolean useCaches) {
        // Trimmed so a trailing newline in the body does not reach callers. A failed request gives
        // "".
        return loadText(Config.getBaseUrl(context) + "ip", useCaches).trim();
    }

    public static String getCountryCodeAPI(Context context, String ip, String mac) {
        // ip and mac are URL-encoded so any reserved characters in them stay inside their own
        // parameters.
        return loadText(Config.getBaseUrl(context) + "country?ip=" + Uri.encode(ip) + "&mac=" + Uri.encode(mac), false).trim();
    }

    /**
     * The body of a GET of url, or "" on failure.
     */
    static String loadText(String url, boolean useCaches) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Callers choose whether HttpURLConnection may answer from a cache: feeds pass true,
            // the country lookup false.
            connection.setUseCaches(useCaches);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getInputStream throws for an error status, so any 4xx or 5xx answer ends in the
            // catch and gives "".
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogLocalError(TAG, "loadText failed for " + url + ": " + e);
            return "";
        } finally {
            if (connection != null) {
                // Runs after both a return and a failure, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    /**
     * The url (an httpa:/httpsa: url as its http:/https: form) with an hdnts token (exp~acl~hmac,
     * HMAC-SHA256 with the configured key), or a marker:
     * NOT_ALLOWED for a blocked user, BLOCKED_REGION for a blocked country, url?ERROR when no
     * token can be made.
     */
    public static String getAkamaiUrlWithAuthToken(Context context, String url) {
        // Both checks come before any signing, and their markers take the place of a url, so
        // callers must test for them.
        MyApp app = (MyApp) context.getApplicationContext();
        if (app.isBlockedUser()) return "NOT_ALLOWED";
        if (app.isBlockedCountry()) return "BLOCKED_REGION";
        // Maps httpa: and httpsa: to the plain schemes before signing, so the path below is read
        // from a normal url.
        url = url.replace("httpa:", "http:").replace("httpsa:", "https:");
        try {
            // Expiry is in epoch seconds: with a 3600-second setting at time 1000000 it is
            // 1003600.
            long exp = System.currentTimeMillis() / 1000 + app.getAkamaiSecondsExpirationL();
            String path = Uri.parse(url).getPath();
            String acl = path.substring(0, path.lastIndexOf('/') + 1) + "*";
            String token = "exp=" + exp + "~acl=" + acl;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(app.getAkamaiKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hmac = new StringBuilder();
            // The HMAC is taken over the "exp=...~acl=..." text exactly as it appears in the
            // token. It is written as lowercase two-digit hex, 64 characters for SHA-256.
            for (byte b : mac.doFinal(token.getBytes(StandardCharsets.UTF_8))) {
                hmac.append(String.format("%02x", b));
            }
            return url + "?hdnts=" + token + "~hmac=" + hmac;
        } catch (Exception e) {
            LogLocalError(e);
            return url + "?ERROR";
        }
    }

    /**
     * The stream url that a YouTube watch page names: its hlsManifestUrl, else its first url.
     */
    public static String getYTVideoLink(Context context, String url) {
        // A failed fetch gives "", so neither pattern matches and the url comes back unchanged.
        String page = JSONParser.LoadFeed(context, url);
        Matcher m = Pattern.compile("\"hlsManifestUrl\":\"([^\"]+)\"").matcher(page);
        if (!m.find()) {
            // When no manifest is named, falls back to the first "url" field anywhere in the page.
            m = Pattern.compile("\"url\":\"([^\"]+)\"").matcher(page);
            if (!m.find()) return url;
        }
        return m.group(1).replace("\\u0026", "&").replace("\\/", "/");
    }

    /**
     * Stores a push message, newest first, in messages.txt as date>>>title>>>body>>>image.
     */
    public static synchronized void writeToFile(Context context, String title, String body, String image) {
        File file = new File(context.getFilesDir(), MESSAGES_FILE);
        try {
            // The whole old file is read and rewritten with the new line in front, so each write
            // costs as much as the stored history.
            String old = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            // A null image is stored as "", so every line keeps four fields.
            String line = System.currentTimeMillis() + ">>>" + title + ">>>" + body + ">>>" + (image == null ? "" : image);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Newlines in any field become spaces so each message stays on one line, which
                // getMessages relies on when it reads line by line.
                out.write((line.replace('\n', ' ') + "\n" + old).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            LogLocalError(e);
        }
    }

    /**
     * Keeps the file order, newest first. On a read or parse failure it logs and returns what was
     * parsed so far.
     */
    public static synchronized List<PushMessage> getMessages(Context context) {
        List<PushMessage> messages = new ArrayList<>();
        File file = new File(context.getFilesDir(), MESSAGES_FILE);
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!isBlank(line)) {
                        messages.add(PushMessage.parsePushMessage(line));
                    }
                }
            }
        } catch (Exception e) {
            LogLocalError(e);
        }
        return messages;
    }

    public static void DisplayImage(String url, ImageView image) {
        // Does nothing for a null view or a blank url, leaving whatever the view already shows.
        if (image != null && !isBlank(url)) {
            Glide.with(image).load(url).into(image);
        }
    }

    public static void DisplayImage(String url, ImageView image, int placeholderId) {
        if (image == null) return;
        // The placeholder is set first, so it shows while Glide loads and stays when the url is
        // blank.
        image.setImageResource(placeholderId);
        DisplayImage(url, image);
    }

    /**
     * The pushed message as a dialog: its image, title and body, and a button that opens its
     * action link when it has one.
     */
    public static void showInAppDialog(final Activity activity, String type, String imageUrl, String title, String body, final String actionUrl) {
        // A closing activity gets no dialog.
        if (activity.isFinishing()) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (!isBlank(imageUrl)) {
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            layout.addView(image);
            // The view is already in the layout when loading starts, so Glide fills it once the
            // image arrives.
            DisplayImage(imageUrl, image);
        }
        TextView textBody = new TextView(activity);
        textBody.setText(body);
        textBody.setPadding(40, 20, 40, 20);
        layout.addView(textBody);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setNegativeButton(R.string.ok, null);
        if (!isBlank(actionUrl)) {
            builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // A link no app can handle is logged instead of crashing the screen.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
                    } catch (Exception e) {
                        LogLocalError(e);
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Tells a blocked user, or a user in a blocked country, and closes the screen.
     */
    public static void showBlockedDialog(final Activity activity, boolean country) {
        if (activity.isFinishing()) return;
        // Not cancelable, so the only way out is OK, which finishes the activity.
        new AlertDialog.Builder(activity)
                .setMessage(country ? R.string.blocked_region : R.string.blocked_user)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static boolean areNotificationsEnabled(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    public static void showAlertNotificationsDisabled(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.notifications_disabled)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's own notification settings page by passing its package
                        // name.
                        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
