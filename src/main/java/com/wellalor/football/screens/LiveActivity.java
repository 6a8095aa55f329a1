/*
 * Video list screen for live content, configured through overrides: a LIVE_FILE name, not free,
 * live, a menu placeholder drawable and its own log tag. While started, it listens for local
 * "notification_received" broadcasts. Each one is shown as an in-app dialog only when isPlaying()
 * is false.
 */
package com.wellalor.football.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.R;
import com.wellalor.football.utils.Utils;

public class LiveActivity extends VideosActivity {
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(NotificationReceiver,
                new IntentFilter("notification_received"));
    }

    @Override
    public void onStop() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NotificationReceiver);
        } catch (Exception e) {
        }
        super.onStop();
    }

    private BroadcastReceiver NotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A notification that arrives during playback is dropped, not queued for later.
            if (!isPlaying()) {
                String dialogType = intent.getStringExtra("dialog_type");
                String title = intent.getStringExtra("title");
                String body = intent.getStringExtra("body");
                String image = intent.getStringExtra("image_url");
                String action = intent.getStringExtra("action_url");
                Utils.showInAppDialog(LiveActivity.this, dialogType, image, title, body, action);
            }
        }
    };

    @Override
    protected String getFilename() {
        // Fixed name that the parent screen uses through getFilename for this screen's data.
        return "LIVE_FILE";
    }

    @Override
    protected boolean isFree() {
        return false;
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public int getPlaceholderId() {
        return R.drawable.menu_live;
    }

    @Override
    protected String getTAG() {
        return LiveActivity.class.getSimpleName();
    }
}
