/*
 * Runs the main menu, choosing between a full layout and a subscribe layout from MyApp.user and
 * its level. MyApp callbacks for user and auth changes, together with local broadcasts for level
 * changes and in-app notifications, rebuild the layout or show dialogs while the screen is alive.
 * The receivers are registered in onStart and unregistered in onStop, and the MyApp callbacks are
 * cleared in onDestroy. Menu buttons play a shared click animation and open their section screens;
 * sign-out blanks the stored credentials and returns to the login screen.
 */
package com.wellalor.football.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.objects.User;
import com.wellalor.football.utils.Utils;
import com.google.firebase.auth.FirebaseUser;

public class MainActivity extends Activity {
    /**
     * Loaded once and shared by every menu button's click.
     */
    private Animation animation;
    private MyApp myApp;
    /**
     * Points into whichever layout is current, so it is looked up again after a layout swap.
     */
    private View buttonSignout;

    /**
     * Handles "notification_received" local broadcasts; the extras, any of which may be null, are
     * passed as they are to the in-app dialog.
     */
    private BroadcastReceiver NotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("dialog_type");
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String imageUrl = intent.getStringExtra("image_url");
            final String actionUrl = intent.getStringExtra("action_url");
            Utils.showInAppDialog(MainActivity.this,
                    type, imageUrl, title, body, actionUrl);
        }
    };

    private final BroadcastReceiver UserChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("level_changed")) {
                updateUI();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myApp = (MyApp) getApplicationContext();
        animation = AnimationUtils.loadAnimation(this, R.anim.image_click);

        // Check if subscribed
        if (myApp.user == null) {
            setContentView(R.layout.activity_main_subscribe);
        } else {
            // A user at level 0 counts as not subscribed; for example, level 1 gets the full menu.
            if (myApp.user.level == 0)
                setContentView(R.layout.activity_main_subscribe);
            else
                setContentView(R.layout.activity_main);
        }
        // The shown layout's own button: sign out only for a signed-in user
        buttonSignout = findViewById(R.id.buttonSignout);
        // Both layouts must contain this button, because it is dereferenced here without a null
        // check.
        buttonSignout.setVisibility(myApp.user == null ? View.GONE : View.VISIBLE);
        setNotificationsClick();
        // Hands MyApp this screen's callbacks; onDestroy sets both back to null.
        myApp.setUserChangedListener(new MyApp.OnUserChangedListener() {
            @Override
            public void onEvent(User user) {
                updateUI();
            }
        });
        myApp.setAuthStateChangedListener(new MyApp.OnAuthStateChangedListener() {
            @Override
            public void onEvent(FirebaseUser user) {
                if (user != null)
                    updateUI();
                else {
                    // On sign-out the subscribe layout is shown with its sign-out button hidden.
                    // Because the new layout brings fresh views, the notification click is
                    // attached again.
                    setContentView(R.layout.activity_main_subscribe);
                    buttonSignout = findViewById(R.id.buttonSignout);
                    if (buttonSignout != null)
                        buttonSignout.setVisibility(View.GONE);
                    setNotificationsClick();
                }
            }
        });
    }

    /**
     * Here only a known user at level 0 gets the subscribe layout, while a null user gets the full
     * menu. Every setContentView discards the old views, so the notification click has to be
     * rebound.
     */
    private void updateUI() {
        if (myApp.user != null && myApp.user.level == 0) {
            setContentView(R.layout.activity_main_subscribe);
        } else {
            setContentView(R.layout.activity_main);
        }
        setNotificationsClick();
    }

    /**
     * Not every layout has the notifications image, so a missing view is skipped.
     */
    private void setNotificationsClick() {
        View imageNotifications = findViewById(R.id.imageNotifications);
        if (imageNotifications != null) {
            imageNotifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, NotificationsActivity.class));
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Local broadcasts stay inside the app; these registrations are paired with the
        // unregistrations in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(UserChangedReceiver, new IntentFilter("level_changed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(NotificationReceiver, new IntentFilter("notification_received"));
        // Repeats the alert on every start for as long as notifications stay disabled.
        if (!Utils.areNotificationsEnabled(this))
            Utils.showAlertNotificationsDisabled(this);
    }

    @Override
    public void onStop() {
        // Exceptions from unregistering are swallowed so that super.onStop always runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NotificationReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UserChangedReceiver);
        } catch (Exception ex) {
        }
        super.onStop();
    }

    public void onNewsClick(View view) {
        view.startAnimation(animation);
        startActivity(new Intent(this, NewsActivity.class));
    }

    public void onScheduleClick(View view) {
        view.startAnimation(animation);
        startActivity(new Intent(this, ScheduleActivity.class));
    }

    public void onScoresClick(View view) {
        view.startAnimation(animation);
        startActivity(new Intent(this, ScoresActivity.class));
    }

    public void onLiveClick(View view) {
        view.startAnimation(animation);
        startActivity(new Intent(this, LiveActivity.class));
    }

    public void onVideosClick(View view) {
        view.startAnimation(animation);
        startActivity(new Intent(this, VideosActivity.class));
    }

    public void onRecordingsClick(View view) {
        view.startAnimation(animation);
        startActivity(new Intent(this, RecordingsActivity.class));
    }

    public void onSettingsClick(View view) {
        view.startAnimation(animation);
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onAboutClick(View view) {
        view.startAnimation(animation);
        startActivity(new Intent(this, AboutActivity.class));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Signs out only when auth was initialised, then opens the login screen. The stored
     * credentials are blanked so that onFBReady shows the form instead of signing in silently.
     * This screen itself stays open.
     */
    public void onSignoutButtonClick(View view) {
        if (myApp.auth != null)
            myApp.auth.signOut();
        startActivity(new Intent(this, LoginActivity.class));
        SharedPreferences.Editor editor = myApp.getPrefs().edit();
        editor.putString("EMAIL", "");
        editor.putString("PASSWORD", "");
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        // The app keeps no listener that points at this closed screen
        myApp.setUserChangedListener(null);
        myApp.setAuthStateChangedListener(null);
        super.onDestroy();
    }

    /**
     * Shows a dialog that cannot be cancelled and can only be closed with its OK button.
     */
    public void onSubscribeButtonClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.please_subscribe_tv))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
