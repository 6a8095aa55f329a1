/*
 * Application-wide state for the app, built in onCreate and reached from elsewhere through
 * getInstance. On start it opens the realtime database, reads the "config" node once (blocked
 * countries, the product id and subtotal that mark a paid order, the three dataN values and the
 * "security" settings) and keeps listening to parts of it, sending a local broadcast when one
 * changes. A background InitTask sets up logging, an HTTP cache, the stored device id, the IP and
 * the country code. After sign-in, writeNewUser finds, creates or merges the user_profile entry
 * and keeps the level and blocked fields in step through listeners, while checkPaidFromOrders
 * raises the level from matching orders. The class also starts, resets and stops the local
 * MyTVServer.
 */
package com.wellalor.football;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.objects.Device;
import com.wellalor.football.objects.SecurityObj;
import com.wellalor.football.objects.User;
import com.wellalor.football.utils.Config;
import com.wellalor.football.utils.Utils;
import com.wellalor.localserver.MyTVServer;
import com.github.tony19.timber.loggly.LogglyTree;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jaredrummler.android.device.DeviceName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import timber.log.Timber;

/**
 * Only one instance exists per process; onCreate stores it in the static instance field, so
 * getInstance returns null until onCreate has run.
 */
public class MyApp extends Application {

    public static final String LOG_TAG = "FIJISOCCER";
    private static final String TAG = "MyApp";

    public static MyApp instance = null;
    /**
     * Process-wide cache of the device id. getUID fills it from preferences or creates it, and
     * getMac returns it.
     */
    private static String MY_UUID = "";
    private SharedPreferences prefs;
    private File cacheDir;
    private boolean hasLoggedVersion = false;
    public boolean shouldStopLocalServer = true;
    /**
     * Set in onCreate as soon as the database reference exists and the config read has been
     * requested, not when the config values have arrived.
     */
    public static boolean FB_READY = false;
    public static String javascriptYT;

    public String deviceType = "";

    /**
     * These four are cached: a blank value means "not fetched yet". InitTask fills them on a
     * background thread, and the getters below fetch them again while they stay blank.
     */
    private String mac = "";
    private String ip = "";
    private String macIP = "";
    private String countryCode = "";

    // Default values, overridden by "data1", "data2" and "data3" of the "config" node in firebase
    private String AKAMAI_KEY = "BKhiC7K57lFV9DUhBXHGa2iwj8FVSWJN9wL30IIhS9ig93XqVS7+8A==";
    /**
     * Config field data2 replaces this default, both in the first read and later through
     * ConfigValueListener.
     */
    private String AKAMAI_BACKUP_KEY = "BKhiC7K57lFV9DUhBXHGa2iwj8FVSWJN9wL30IIhS9ig93XqVS7+8A==";
    /**
     * In seconds; config field data3 replaces it. getAkamaiSecondsExpiration returns the same
     * value as a string.
     */
    private long AKAMAI_SECONDS_EXPIRATION = 240;

    public FirebaseAuth auth;
    public FirebaseAuth.AuthStateListener mAuthListener;
    public DatabaseReference database;
    public DatabaseReference userRef;
    public DatabaseReference devicesRef;
    public User user;
    /**
     * The profile whose level and blocked listeners are attached. writeNewUser detaches them here
     * before it listens to another profile, so two accounts never update the same user object.
     */
    private DatabaseReference listenedUserRef;
    private ValueEventListener levelListener, blockedListener;

    /**
     * Stays null until a config snapshot with a "security" child has been parsed.
     */
    private SecurityObj securityObj = null;

    /**
     * These four accessors return null whenever no server is running, so callers must handle null.
     */
    public String getLocalServerUrl() {
        return (localServer != null) ? localServer.serverUrl : null;
    }

    public String getLocalServerChannelName() {
        return (localServer != null) ? localServer.channelName : null;
    }

    public File getLocalServerDirectory() {
        return (localServer != null) ? localServer.serverDirectory : null;
    }

    public String getChannelDirectory() {
        return (localServer != null) ? localServer.getChannelDirectory() : null;
    }

    private MyTVServer localServer;

    public MyTVServer getLocalServer() {
        return localServer;
    }

    /**
     * The directory is deleted before the server is stopped. Any exception is dropped, and if one
     * occurs before the last step, localServer stays set.
     */
    public void stopLocalServer() {
        try {
            if (localServer != null) {
                Utils.deleteDir(localServer.serverDirectory);
                localServer.stop();
                localServer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets the playlist state and deletes the channel's segment directory, so the next channel
     * starts from sequence 0 with no stale files. The server itself keeps running on its port.
     */
    public void prepareForOtherChannel() {

        try {
            if (localServer != null) {
                localServer.lastMediaSequence = 0;
                localServer.m3u8.clear();
                if (localServer.channelDirectory != null) {
                    Utils.deleteDir(localServer.channelDirectory);
                    localServer.channelDirectory = null;
                }
            }
        } catch (Exception ignored) {

        }
    }

    public void setLocalServer(MyTVServer server) {
        localServer = server;
    }

    /**
     * Any running server is stopped first, so only one server and one base directory are in use at
     * a time.
     */
    public void initializeLocalServer() {

        Utils.LogLocal(TAG, "initializeLocalServer");

        if (localServer != null) {
            // For safety try first to stop other server
            stopLocalServer();
        }

        Utils.LogLocal("initializeLocalServer", "STARTING initializeLocalServer");

        boolean done = false;
        // The loop ends only when a server is built without an IOException. Each failure, for
        // example a port already in use, leads to a new attempt with a fresh random port.
        while (!done) {
            try {
                File baseDirectory = new File(this.getFilesDir(), "LocalServer");
                // The base directory is cleared before every attempt, so a failed attempt leaves
                // nothing behind for the next one.
                Utils.clearApplicationCache(MyApp.this, baseDirectory);
                // Bounds 3000 and 60000 are passed, which keeps clear of the low system ports.
                int serverPort = Utils.getRandomInt(3000, 60000);
                this.setLocalServer(new MyTVServer(this, serverPort, baseDirectory));
                done = true;
            } catch (IOException e) {
                Utils.LogLocalError("initializeLocalServer", "invalid port");
                done = false;
            }
        }
    }

    // This list is Fill from database, once successfully fill WE MUST not add new items here
    private ArrayList<String> listBlockedCountries;

    /**
     * Both come from config. Until the first successful read, subtotal is null and productId is 0,
     * so no order can match.
     */
    private String subtotal;
    private long productId;

    /**
     * gotConfigValues turns true only after a full config parse succeeds. Until then, every getter
     * that checks it starts another one-shot read. listeningToConfig makes sure the change
     * listeners are attached only once.
     */
    private boolean gotConfigValues = false;
    private boolean listeningToConfig = false;

    private OnAuthStateChangedListener mOnAuthStateChangedListener;

    public void setAuthStateChangedListener(final OnAuthStateChangedListener listener) {
        this.mOnAuthStateChangedListener = listener;
    }

    private OnUserChangedListener mOnUserChangedListener;

    public void setUserChangedListener(final OnUserChangedListener listener) {
        this.mOnUserChangedListener = listener;
    }

    public interface OnAuthStateChangedListener {
        void onEvent(FirebaseUser user);
    }

    public interface OnUserChangedListener {
        void onEvent(User user);
    }

    /**
     * The shape written for a new profile: level 0 and an empty devices value, plus the name and
     * email.
     */
    public static class UserMap {
        public int level = 0;
        public String devices = "";
        public String name;
        public String email;

        public UserMap(String name, String email) {
            this.name = name;
            this.email = email;
        }
    }

    /**
     * Requires a signed-in user with a resolved profile; otherwise it does nothing. It scans every
     * order whose userId equals the uid and every line item in it. This can only raise the level
     * to 1, never lower it.
     */
    public void checkPaidFromOrders() {

        if (user == null ||
                userRef == null ||
                TextUtils.isEmpty(user.uid)) return;

        Query ref = database.child("wooOrders").orderByChild("userId").equalTo(user.uid);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                for (DataSnapshot orderSnapshot : snapshot.getChildren()) {
                    if (orderSnapshot.child("lineItems").exists()) {
                        for (DataSnapshot lineItems : orderSnapshot.child("lineItems").getChildren()) {
                            try {
                                // Both fields must match config. With productId 42 and subtotal
                                // "9.99" in config, a line item 42/"9.99" qualifies, but "9.990"
                                // does not, because the subtotals are compared as strings. A
                                // missing or mistyped field throws, and only that line item is
                                // skipped.
                                if (((Long) lineItems.child("productId").getValue()) == getProductIdValue() &&
                                        ((String) lineItems.child("subtotal").getValue()).equals(getSubTotalValue())) {
                                    // Qualified, set user as premium
                                    userRef.child("level").setValue(1);
                                    user.level = 1;
                                }
                            } catch (Exception ex) {
                                Utils.LogLocalError(ex);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Like the getters below, this returns the current field at once. The config read it may start
     * is asynchronous, so an early call still gets the default or null value.
     */
    private String getSubTotalValue() {
        if (!gotConfigValues) {
            getConfigValues();
        }

        return subtotal;
    }

    public String getAkamaiKey() {
        if (!gotConfigValues) {
            getConfigValues();
        }
        return AKAMAI_KEY;
    }

    public String getAkamaiBackupKey() {
        if (!gotConfigValues) {
            getConfigValues();
        }
        return AKAMAI_BACKUP_KEY;
    }

    public long getAkamaiSecondsExpirationL() {
        if (!gotConfigValues) {
            getConfigValues();
        }
        return AKAMAI_SECONDS_EXPIRATION;
    }

    public SecurityObj getSecurityObj() {
        if (!gotConfigValues) {
            getConfigValues();
        }
        return securityObj;
    }

    public String getAkamaiSecondsExpiration() {
        if (!gotConfigValues) {
            getConfigValues();
        }
        try {
            return Long.toString(AKAMAI_SECONDS_EXPIRATION);
        } catch (Exception ignored) {
            return Long.toString(240);
        }
    }

    private long getProductIdValue() {
        if (!gotConfigValues) {
            getConfigValues();
        }

        return productId;
    }

    public boolean isBlockedUser() {
        return user != null && user.blocked == 1;
    }

    /**
     * Returns false while the country code is unknown, and also while the list is still empty
     * because config has not arrived.
     */
    public boolean isBlockedCountry() {
        if (!gotConfigValues) {
            getConfigValues();
        }
        return !TextUtils.isEmpty(countryCode) && listBlockedCountries.contains(countryCode);
    }

    /**
     * Get config values whitout check if they exists
     **/
    private void getConfigValues() {
        // Uses the database reference set in onCreate, so this must not run earlier.
        DatabaseReference databaseConfig = database.child("config");

        // Check with once method
        databaseConfig.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    try {
                        // A missing child makes getValue return null, and toString then throws.
                        // The catch below leaves gotConfigValues false, so the next getter
                        // retries. Fields assigned before the failure keep their new values.
                        String strCountriesBlocked = task.getResult().child("blocked_countries").getValue().toString();
                        Utils.convertToStringList(listBlockedCountries, strCountriesBlocked, ',');

                        // The cast works only for integers, which the database returns as Long. A
                        // decimal value arrives as Double and fails the cast.
                        productId = (long) task.getResult().child("productId").getValue();
                        subtotal = task.getResult().child("subtotal").getValue().toString();

                        // Check for data values
                        if (task.getResult().hasChild("data1")) {
                            AKAMAI_KEY = task.getResult().child("data1").getValue().toString();
                        }
                        if (task.getResult().hasChild("data2")) {
                            AKAMAI_BACKUP_KEY = task.getResult().child("data2").getValue().toString();
                        }
                        if (task.getResult().hasChild("data3")) {
                            AKAMAI_SECONDS_EXPIRATION = (long) task.getResult().child("data3").getValue();
                        }
                        if (task.getResult().hasChild("security")) {
                            parseSecurity(task.getResult().child("security"));
                        }
                        // Set last, so only a read in which every field was parsed stops further
                        // re-reads.
                        gotConfigValues = true;
                    } catch (Exception ex) {
                        Utils.LogLocalError(ex);
                    }
                }
            }
        });
        // The change listeners are added once; a later call only asks for the values again
        if (!listeningToConfig) {
            listeningToConfig = true;
            // All five children share one listener, which tells them apart by the snapshot key.
            // Value listeners also fire once with the current value right after they are attached,
            // so each broadcast is also sent at startup.
            databaseConfig.child("blocked_countries").addValueEventListener(ConfigValueListener);
            databaseConfig.child("data1").addValueEventListener(ConfigValueListener);
            databaseConfig.child("data2").addValueEventListener(ConfigValueListener);
            databaseConfig.child("data3").addValueEventListener(ConfigValueListener);
            databaseConfig.child("security").addValueEventListener(ConfigValueListener);
        }
    }

    /**
     * Builds a new object on every call, so locations from an earlier snapshot never pile up.
     * Locations are added in a fixed order: center, bottom_left, bottom_right, top_left,
     * top_right. Any text other than "true" (case ignored) parses as false.
     */
    private void parseSecurity(@NonNull DataSnapshot snapshot) {
        securityObj = new SecurityObj();

        if (snapshot.hasChild("display")) {
            securityObj.display = Boolean.parseBoolean(snapshot.child("display").getValue().toString());
        }

        if (snapshot.hasChild("center")) {
            securityObj.locations.add(new SecurityObj.LocationType(SecurityObj.EMAIL_LOCATION_TYPE.CENTER, snapshot.child("center").getValue().toString()));
        }

        if (snapshot.hasChild("bottom_left")) {
            securityObj.locations.add(new SecurityObj.LocationType(SecurityObj.EMAIL_LOCATION_TYPE.BOTTOM_LEFT, snapshot.child("bottom_left").getValue().toString()));
        }
        if (snapshot.hasChild("bottom_right")) {
            securityObj.locations.add(new SecurityObj.LocationType(SecurityObj.EMAIL_LOCATION_TYPE.BOTTOM_RIGHT, snapshot.child("bottom_right").getValue().toString()));
        }
        if (snapshot.hasChild("top_left")) {
            securityObj.locations.add(new SecurityObj.LocationType(SecurityObj.EMAIL_LOCATION_TYPE.TOP_LEFT, snapshot.child("top_left").getValue().toString()));
        }
        if (snapshot.hasChild("top_right")) {
            securityObj.locations.add(new SecurityObj.LocationType(SecurityObj.EMAIL_LOCATION_TYPE.TOP_RIGHT, snapshot.child("top_right").getValue().toString()));
        }
        if (snapshot.hasChild("random")) {
            securityObj.random = Boolean.parseBoolean(snapshot.child("random").getValue().toString());
        }
    }

    /**
     * A deleted child arrives with a null value and is ignored, so the last known value stays.
     * data1, data2 and data3 share the akamai_key_changed action, so receivers must read all three
     * values again. This listener never sets gotConfigValues.
     */
    ValueEventListener ConfigValueListener = new ValueEventListener() {
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            if (snapshot.getKey() != null && snapshot.getValue() != null) {
                if (snapshot.getKey().equals("blocked_countries")) {
                    String strCountriesBlocked = snapshot.getValue().toString();
                    Utils.convertToStringList(listBlockedCountries, strCountriesBlocked, ',');

                    // Send a notification to update blocked countries
                    Intent intent = new Intent();
                    intent.setAction("blocked_countries_changed");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                } else if (snapshot.getKey().equals("data1")) {
                    AKAMAI_KEY = snapshot.getValue().toString();

                    Intent intent = new Intent();
                    intent.setAction("akamai_key_changed");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                } else if (snapshot.getKey().equals("data2")) {
                    AKAMAI_BACKUP_KEY = snapshot.getValue().toString();

                    Intent intent = new Intent();
                    intent.setAction("akamai_key_changed");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                } else if (snapshot.getKey().equals("data3")) {
                    // Same Long cast rule as the first read: a decimal value here throws inside
                    // the callback.
                    AKAMAI_SECONDS_EXPIRATION = (long) snapshot.getValue();

                    Intent intent = new Intent();
                    intent.setAction("akamai_key_changed");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } else if (snapshot.getKey().equals("security")) {
                    parseSecurity(snapshot);

                    Intent intent = new Intent();
                    intent.setAction("security_changed");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        }

        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    /**
     * The order matters. instance and database must exist, and the list must be created, before
     * getConfigValues runs, because its callbacks write into listBlockedCountries.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        database = FirebaseDatabase.getInstance().getReference();
        listBlockedCountries = new ArrayList<String>();
        gotConfigValues = false;
        getConfigValues();
        FB_READY = true;

        Intent intent = new Intent();
        intent.setAction("fb_ready");
        // A global broadcast through the context, unlike the LocalBroadcastManager ones used for
        // config and user changes.
        sendBroadcast(intent);

        InitTask initTask = new InitTask();
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Startup work kept off the main thread. Its results (prefs, ids, IP, country code) may still
     * be unset while the main thread runs, until this task has finished.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            deviceType = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;

            // Must come before getMac below, because getUID reads prefs directly and fails on
            // null.
            prefs = getPrefs();

            // The log tree's token is stored encrypted and decrypted through Utils before it is
            // passed to the Timber tree.
            String passwordLog = Utils.decryptIt(MyApp.this, Config.getLogInputId(MyApp.this), Utils.getGenPass());
            Timber.plant(new LogglyTree(passwordLog));
            Timber.tag(LOG_TAG);

            File httpCacheDir = new File(getCacheDir(), "http");
            try {
                // 10 * 1024 * 1024 = 10,485,760 bytes of response cache in the "http" subfolder.
                HttpResponseCache.install(httpCacheDir, 10 * 1024 * 1024);
            } catch (IOException e) {
                Utils.LogLocalError(TAG, "failed to HttpResponseCache: " + httpCacheDir.getAbsolutePath());
            }

            // The order matters: macIP needs the id and the IP, and the country lookup needs both
            // as well.
            mac = getMac();
            ip = getIP();
            macIP = getMacIP();
            countryCode = getCountryCode();

            if (!hasLoggedVersion) {
                Utils.LogLocal("initialize", "FijiSoccer App Version: " + Utils.getAppVersionName(MyApp.this, getPackageName()));
                hasLoggedVersion = true;
            }

            cacheDir = getCacheDir();
            Utils.clearApplicationCache(MyApp.this, cacheDir);

            Utils.syncData(MyApp.this, false, false);

            return null;

        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // Runs on the main thread once the background work is done. The device is subscribed
            // to a topic named by its own id, so it can be messaged on its own, plus two fixed
            // topics.
            FirebaseMessaging.getInstance().subscribeToTopic(getMac());
            FirebaseMessaging.getInstance().subscribeToTopic("FIJI");
            FirebaseMessaging.getInstance().subscribeToTopic("FIJI_TEST");

        }
    }

    /**
     * The id is a random UUID, a dash and the current millisecond clock. It is stored under
     * KEY_UUID, so it stays the same across launches until the app's data is cleared.
     */
    private String getUID() {
        if (TextUtils.isEmpty(MY_UUID)) {
            MY_UUID = prefs.getString("KEY_UUID", null);
            if (TextUtils.isEmpty(MY_UUID)) {
                MY_UUID = UUID.randomUUID().toString() + "-" + new Date().getTime();
                prefs.edit().putString("KEY_UUID", MY_UUID).apply();
            }
        }
        return MY_UUID;
    }

    public static MyApp getInstance() {
        return instance;
    }

    /**
     * Opens the private "ff_prefs" file only once and reuses it.
     */
    public SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = getSharedPreferences("ff_prefs", MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * The listener is told about every change, including sign-out with a null user. On sign-in,
     * checkPaidFromOrders returns at once unless writeNewUser has already set user and userRef.
     */
    public void doOnAuthStateChangedListener(FirebaseAuth firebaseAuth) {
        if (firebaseAuth != null) {

            FirebaseUser _user = firebaseAuth.getCurrentUser();
            if (mOnAuthStateChangedListener != null) {
                mOnAuthStateChangedListener.onEvent(_user);
            }

            if (_user == null) {
                // user auth state is changed - user is null
                user = null;
                userRef = null;
            } else {
                checkPaidFromOrders();
                FirebaseMessaging.getInstance().subscribeToTopic(_user.getUid());
            }
        }
    }

    /**
     * Returns the id created by getUID, not a hardware address.
     */
    public String getMac() {
        return getUID();
    }

    /**
     * A blank result is not kept, so the next call tries the lookup again.
     */
    public String getIP() {
        if (Utils.isBlank(ip)) {
            ip = Utils.getExternalIP(this, false);
        }

        return ip;
    }

    /**
     * Builds "id-ip" and caches it only when both parts are known. With no IP it returns the bare
     * id without caching, so a later call can still build the full value. With neither part it
     * returns the empty string.
     */
    public String getMacIP() {
        if (Utils.isBlank(macIP)) {
            if (!Utils.isBlank(getMac()) && !Utils.isBlank(getIP())) {
                macIP = getMac() + "-" + getIP();
            } else if (!Utils.isBlank(getMac())) {
                return getMac();
            }
        }
        return macIP;
    }

    /**
     * Looked up only once an IP is known. The getIP call in the condition fills the ip field,
     * which is then passed on.
     */
    public String getCountryCode() {

        if (TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(getIP())) {
            countryCode = Utils.getCountryCodeAPI(this, ip, getMac());
        }

        return countryCode;
    }

    private String usernameFromEmail(String email) {
        if (email.contains("@")) {
            return email.split("@")[0];
        } else {
            return email;
        }
    }

    /**
     * The local user is set at once with the given level. The profile lookup by email, and the
     * level it holds, arrive later in the callback.
     */
    public void writeNewUser(String uid, final String email, final int level) {
        MyApp.this.user = new User(uid, usernameFromEmail(email), email, level);
        final DatabaseReference usersRef = database.child("user_profile");
        final Device device = new Device(getIP(), false, 0, DeviceName.getDeviceName(), getMac());
        final Query ref = usersRef.orderByChild("email").equalTo(email);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No profile exists for this email, so one is written under the uid. On success,
                // the method calls itself with level 0; that second query finds the new profile
                // and takes the branch below.
                if (dataSnapshot.getValue() == null) {
                    // No profile with this email yet: create it, then run again
                    UserMap map = new UserMap(MyApp.this.user.displayName, email);
                    usersRef.child(uid).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                writeNewUser(uid, email, 0);
                            }
                        }
                    });
                } else {
                    // With a single profile, its stored level replaces the local one only when it
                    // is a Long.
                    if (dataSnapshot.getChildrenCount() == 1) {
                        DataSnapshot profile = dataSnapshot.getChildren().iterator().next();
                        userRef = profile.getRef();
                        if (profile.hasChild("level") && profile.child("level").getValue() != null && (profile.child("level").getValue() instanceof Long)) {
                            if (user != null) {
                                long tempLevel = (long) profile.child("level").getValue();
                                user.level = (int) tempLevel;
                            }
                        }
                    } else {
                        // There is more than 1 profile: keep the first one, delete the others
                        // and keep level 1 if any of them had it
                        int currentLevel = 0;
                        userRef = null; // not a profile held from an earlier call
                        // Example: three profiles with levels 0, 1 and 0. The first is kept, the
                        // other two are removed, and level 1 is written to the first.
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            if (snapshot.hasChild("level") && snapshot.child("level").getValue() != null && (snapshot.child("level").getValue() instanceof Long)) {
                                long tempLevel = (long) snapshot.child("level").getValue();
                                if (tempLevel == 1) {
                                    currentLevel = 1;
                                }
                            }
                            if (userRef == null) {
                                userRef = snapshot.getRef();
                            } else {
                                snapshot.getRef().removeValue();
                            }
                        }
                        userRef.child("level").setValue(currentLevel);
                        if (user != null) {
                            user.level = currentLevel;
                        }
                    }
                    if (user != null) {
                        userRef.child("uid").setValue(user.uid);
                    }
                    // A one-shot read. The device record is written, and the stale-device sweep
                    // started, only when the profile already has a devices node.
                    userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.child("devices").exists()) {
                                userRef.child("devices").child(getMac()).setValue(device);
                                devicesRef = userRef.child("devices").getRef();
                                checkDevicesToFix();
                            }
                            userRef.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });

                    // Here userRef is set. The call at the end of the method runs before this
                    // query answers, so it may return early or still use the earlier profile.
                    checkPaidFromOrders();

                    // The profile of an earlier call (another account) is no longer listened to
                    if (listenedUserRef != null) {
                        listenedUserRef.child("level").removeEventListener(levelListener);
                        listenedUserRef.child("blocked").removeEventListener(blockedListener);
                    }
                    listenedUserRef = userRef;
                    // addValueEventListener returns the listener, which is kept so it can be
                    // removed when another profile takes over. A missing level makes toString
                    // throw, and the catch logs it.
                    levelListener = userRef.child("level").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                if (user != null) {
                                    user.level = Integer.parseInt(dataSnapshot.getValue().toString());
                                    if (mOnUserChangedListener != null) {
                                        mOnUserChangedListener.onEvent(user);
                                    }

                                    Intent intent = new Intent();
                                    intent.setAction("level_changed");
                                    intent.putExtra("level", user.level);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }
                            } catch (Exception ex) {
                                Utils.LogLocalError(ex);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Unlike the level listener, this sends the broadcast before it calls the
                    // callback, and it ignores a null value rather than throwing.
                    blockedListener = userRef.child("blocked").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            try {
                                if (user != null && snapshot != null && snapshot.getValue() != null) {
                                    user.blocked = Integer.parseInt(snapshot.getValue().toString());

                                    Intent intent = new Intent();
                                    intent.setAction("blocked_changed");
                                    intent.putExtra("blocked", user.blocked);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                    if (mOnUserChangedListener != null) {
                                        mOnUserChangedListener.onEvent(user);
                                    }
                                }
                            } catch (Exception ex) {
                                Utils.LogLocalError(ex);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                    ref.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Runs before the query above has answered, so it relies on whatever user and userRef were
        // before this call.
        checkPaidFromOrders();
    }

    /**
     * Until writeNewUser sets devicesRef, this checks again every 10 seconds through a Handler
     * bound to the calling thread's looper. After that it makes one pass over all devices of the
     * profile.
     */
    public void checkDevicesToFix() {
        if (devicesRef == null) {
            Handler handlerTimer = new Handler();
            handlerTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkDevicesToFix();
                }
            }, 10000);
        } else {
            devicesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    for (DataSnapshot device : snapshot.getChildren()) {
                        try {
                            if (device.child("watching").getValue().toString().equalsIgnoreCase("true")) {
                                long updatedInSeconds = Long.parseLong(device.child("updated").getValue().toString());
                                long nowInSeconds = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                                // A device marked watching that has not updated for over 300
                                // seconds is reset. With updated 1000, a now of 1301 resets it,
                                // but 1300 does not. A device with a missing field throws, and
                                // only that device is skipped.
                                if (nowInSeconds > (updatedInSeconds + (60 * 5))) {
                                    String deviceNode = device.getKey();
                                    Utils.LogLocal(TAG, "Fixing device params for user " + user.email + ", device=" + getMac());
                                    // Written as strings, while updateUserWatching writes a Device
                                    // object. The reads above use toString, so both forms parse.
                                    userRef.child("devices").child(deviceNode).child("watching").setValue("false");
                                    userRef.child("devices").child(deviceNode).child("updated").setValue("0");
                                }
                            }
                        } catch (Exception ex) {
                            Utils.LogError(TAG, null, "addListenerForSingleValueEvent: " + ex.getMessage());
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        }
    }

    /**
     * The timestamp is the current UTC epoch seconds while watching and 0 otherwise. A null
     * userRef throws here and is only logged. The sweep that follows then resets any other device
     * whose watching flag has gone stale.
     */
    public void updateUserWatching(boolean watching) {
        long updated = 0;
        if (watching) {
            updated = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        }

        final Device device = new Device(getIP(), watching, updated, DeviceName.getDeviceName(), getMac());
        try {
            userRef.child("devices").child(getMac()).setValue(device);
        } catch (Exception ex) {
            Utils.LogLocalError(ex);
        }
        checkDevicesToFix();
    }
}
