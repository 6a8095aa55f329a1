/*
 * Lists video items from a locally cached, encrypted JSON feed, or from a YouTube playlist when
 * started with a non-VIDEO item, and plays the chosen row in an ExoPlayer view with its own
 * sliding controller panel. A row click stops current playback, checks subscription and
 * other-device watching, resolves the address (YouTube link lookup, a token-signed playlist served
 * from the local server for "httpa:"/"httpsa:" addresses, or the plain URL), and resetAndSetUri
 * builds the media source on a worker thread before attaching it on the UI thread.
 * Self-rescheduling Runnables share isPrepared, state and lastActionTime with the player listener:
 * a one-second tick drives times, panel hiding and fast-forward or rewind, another moves an email
 * watermark, and others refresh a live playlist and report watching. Overridable hooks
 * (getFilename, getTAG, isFree, isLive) choose the feed and switch the paid and live paths on or
 * off.
 */
package com.wellalor.football.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.adapters.VideosAdapter;
import com.wellalor.football.objects.SecurityObj;
import com.wellalor.football.objects.VideoItem;
import com.wellalor.football.utils.Config;
import com.wellalor.football.utils.JSONParser;
import com.wellalor.football.utils.Utils;
import com.wellalor.football.youtube.YTPlaylistJSON;
import com.wellalor.localserver.HLSUtils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosActivity extends Activity implements MediaController.MediaPlayerControl {
    /**
     * Base step for fast-forward and rewind; getMillisToJump doubles it, so each one-second tick
     * in FF or RW moves the position by 20000 ms.
     */
    private static int MILLIS_TO_JUMP = 10000;
    /**
     * Period of livePlaylistCheck, which re-runs PlayVODTask without restarting playback.
     */
    private static final int MILLIS_FOR_UPDATING_LIVE = 10000;
    /**
     * Gap between watching reports sent by updateUserWatchingRunnable while a paid video is
     * actually playing.
     */
    private static final int MILLIS_FOR_UPDATING_USER_WATCHING = 90000;
    /**
     * The panel hides once more than 3000 ms have passed since lastActionTime; the test runs only
     * on one-second ticks, so in practice it hides after 3 to 4 seconds.
     */
    private static int MILLIS_TO_HIDE_CONTROLLER = 3000;
    protected Context context;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Retry count for onPlayerError, capped at 10; reset on the first READY of a source and
     * whenever a new row is chosen.
     */
    private int replayingAttempts = 0;
    private Uri uri;
    private View frameVideoView;
    private ExoPlayer player;
    private ImageView buttonPlay;
    private ImageView buttonScreenSize;
    private SeekBar seekBar;
    private View parent;
    private MediaController controller;
    private TextView textInfo;
    private TextView textEmail;
    private TextView textStatus;
    private ViewSwitcher switcherTotalTime;
    private TextView textTimeTotal;
    private TextView textTimeCurrent;
    private Animation slideinBottom;
    private View mediaController;
    private ImageView imageVideoThumb;
    private ViewSwitcher viewSwitcher;
    private PlayVODTask playVodTask;
    private ProgressBar progressBar;
    private ProgressDialog pd;
    private VideosAdapter adapter;
    private ListView list;
    private DatabaseReference devicesRef;
    private ValueEventListener devicesValueEventListener;
    private MyApp myApp;
    /**
     * elapsedRealtime of the last user action or panel change; 0 means none yet, which keeps
     * onEverySecond from hiding the panel before anything happened.
     */
    private long lastActionTime = 0;
    /**
     * Set true only by the first STATE_READY after a source is prepared, and cleared by stopVideo
     * and onStop; ticks, play clicks, media keys and getDuration all do nothing useful while it is
     * false.
     */
    private boolean isPrepared = false;
    private StyledPlayerView playerView;
    private Player.Listener playerListener;
    private String TAG = "VideosActivity";
    protected int layoutId;
    /**
     * Written by the devices listener; while true, READY does not auto-start playback and row
     * clicks on a paid screen are refused with a toast.
     */
    protected boolean playingElseWhere = false;
    /**
     * True while a PlayVODTask is in flight, from onPreExecute until onPostExecute or
     * cancellation, so livePlaylistCheck never starts a second overlapping task.
     */
    private boolean isUpdatingLive = false;
    /**
     * elapsedRealtime when urlTokened was last fetched; 0 forces PlayVODTask to fetch a fresh
     * token, and stopVideo and live retries reset it to 0.
     */
    private long lastEdgecastTime = 0;
    /**
     * Address of the current item; for YouTube rows it is overwritten on a worker thread with the
     * resolved stream link before playback starts.
     */
    private String url = "";
    /**
     * Cached tokenized form of url, reused by PlayVODTask while still fresh and checked for error
     * markers in its onPostExecute.
     */
    private String urlTokened = "";
    private boolean mHasSurface = false;
    /**
     * LOADING and PREPARING show the spinner; FF and RW are modes in which each one-second tick
     * seeks by a fixed step until start() sets PLAYING.
     */
    private enum PlayerState {
        LOADING, PLAYING, PAUSED, ERROR, PREPARING, FF, RW
    }
    /**
     * Starts null, so the first setState call always goes through, whatever its value.
     */
    private PlayerState state;
    private SecurityObj security;
    /**
     * Moves the email watermark around the video. Before playback is prepared it polls every 2 s;
     * afterwards it asks security for the next location, places and shows the text, hides it after
     * loc.duration ms and runs again after loc.next ms. The field security is read on each run, so
     * swapping it or turning display off ends the chain at the next run.
     */
    private Runnable SecurityRunnable = new Runnable() {
        @Override
        public void run() {
            if (textEmail != null && security != null && security.display) {
                if (!isPrepared) {
                    textEmail.postDelayed(SecurityRunnable, 2000);
                } else {
                    SecurityObj.LocationType loc = security.getNextLocation();
                    setLayoutParamsForEmail(loc.type, loc.offset);
                    textEmail.setVisibility(View.VISIBLE);
                    textEmail.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textEmail.setVisibility(View.GONE);
                        }
                    }, loc.duration);
                    textEmail.postDelayed(SecurityRunnable, loc.next);
                }
            }
        }
    };
    /**
     * Started once from onCreate and removed in onDestroy. It reschedules itself before anything
     * else, so the early return on !isPrepared keeps the loop alive across item changes.
     */
    private Runnable onEverySecond = new Runnable() {

        @Override
        public void run() {
            parent.postDelayed(onEverySecond, 1000);
            if (!isPrepared)
                return;

            // hide controller panels after MILLIS_TO_HIDE_CONTROLLER
            if (!isFastForwarding() && !isRewinding() && mediaController.getVisibility() == View.VISIBLE && lastActionTime > 0
                    && SystemClock.elapsedRealtime() - lastActionTime > MILLIS_TO_HIDE_CONTROLLER) {
                clearPanels();

            }
            // updated elapsed time
            if (isPrepared)
                textTimeCurrent.setText(Utils.getDurationInFullFormat(getCurrentPosition(true) / 1000));

            // For non-live items the seek bar shows the position in ms, matching the max set in
            // startVideo, and the total label shows time left. If the duration is unknown,
            // getDuration gives 0, so 0 minus, say, 4000 ms is clamped to 0 and the label reads
            // zero.
            if (!isLive()) {
                if (isPrepared) {
                    seekBar.setProgress(getCurrentPosition(true));
                    int millis = getDuration(true) - getCurrentPosition(true);
                    if (millis < 0) {
                        millis = 0;
                    }
                    textTimeTotal.setText(Utils.getDurationInFullFormat(millis / 1000));
                }
                // In FF or RW each tick jumps by 20000 ms. Rewinding from 65000 ms seeks to 45000
                // ms; rewinding from 15000 ms gives -5000, which seekTo turns into start(),
                // leaving RW and playing on from 15000 ms.
                int millisToJump = getMillisToJump();
                if (millisToJump != 0) {
                    seekTo(getCurrentPosition(false) + millisToJump);
                }
            }
        }
    };
    private boolean changedOrientation = false;
    /**
     * Reschedules itself every 10 s, posted only when a live item starts. It launches PlayVODTask
     * with firstTimeToCall false, so that task's onPostExecute skips the branch that calls
     * resetAndSetUri, and it skips a tick while a task is still running or before the player is
     * prepared.
     */
    private Runnable livePlaylistCheck = new Runnable() {

        @Override
        public void run() {
            list.postDelayed(livePlaylistCheck, MILLIS_FOR_UPDATING_LIVE);
            if (player != null && isPrepared && !isUpdatingLive) {
                playVodTask = new PlayVODTask(false);
                playVodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    };
    /**
     * Only reschedules while the condition holds, so pausing, stopping or a free screen ends the
     * chain; each row click posts a fresh first run 90 s later.
     */
    private Runnable updateUserWatchingRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isFree() && player != null && player.isPlaying()) {
                updateUserWatching(true);
                list.postDelayed(updateUserWatchingRunnable, MILLIS_FOR_UPDATING_USER_WATCHING);
            }
        }
    };
    /**
     * A "SHOW_EMAIL" push shows the user's email as a toast and centres the watermark for 60 s,
     * independent of the security schedule; any other message is only logged.
     */
    private BroadcastReceiver PushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");
            Utils.LogLocal(TAG, "Push Received:" + msg);
            if (msg != null) {
                if (msg.equalsIgnoreCase("SHOW_EMAIL")) {
                    if (myApp.user != null)
                        Toast.makeText(VideosActivity.this.context, myApp.user.email, Toast.LENGTH_LONG).show();

                    if (textEmail != null && myApp.user != null) {
                        textEmail.setText(myApp.user.email);
                        setLayoutParamsForEmail(SecurityObj.EMAIL_LOCATION_TYPE.CENTER, 0);
                        textEmail.setVisibility(View.VISIBLE);
                        textEmail.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (textEmail != null)
                                    textEmail.setVisibility(View.GONE);
                            }
                        }, 60000);
                    }
                }
            }
        }
    };
    /**
     * Reacts to local account broadcasts. The whole body is in one try, so a null action or a
     * missing extras bundle throws inside it and is only logged.
     */
    private final BroadcastReceiver UserChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equalsIgnoreCase("blocked_countries_changed")) {
                    if (MyApp.getInstance().isBlockedCountry())
                        Utils.showBlockedDialog(VideosActivity.this, true);
                } else if (action.equals("blocked_changed")) {
                    // A positive "blocked" extra shows the blocked dialog and stops playback; a
                    // missing key counts as 0, so nothing happens.
                    if (intent.getExtras().getInt("blocked", 0) > 0) {
                        Utils.showBlockedDialog(VideosActivity.this, false);
                        stopVideo();
                    }
                } else if (action.equals("level_changed")) {
                    // A drop to level 0 on a paid screen shows the subscribe dialog with finish
                    // true, so pressing its button closes the activity.
                    if (intent.getExtras().getInt("level", 0) == 0 && !isFree()) {
                        showSubscribeMessage(true);
                        stopVideo();
                    }
                } else if (action.equals("akamai_key_changed")) {
                } else if (action.equals("security_changed")) {
                    // SecurityRunnable reads this field on every run, so its next run uses the new
                    // object.
                    security = myApp.getSecurityObj();
                }
            } catch (Exception ex) {
                Utils.LogLocalError(ex);
            }
        }
    };
    /**
     * In-app notification dialogs appear only when nothing is playing; a notification that arrives
     * during playback is dropped, not queued.
     */
    private BroadcastReceiver NotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlaying())
                return;
            String dialog_type = intent.getStringExtra("dialog_type");
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String image_url = intent.getStringExtra("image_url");
            String action_url = intent.getStringExtra("action_url");
            Utils.showInAppDialog(VideosActivity.this, dialog_type, image_url, title, body, action_url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; the screen is
        // also kept on during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layoutId = R.layout.activity_videos;
        myApp = (MyApp) getApplicationContext();
        myApp.shouldStopLocalServer = true;
        setContentView(layoutId);
        // context must be set before initControls, since the ExoPlayer builder there takes it.
        context = this;
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        security = myApp.getSecurityObj();

        TAG = getTAG();

        // A blocked user takes precedence over a blocked country, so at most one blocked dialog is
        // shown here.
        myApp.checkPaidFromOrders();
        if (myApp.isBlockedUser())
            Utils.showBlockedDialog(this, false);
        else {
            if (myApp.isBlockedCountry())
                Utils.showBlockedDialog(this, true);
        }

        myApp.checkDevicesToFix();
        // Paid screens only: watches every device under the user's node. If any device whose key
        // differs from this device's MAC has watching true, a toast is shown and the activity
        // closes; otherwise playingElseWhere is cleared. The listener is removed in onStop.
        if (!isFree()) {
            devicesValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (Utils.getBooleanValue(snapshot.child("watching").getValue().toString()) && !snapshot.getKey().equalsIgnoreCase(myApp.getMac())) {
                            playingElseWhere = true;
                            Toast.makeText(context, getString(R.string.prohibited), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }
                    playingElseWhere = false;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };

            // Without a user reference no listener is attached and playingElseWhere stays false.
            if (myApp.userRef != null) {
                devicesRef = myApp.userRef.child("devices");
                devicesRef.addValueEventListener(devicesValueEventListener);
            }
        }
        // Screen size must be known before initControls, which sizes the video area from it.
        setScreenDimensions();
        // The progress dialog must exist before LoadDataTask runs, because its onPreExecute shows
        // it.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        list = findViewById(R.id.list);
        initControls();

        // onEverySecond is posted after initControls, because parent is only assigned there.
        new LoadDataTask().execute();
        //If we have a player, not an image list then start the millis counter
        if (layoutId == R.layout.activity_videos) {
            parent.postDelayed(onEverySecond, 1000);
        }

    }

    /**
     * Looks up all views, builds the player once, and sizes the hidden video area. isTVMode reads
     * the viewSwitcher's tag, so viewSwitcher must be assigned before the size branch. On a 1080 x
     * 1920 phone the area is 1080 x 640; in TV mode it is a third of the width at full height. The
     * MediaController is given this activity as its MediaPlayerControl.
     */
    private void initControls() {
        playerView = findViewById(R.id.videoView);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);

        if (player == null) {
            player = new ExoPlayer.Builder(context).build();
        }

        initSeekBar();
        textEmail = findViewById(R.id.textEmail);

        buttonPlay = findViewById(R.id.buttonPlay);
        buttonScreenSize = findViewById(R.id.buttonScreenSize);
        parent = findViewById(R.id.parent);
        textInfo = findViewById(R.id.textInfo);
        textStatus = findViewById(R.id.textStatus);
        switcherTotalTime = findViewById(R.id.switcherTotalTime);
        mediaController = findViewById(R.id.mediaController);
        textTimeTotal = findViewById(R.id.textTimeTotal);
        textTimeCurrent = findViewById(R.id.textTimeCurrent);
        progressBar = findViewById(R.id.progressBar);
        initMediaPlayer();
        frameVideoView = findViewById(R.id.frameVideoView);
        viewSwitcher = findViewById(R.id.viewSwitcher);
        viewSwitcher.setDisplayedChild(0);
        viewSwitcher.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewSwitcher
                .getLayoutParams();

        if (isTVMode()) {
            params.width = screenWidth / 3;
            params.height = screenHeight;
        } else {
            params.width = screenWidth;
            params.height = screenHeight / 3;
        }

        viewSwitcher.setLayoutParams(params);

        imageVideoThumb = findViewById(R.id.imageVideoThumb);
        controller = new MediaController(this);
        controller.setMediaPlayer(this);
        controller.setAnchorView(findViewById(R.id.mediaController));
        controller.setEnabled(true);
        slideinBottom = AnimationUtils.loadAnimation(this, R.anim.anim_in);
    }

    /**
     * Re-read before each resize, since a rotation swaps width and height; the stored height adds
     * actionBarHeight to the display height.
     */
    private void setScreenDimensions() {
        // get screen dimensions
        TypedValue tv = new TypedValue();
        int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                getResources().getDisplayMetrics());
        Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
        screenWidth = size.x;
        screenHeight = size.y + actionBarHeight;
    }

    /**
     * instantiate seekBar
     */
    private void initSeekBar() {
        // Drags seek only while PLAYING and refresh lastActionTime so the panel stays up; drags in
        // PAUSED, FF or RW are ignored. The setProgress calls from onEverySecond pass isUser
        // false, so they never feed back into seekTo.
        seekBar = findViewById(R.id.seekBar);

        if (seekBar == null)
            return;

        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
                if (isUser) {
                    if (state == PlayerState.PLAYING) {
                        lastActionTime = SystemClock.elapsedRealtime();
                        seekTo(progress);
                    }
                }
            }
        });
    }

    /**
     * Falls back to the older getWidth and getHeight if getSize is missing on the running
     * platform.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    private void showSubscribeMessageOld(final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msg = getString(R.string.please_subscribe);
        if (isTVMode())
            msg = getString(R.string.please_subscribe_tv);

        builder.setMessage(msg).setCancelable(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (finish)
                            finish();
                    }
                })
                .setPositiveButton(getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!isTVMode()) {
                                    Toast.makeText(context, getString(R.string.subscribe_intro), Toast.LENGTH_SHORT).show();
                                    try {
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                        myIntent.setData(Uri.parse("https://subscribe.example"));
                                        startActivity(myIntent);
                                    } catch (Exception e) {
                                        //No Browser to Handle
                                    }
                                }
                                if (finish)
                                    finish();
                            }
                        });

        if (!isTVMode()) {
            builder.setNegativeButton(getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (finish)
                                finish();
                        }
                    });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The dialog cannot be cancelled, so only its single button closes it; with finish true that
     * also closes the activity.
     */
    private void showSubscribeMessage(final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msg = getString(R.string.please_subscribe_tv);
        builder.setMessage(msg).setCancelable(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (finish)
                            finish();
                    }
                })
                .setPositiveButton(getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (finish)
                                    finish();
                            }
                        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The same params object is reused, so every branch sets all five rules, clearing whatever an
     * earlier placement turned on, and padding is reset first. Only CENTER uses offset, as a
     * percent of screenHeight: with 1920 px and offset -10 the text gets 192 px of top padding,
     * while +10 gives 192 px of bottom padding.
     */
    private void setLayoutParamsForEmail(SecurityObj.EMAIL_LOCATION_TYPE type, long offset) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textEmail
                .getLayoutParams();
        textEmail.setPadding(0, 0, 0, 0);
        if (type == SecurityObj.EMAIL_LOCATION_TYPE.CENTER) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            if (offset != 0) {
                int off = (int) ((screenHeight * (Math.abs(offset))) / 100);
                if (offset < 0)
                    textEmail.setPadding(0, off, 0, 0);
                else
                    textEmail.setPadding(0, 0, 0, off);
            }
        } else if (type == SecurityObj.EMAIL_LOCATION_TYPE.BOTTOM_LEFT) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        } else if (type == SecurityObj.EMAIL_LOCATION_TYPE.BOTTOM_RIGHT) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        } else if (type == SecurityObj.EMAIL_LOCATION_TYPE.TOP_LEFT) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        } else if (type == SecurityObj.EMAIL_LOCATION_TYPE.TOP_RIGHT) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        }
        textEmail.setLayoutParams(params);
    }

    /**
     * The thumbnail and spinner share one visibility, so the thumbnail covers the player until
     * playback is ready.
     */
    private void setLoading(boolean loading) {
        int visibility = loading ? View.VISIBLE : View.GONE;
        if (imageVideoThumb != null)
            imageVideoThumb.setVisibility(visibility);

        if (progressBar != null)
            progressBar.setVisibility(visibility);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * stops video
     */
    private void stopVideo() {
        isPrepared = false;
        if (player != null && player.isPlaying()) {
            try {
                player.stop();
            } catch (Exception e) {
                Utils.LogLocal(TAG, e.getMessage());
            }
        }
        lastEdgecastTime = 0;
        if (playVodTask != null) {
            playVodTask.cancel(true);
            playVodTask = null;
        }
        myApp.updateUserWatching(false);
        prepareForOtherChannel();
    }

    @Override
    protected void onPause() {
        // Playback stops and the local server shuts down on every pause.
        stopVideo();
        // The server stop runs on its own thread, so onPause does not wait for it.
        stopLocalServer();
        super.onPause();
    }

    /**
     * shows controller's controls
     */
    private void showControllerControls() {
        if (seekBar != null)
            seekBar.setVisibility(View.VISIBLE);
        if (switcherTotalTime != null)
            switcherTotalTime.setDisplayedChild(0);
    }

    /**
     * hides controller's controls
     */
    private void hideControllerControls() {
        if (seekBar != null)
            seekBar.setVisibility(View.GONE);
        if (isLive()) {
            if (switcherTotalTime != null)
                switcherTotalTime.setDisplayedChild(1);
        }
    }

    /**
     * Runs on the first READY, after isPrepared is set, since getDuration returns 0 before then;
     * an unknown duration leaves the max at 0.
     */
    private void startVideo() {
        seekBar.setProgress(0);
        seekBar.setMax(getDuration(true));
    }

    /**
     * Targets at or below 0, or at or past the duration, become start(), which resumes at the
     * current spot and leaves FF or RW. While the duration is unknown (0), every target hits that
     * branch, so seeking does nothing until it is known. A paused player is started before the
     * seek.
     */
    public void seekTo(int timeMillis) {
        if (timeMillis >= getDuration(false) || timeMillis <= 0) {
            this.start();
        } else {
            if (player != null && player.isPlaying()) {
                player.seekTo(timeMillis);
            } else {
                try {
                    start();
                    player.seekTo(timeMillis);
                } catch (Exception e) {
                    Utils.LogError(TAG, e, "seekTo");
                }
            }
        }
    }

    /**
     * The argument is ignored. Before preparation, or for unknown or negative durations, the
     * result is 0; the cast to int holds durations up to about 24.8 days.
     */
    public int getDuration(boolean actualDurationPreferred) {
        int realDuration = 0;
        if (player != null && isPrepared) {
            try {
                long duration = player.getDuration();
                if (duration <= 0)
                    duration = 0;
                realDuration = (int) duration;
            } catch (Exception e) {
            }
        }
        return realDuration;
    }

    /**
     * The MediaPlayerControl methods here report fixed values; the activity's own panel works
     * through the overloaded getDuration and getCurrentPosition.
     */
    public int getDuration() {
        return 0;
    }

    /**
     * Uses player without a check; it is built in initControls and released only in onDestroy, and
     * NotificationReceiver calls this too.
     */
    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getBufferPercentage() {
        return 0;
    }

    public boolean canPause() {
        return false;
    }

    public boolean canSeekBackward() {
        return false;
    }

    public boolean canSeekForward() {
        return false;
    }

    public int getAudioSessionId() {
        return 0;
    }

    /**
     * clears panels for controller
     */
    private void clearPanels() {
        lastActionTime = SystemClock.elapsedRealtime();
        hideMediaController();
        mediaController.setFocusable(false);
    }

    /**
     * gets millis to jump for MediaController based on state of playing
     *
     * @return millis to jump
     */
    private int getMillisToJump() {
        int millisToJump = 0;
        if (state == PlayerState.FF) {
            millisToJump = MILLIS_TO_JUMP;
        } else if (state == PlayerState.RW) {
            millisToJump = -MILLIS_TO_JUMP;
        }
        return millisToJump * 2;
    }

    /**
     * resets controller
     */
    private void resetController() {
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        String formatTime = Utils.getDurationInFullFormat(0);
        textTimeCurrent.setText(formatTime);
        textTimeTotal.setText(formatTime);
    }

    /**
     * @param newState set new player's state
     */
    private void setState(PlayerState newState) {
        if (state == newState)
            return;
        state = newState;
        textInfo.setVisibility(View.INVISIBLE);

        if (state == PlayerState.LOADING) {
            setLoading(true);
            textStatus.setText(R.string.player_loading);
        } else if (state == PlayerState.PREPARING) {
            setLoading(true);
            textStatus.setText(R.string.player_preparing);
        } else {
            setLoading(false);
            if (state == PlayerState.PLAYING) {
                textStatus.setText(R.string.player_playing);
            } else if (state == PlayerState.PAUSED) {
                textStatus.setText(R.string.player_paused);
                textInfo.setText(R.string.player_paused);
            } else if (state == PlayerState.ERROR) {
                textStatus.setText(R.string.player_error);
            } else if (state == PlayerState.FF) {
                textStatus.setText(R.string.player_ff);
                textInfo.setText(R.string.player_ff);
            } else if (state == PlayerState.RW) {
                textStatus.setText(R.string.player_rw);
                textInfo.setText(R.string.player_rw);
            }

            if (mediaController.getVisibility() != View.VISIBLE && (state == PlayerState.PAUSED || isFastForwarding() || isRewinding())) {
                textInfo.setVisibility(View.VISIBLE);
                if (isFastForwarding() || isRewinding()) {
                    showMediaController();
                    mediaController.setFocusable(true);
                    mediaController.requestLayout();
                }
            }
        }

    }

    public int getCurrentPosition() {
        return getCurrentPosition(false);
    }

    /**
     * The argument is ignored; the player's long position is cast to int, or 0 without a player.
     */
    public int getCurrentPosition(boolean actualPreferred) {
        if (player != null) {
            return (int) player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * clearAnimation drops the fill-after transform left by the slide-down, without which the
     * panel would stay shifted off screen while marked visible.
     */
    private void showMediaController() {
        mediaController.clearAnimation();
        mediaController.startAnimation(slideinBottom);
        mediaController.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the panel down by its height plus 100 px over 500 ms; fillAfter keeps it there, and
     * INVISIBLE keeps its layout space.
     */
    private void hideMediaController() {
        TranslateAnimation slidedown = new TranslateAnimation(0, 0, 0,
                mediaController.getHeight() + 100);
        slidedown.setDuration(500);
        slidedown.setFillAfter(true);
        mediaController.startAnimation(slidedown);
        mediaController.setVisibility(View.INVISIBLE);
    }

    private boolean isFastForwarding() {
        return state == PlayerState.FF;
    }

    private boolean isRewinding() {
        return state == PlayerState.RW;
    }

    /**
     * Plays whatever is loaded and sets PLAYING, which is also how FF and RW end; without a player
     * it does nothing.
     */
    public void start() {
        if (player == null)
            return;
        player.play();
        setState(PlayerState.PLAYING);
        buttonPlay.setImageResource(R.drawable.video_button_pause);
    }

    /**
     * The click time is recorded even before preparation, keeping the panel up. In FF, RW or
     * PAUSED it resumes, while actually playing it pauses, and in any other case, such as
     * PREPARING, it does nothing.
     */
    public void onButtonPlayClick(View v) {
        lastActionTime = SystemClock.elapsedRealtime();
        if (!isPrepared)
            return;
        if (isFastForwarding() || isRewinding() || state == PlayerState.PAUSED) {
            start();
        } else if (player != null && player.isPlaying()) {
            pause();
        }
    }

    /**
     * The state is set before pausing, so the paused label and panel handling in setState run even
     * if pause fails.
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            setState(PlayerState.PAUSED);
            player.pause();
            buttonPlay.setImageResource(R.drawable.video_button_play);
        }
    }

    /**
     * A visible list means the video is in normal size, so the click goes full screen; a hidden
     * list means it returns.
     */
    public void onButtonScreenSizeClick(View v) {
        lastActionTime = SystemClock.elapsedRealtime();
        if (list != null) {
            setVideoFullScreen(list.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Full screen forces landscape when in portrait and remembers that, so leaving full screen
     * asks for portrait back only if this code changed it. Leaving full screen re-reads the size:
     * TV mode gets a third of the width at full height with a video frame from the _100sdp
     * dimension, while phones get full width and _200sdp height. The list is hidden exactly while
     * in full screen.
     */
    private void setVideoFullScreen(boolean isFullScreen) {
        if (viewSwitcher == null)
            return;
        setScreenDimensions();
        int orientation = getResources().getConfiguration().orientation;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewSwitcher
                .getLayoutParams();
        FrameLayout.LayoutParams paramsVideo = (FrameLayout.LayoutParams) frameVideoView
                .getLayoutParams();
        paramsVideo.width = LayoutParams.MATCH_PARENT;
        paramsVideo.height = LayoutParams.MATCH_PARENT;

        if (isFullScreen) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                changedOrientation = true;
            }
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
        } else {
            if (changedOrientation)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setScreenDimensions();
            if (isTVMode()) {
                params.width = screenWidth / 3;
                params.height = screenHeight;
                paramsVideo.width = params.width;
                paramsVideo.height = (int) getResources().getDimension(R.dimen._100sdp);
            } else {
                params.width = screenWidth;
                params.height = (int) getResources().getDimension(R.dimen._200sdp);
            }
        }

        viewSwitcher.setLayoutParams(params);
        frameVideoView.setLayoutParams(paramsVideo);

        if (isFullScreen) {
            buttonScreenSize.setImageResource(R.drawable.video_button_normal_screen);
            list.setVisibility(View.GONE);
        } else {
            buttonScreenSize.setImageResource(R.drawable.video_button_full_screen);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When this runs, the thumbnail is resized on phones to full width and a third of the new
     * height; TV layouts keep their size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setScreenDimensions();
        //Re-set width and height only if this is an image layout
        if (layoutId == R.layout.activity_videos) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageVideoThumb
                    .getLayoutParams();
            if (!isTVMode()) {
                params.width = screenWidth;
                params.height = screenHeight / 3;
                imageVideoThumb.setLayoutParams(params);
            }
        }


    }

    /**
     * In full screen Back only restores the normal layout; a second press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (list != null && list.getVisibility() == View.GONE && layoutId == R.layout.activity_videos)
            setVideoFullScreen(false);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Like clicks, the media fast-forward and rewind keys are ignored until the player is
        // prepared. They enter FF or RW; start() and seekTo leave them. Other keys go on as before.
        if (isPrepared && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            setState(PlayerState.FF);
            return true;
        } else if (isPrepared && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            setState(PlayerState.RW);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True when the intent carries a VIDEO_ITEM whose type is not VIDEO; row clicks on such items
     * open a new instance of this activity with that extra, which then lists the playlist in place
     * of the feed.
     */
    protected boolean isYoutube() {
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("VIDEO_ITEM")) {
            VideoItem item = getIntent().getExtras().getParcelable("VIDEO_ITEM");
            if (item != null && item.type != VideoItem.ITEM_TYPE.VIDEO)
                return true;
        }
        return false;
    }

    /**
     * Runs behind the progress dialog: refreshes the cached feed files, builds the item list and
     * adapter off the UI thread, and attaches them and the click logic in onPostExecute.
     */
    private class LoadDataTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The three feeds are refreshed under separate file and last-modified keys, whichever
            // one this screen will read.
            Utils.getFileIfNeeded(context, Config.getFeedUrlVideos(context), "VIDEOS_FILE",
                    "LAST_MODIFIED_VIDEOS_FILE", false);
            Utils.getFileIfNeeded(context, Config.getFeedUrlRecordings(context), "RECORDINGS_FILE",
                    "LAST_MODIFIED_RECORDINGS_FILE", false);
            Utils.getFileIfNeeded(context, Config.getFeedUrlLive(context), "LIVE_FILE",
                    "LAST_MODIFIED_LIVE_FILE", false);
            ArrayList<VideoItem> items = new ArrayList<VideoItem>();
            // In playlist mode the item title is published to become the activity title, and
            // YTPlaylistJSON is handed the list the adapter is then built from.
            if (isYoutube()) {
                VideoItem item = getIntent().getExtras().getParcelable("VIDEO_ITEM");
                if (item != null) {
                    publishProgress(item.title);
                    new YTPlaylistJSON(context, item.video, items, item.type);
                }
            } else {
                getVideosFromJSONFile(items);

            }
            adapter = new VideosAdapter(VideosActivity.this, items);
            return null;
        }

        private void getVideosFromJSONFile(ArrayList<VideoItem> items) {
            String feedPath = getFilesDir().getAbsolutePath() + "/" + getFilename();

            String feedJson = JSONParser.LoadEncryptedFeedFromFile(context, feedPath);
            Utils.Log(TAG, "Loading feed: " + feedPath);
            JSONObject obj;
            try {
                obj = new JSONObject(feedJson);
                JSONArray jarray = obj.getJSONArray("items");
                if (jarray != null) {
                    for (int t = 0; t < jarray.length(); t++) {
                        JSONObject jobject = jarray.getJSONObject(t);
                        if (jobject != null) {
                            VideoItem item = new VideoItem();
                            if (jobject.has("date"))
                                item.date = jobject.getLong("date");
                            if (jobject.has("title"))
                                item.title = jobject.getString("title");
                            if (jobject.has("subtitle"))
                                item.subTitle = jobject.getString("subtitle");
                            try {
                                if (jobject.has("duration"))
                                    item.duration = jobject.getLong("duration");
                            } catch (JSONException e) {
                                Utils.LogLocalError(TAG, "problem with item.duration " + e.getMessage());
                            }
                            if (jobject.has("text"))
                                item.text = jobject.getString("text");
                            if (jobject.has("thumb"))
                                item.imgThumb = jobject.getString("thumb");
                            if (jobject.has("video"))
                                item.video = jobject.getString("video");
                            if (jobject.has("id"))
                                item.id = jobject.getString("id");
                            else {
                                if (item.video != null && item.video.contains("youtube")) {
                                    item.id = item.video;
                                    item.id = item.id.replace("https://www.youtube.com/watch?v=", "");
                                    item.id = item.id.replace("http://www.youtube.com/watch?v=", "");
                                }
                            }
                            if (jobject.has("type"))
                                item.type = VideoItem.parseItemType(jobject.getInt("type"));
                            items.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                Utils.LogError(TAG, e, "problem for " + feedPath);
            }
        }

        /**
         * Blank titles are ignored, so the default title stays.
         */
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (!Utils.isBlank(values[0]))
                setTitle(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null && pd.isShowing()) {
                try {
                    pd.dismiss();
                } catch (Exception e) {
                }
            }

            // The watermark schedule starts 2 s after loading, only when a user is known and
            // security display is on.
            if (textEmail != null && myApp.user != null && security != null && security.display) {
                textEmail.setText(myApp.user.email);
                textEmail.postDelayed(SecurityRunnable, 2000);
            }

            if (list != null) {
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Tapping the row that is already playing only toggles full screen and
                        // does not restart it.
                        if (position == adapter.playingPosition && player.isPlaying()) {
                            setVideoFullScreen(list.getVisibility() == View.VISIBLE);
                        } else {
                            // The highlight moves before the type check, so it also moves for
                            // playlist rows that open a new screen.
                            adapter.playingPosition = position;
                            replayingAttempts = 0;
                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPositionFromTop(adapter.playingPosition, 0);
                            final VideoItem item = adapter.getItem(position);
                            if (item != null) {
                                if (item.type != VideoItem.ITEM_TYPE.VIDEO) {
                                    Intent intent = new Intent(context, VideosActivity.class);
                                    intent.putExtra("VIDEO_ITEM", item);
                                    startActivity(intent);
                                } else {
                                    // Playback stops before the access checks, so a refused click
                                    // still ends the current video.
                                    stopVideo();
                                    // On a paid screen, a non-paying user gets the non-finishing
                                    // subscribe dialog, and a paying user watching on another
                                    // device gets a toast.
                                    if (!isFree() && (!isPaidUser() || playingElseWhere)) {
                                        if (!isPaidUser()) {
                                            showSubscribeMessage(false);
                                        } else {
                                            Toast.makeText(context, getString(R.string.prohibited), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (!isFree())
                                            Toast.makeText(context,
                                                    getString(R.string.warning_block), Toast.LENGTH_LONG)
                                                    .show();
                                        final String itemVideo = item.video;
                                        viewSwitcher.setDisplayedChild(0);
                                        viewSwitcher.setVisibility(View.VISIBLE);
                                        Utils.DisplayImage(item.imgThumb, imageVideoThumb);
                                        setLoading(true);
                                        url = itemVideo;
                                        // The YouTube link is resolved off the UI thread, then
                                        // state and source are set back on it.
                                        if (item.video != null && item.video.contains("youtube")) {
                                            Executors.newSingleThreadExecutor().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    url = Utils.getYTVideoLink(context, url);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setState(PlayerState.PREPARING);
                                                            resetAndSetUri(url);
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            boolean shouldFixUrl = false;
                                            String urlFixed = itemVideo;
                                            if (item.video != null && (item.video.startsWith("httpa:") || item.video.startsWith("httpsa:"))) {
                                                urlFixed = item.video.replace("httpa:", "http:").replace("httpsa:", "https:");
                                                shouldFixUrl = true;
                                            }
                                            if (shouldFixUrl) {
                                                playVodTask = new PlayVODTask(true);
                                                playVodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlFixed);
                                            } else {
                                                setState(PlayerState.PREPARING);
                                                resetAndSetUri(itemVideo);
                                            }
                                        }

                                        // The first watching report comes 90 s after the click;
                                        // the runnable then keeps itself going while playing.
                                        list.postDelayed(updateUserWatchingRunnable, MILLIS_FOR_UPDATING_USER_WATCHING);
                                        getActionBar().hide();
                                        showControllerControls();
                                        // Controls are shown first and then reduced for live
                                        // items, so switching from live to on-demand restores the
                                        // seek bar.
                                        if (isLive()) {
                                            hideControllerControls();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

    }

    @Override
    protected void onStop() {
        // Reports not watching, detaches the devices listener and clears isPrepared before the
        // receivers go. NotificationReceiver has its own try, separate from the other two.
        updateUserWatching(false);
        if (devicesRef != null)
            devicesRef.removeEventListener(devicesValueEventListener);
        isPrepared = false;
        unregisterReceivers();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NotificationReceiver);
        } catch (Exception e) {
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The self-rescheduling callbacks stop, and the player lets go of its resources
        parent.removeCallbacks(onEverySecond);
        list.removeCallbacks(livePlaylistCheck);
        textEmail.removeCallbacks(SecurityRunnable);
        if (player != null)
            player.release();
        super.onDestroy();
    }

    /**
     * Always false here, so retries, live playlist refresh and the live controller layout stay off
     * on this screen.
     */
    public boolean isLive() {
        return false;
    }

    /**
     * Reads the tag set on the viewSwitcher in the layout; returns false until viewSwitcher is
     * assigned.
     */
    protected boolean isTVMode() {
        return viewSwitcher != null && viewSwitcher.getTag().toString().equalsIgnoreCase("tv");
    }

    /**
     * Blocked user and blocked country come first and stop playback. Otherwise only paid screens
     * report watching, and a non-paying user there gets the finishing subscribe dialog. Called on
     * READY, ENDED, onStop and every 90 s while playing.
     */
    private void updateUserWatching(boolean watching) {
        if (myApp.isBlockedUser()) {
            Utils.showBlockedDialog(this, false);
            stopVideo();
        } else if (myApp.isBlockedCountry()) {
            Utils.showBlockedDialog(this, true);
            stopVideo();
        } else if (!isFree()) {
            myApp.updateUserWatching(watching);
            if (!isPaidUser()) {
                showSubscribeMessage(true);
                stopVideo();
            }
        }
    }

    /**
     * Leaves the thumbnail shown with the spinner hidden, picks the live or on-demand message, and
     * swallows a failing show, for example after the window is gone.
     */
    private void showNotFoundDialog() {
        setLoading(false);
        imageVideoThumb.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msgLive = getString(R.string.no_live_game);
        String msgVOD = getString(R.string.video_not_available);
        String msg = isLive() ? msgLive : msgVOD;
        builder.setMessage(msg).setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Paid means a known user with level above 0.
     */
    protected boolean isPaidUser() {
        return myApp.user != null && myApp.user.level > 0;
    }

    /**
     * The source type comes from a case-insensitive substring: "…/ch.m3u8" gives HLS allowing
     * non-IDR keyframes, ".mpd" gives DASH, and anything else is progressive. Sources are built on
     * a new single-thread executor, while player, view and listener work runs on the UI thread.
     * playWhenReady follows isLive, so on-demand items wait for the listener's first READY to call
     * play().
     */
    protected void resetAndSetUri(String videoUrl) {
        uri = Uri.parse(videoUrl);

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MediaItem mediaItem = MediaItem.fromUri(videoUrl);
                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                final MediaSource videoSource;

                if (videoUrl.toUpperCase().contains("M3U8")) {
                    DefaultHlsExtractorFactory hlsExtractorFactory
                            = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, false);
                    videoSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(hlsExtractorFactory).createMediaSource(mediaItem);
                } else if (videoUrl.toUpperCase().contains(".MPD")) {
                    videoSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                } else
                    videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playerView != null) {
                            if (player != null) {
                                playerView.setVisibility(View.VISIBLE);
                                playerView.setPlayer(player);
                                // Tapping the video toggles the panel and resets the hide timer.
                                playerView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        lastActionTime = SystemClock.elapsedRealtime();
                                        if (mediaController.getVisibility() == View.VISIBLE)
                                            hideMediaController();
                                        else
                                            showMediaController();
                                    }
                                });

                                // Only the current item's listener hears the player
                                if (playerListener != null)
                                    player.removeListener(playerListener);
                                player.addListener(playerListener = new Player.Listener() {
                                    @Override
                                    public void onPlaybackStateChanged(int playbackState) {
                                        switch (playbackState) {
                                            case Player.STATE_READY:
                                                // Later READY events, such as after buffering, leave
                                                // isPrepared true and skip this block, so full
                                                // screen and the watching report happen once per
                                                // source. With playingElseWhere set the source stays
                                                // prepared but paused.
                                                if (!isPrepared) {
                                                    lastActionTime = SystemClock.elapsedRealtime();
                                                    isPrepared = true;
                                                    replayingAttempts = 0;
                                                    startVideo();
                                                    setLoading(false);
                                                    if (!playingElseWhere) {
                                                        setState(PlayerState.PLAYING);
                                                        buttonPlay.setImageResource(R.drawable.video_button_pause);
                                                        updateUserWatching(true);
                                                        player.play();
                                                        setVideoFullScreen(true);
                                                    }
                                                }
                                                break;
                                            // At the end the normal layout comes back if in full
                                            // screen, and watching is reported as stopped.
                                            case Player.STATE_ENDED:

                                                setLoading(false);
                                                if (list != null && list.getVisibility() == View.GONE) {
                                                    setVideoFullScreen(false);
                                                }
                                                updateUserWatching(false);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onAudioSessionIdChanged(int audioSessionId) {
                                        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
                                    }

                                    @Override
                                    public void onPlayerError(PlaybackException error) {
                                        Utils.LogLocal(TAG, "exo player onerror " + error);
                                        // Errors are retried only for live streams, up to 10
                                        // times, by re-preparing the same source. VOD errors show
                                        // the not-found dialog immediately. replayingAttempts is
                                        // reset on READY and whenever a new row is chosen.
                                        if (replayingAttempts < 10 && isLive()) {
                                            lastEdgecastTime = 0;
                                            player.setMediaSource(videoSource);
                                            player.setPlayWhenReady(isLive());
                                            player.prepare();
                                            replayingAttempts++;
                                        } else
                                            showNotFoundDialog();
                                    }

                                    @Override
                                    public void onVideoSizeChanged(VideoSize videoSize) {
                                        Player.Listener.super.onVideoSizeChanged(videoSize);
                                    }
                                });

                                player.setMediaSource(videoSource);
                                player.setPlayWhenReady(isLive());
                                player.prepare();
                                // PREPARING is set only after prepare, keeping the spinner up
                                // until READY.
                                setState(PlayerState.PREPARING);
                            }

                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // All three receivers are removed in onStop.
        registerReceivers();
    }

    /**
     * PushReceiver is a system-wide registration on its action; the other two use
     * LocalBroadcastManager and only hear broadcasts sent inside this app.
     */
    private void registerReceivers() {
        // regid push
        registerReceiver(PushReceiver, new IntentFilter("com.mytv.PUSH_RECEIVED"));

        IntentFilter filter = new IntentFilter("blocked_changed");
        filter.addAction("level_changed");
        filter.addAction("blocked_countries_changed");
        filter.addAction("akamai_key_changed");
        filter.addAction("security_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(UserChangedReceiver, filter);

        LocalBroadcastManager.getInstance(this).registerReceiver(NotificationReceiver,
                new IntentFilter("notification_received"));
    }

    private void unregisterReceivers() {
        try {
            unregisterReceiver(PushReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UserChangedReceiver);
        } catch (Exception e) {
        }
    }


    /**
     * Tokenizes the stream address before handing it to the superclass, whose result is a file
     * name in the channel directory. A first call then plays that file through the local server;
     * later calls from livePlaylistCheck leave playback alone.
     */
    private class PlayVODTask extends HLSUtils.FixM3u8File {

        public PlayVODTask(boolean firstTimeToCall) {
            super(context, firstTimeToCall);
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work, and cleared in onPostExecute and in
            // both cancel callbacks.
            isUpdatingLive = true;
            isVod = !isLive();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            if (params[0] == null)
                return null;
            // A cached token is reused while younger than the expiration seconds minus 20: with
            // 300 s it is reused for 280000 ms. Otherwise the query after the last '?' is cut off,
            // a new token is fetched, and its time is recorded.
            if (lastEdgecastTime != 0 && SystemClock.elapsedRealtime() - lastEdgecastTime < (myApp.getAkamaiSecondsExpirationL() - 20) * 1000)
                params[0] = urlTokened;
            else {
                int questionMark = params[0].lastIndexOf('?');
                if (questionMark != -1)
                    params[0] = params[0].substring(0, questionMark);

                params[0] = Utils.getAkamaiUrlWithAuthToken(context, params[0]);
                urlTokened = params[0];
                lastEdgecastTime = SystemClock.elapsedRealtime();
                Utils.LogLocal("FixM3u8File", "CHANGING EDGECAST KEY!!!!!!!!!!!");
                Utils.LogLocal("FixM3u8File", urlTokened);
            }

            return super.doInBackground(params);

        }

        @Override
        protected void onPostExecute(final String fileName) {
            super.onPostExecute(fileName);
            if (pd != null && pd.isShowing())
                pd.dismiss();
            // Markers at the end of the tokenized address decide the result: "?" or "?ERROR" only
            // shows a toast, "NOT_ALLOWED" closes the activity, and "BLOCKED_REGION" shows the
            // security message, or the default text if that is blank, and closes it.
            if (urlTokened != null) {
                if (urlTokened.endsWith("?") || urlTokened.endsWith("?ERROR"))
                    Toast.makeText(context, getString(R.string.problem_fetching_url),
                            Toast.LENGTH_SHORT).show();
                else if (urlTokened.endsWith("NOT_ALLOWED")) {
                    Toast.makeText(context, getString(R.string.prohibited),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (urlTokened.contains("BLOCKED_REGION")) {
                    Utils.LogError("FixM3u8File", "BLOCKED_REGION");
                    String msg = getString(R.string.blocked_region);
                    if (security != null) {
                        msg = security.getFormattedRestrictionMessage(myApp.getIP());
                        if (Utils.isBlank(msg))
                            msg = getString(R.string.blocked_region);
                    }
                    Toast.makeText(context, msg,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            // A blank file name shows the not-found dialog, on first calls and on live refresh
            // ticks alike.
            if (Utils.isBlank(fileName))
                showNotFoundDialog();
            else {
                // Only a first call that was not cancelled starts playback, and only if the file
                // exists in the channel directory; the URL joins the local server URL, channel
                // name and file name. Live items also start the 10 s refresh here.
                if (firstTimeToCall && !isCancelled()) {
                    File outFile = new File(MyApp.getInstance().getChannelDirectory() + "/" + fileName);
                    if (!outFile.exists()) {
                        Utils.LogLocal("PlayVODTask", outFile.getAbsolutePath() + " does not exist");
                        showNotFoundDialog();
                    } else {
                        String fullUrl = MyApp.getInstance().getLocalServerUrl() + MyApp.getInstance().getLocalServerChannelName() + "/" + fileName;
                        try {
                            setState(PlayerState.PREPARING);
                            resetAndSetUri(fullUrl);
                            updateUserWatching(true);
                            if (isLive())
                                list.postDelayed(livePlaylistCheck, MILLIS_FOR_UPDATING_LIVE);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            isUpdatingLive = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isUpdatingLive = false;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            isUpdatingLive = false;
        }

    }

    /**
     * Base feed file key; override to show a different feed.
     */
    protected String getFilename() {
        // implement in derived class
        return "VIDEOS_FILE";
    }

    public int getPlaceholderId() {
        return R.drawable.menu_videos;
    }

    protected String getTAG() {
        // implement in derived class
        return "VideosActivity";
    }

    /**
     * True here, so devices watching, subscription checks and watching reports are all skipped on
     * this base screen.
     */
    protected boolean isFree() {
        // implement in derived class
        return true;
    }

    private void prepareForOtherChannel() {
        // Runs on the caller's thread, so the previous channel is cleared before the next starts.
        myApp.prepareForOtherChannel();
    }

    /**
     * Fire-and-forget: the stop runs on a new thread and nothing waits for it.
     */
    protected void stopLocalServer() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                myApp.stopLocalServer();
            }
        });
    }

    private void initMediaPlayer() {
    }
}
