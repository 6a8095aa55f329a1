/*
 * A VideosActivity set to the "RECORDINGS_FILE" file, with its own log tag, a false isFree and its
 * own placeholder drawable. It adds a receiver that turns "notification_received" broadcasts into
 * in-app dialogs while the screen is visible, except during playback.
 */
package com.wellalor.football.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.R;
import com.wellalor.football.utils.Utils;

public class RecordingsActivity extends VideosActivity {

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only from onStart to onStop; the unregister ignores errors so super.onStop
		// still runs.
		LocalBroadcastManager.getInstance(this).registerReceiver(NotificationReceiver, new IntentFilter("notification_received"));
	}

	@Override
	public void onStop() {
		try {
			// Unregister since the activity is not visible
			LocalBroadcastManager.getInstance(this).unregisterReceiver(NotificationReceiver);
		} catch (Exception ignored) {
		}
		super.onStop();
	}

	private BroadcastReceiver NotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While isPlaying() is true, the broadcast is dropped, not saved for later, so no
			// dialog is shown for it.
			if (isPlaying()) {
				return;
			}
			// extract the extra-data in the Notification
			String DialogType = intent.getStringExtra("dialog_type");
			String Title = intent.getStringExtra("title");
			String Body = intent.getStringExtra("body");
			String ImageUrl = intent.getStringExtra("image_url");
			String ActionUrl = intent.getStringExtra("action_url");

			Utils.showInAppDialog(RecordingsActivity.this, DialogType, ImageUrl, Title, Body, ActionUrl);
		}
	};

	@Override
	protected String getFilename() {
		return "RECORDINGS_FILE";
	}

	@Override
	protected String getTAG() {
		return "RecordingsActivity";
	}

	@Override
	protected boolean isFree() {
		return false;
	}

	@Override
	public int getPlaceholderId() { return R.drawable.menu_recordings; }
}
