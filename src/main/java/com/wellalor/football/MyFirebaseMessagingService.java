/*
 * Receives Firebase Cloud Messaging deliveries and, when an incoming intent carries both a
 * notification title and body, forwards them with the optional dialog type, image URL and action
 * URL as an in-app broadcast and also stores them through Utils. handleIntent does this after the
 * base service has handled the intent, while onMessageReceived logs the sender and reads the
 * notification and image fields.
 */
package com.wellalor.football;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFMService";

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		Bundle intentExtras = intent.getExtras();

		// Both keys must be present; an intent with no extras, or missing either key, is neither
		// broadcast nor stored. The other three keys may be absent, in which case getString yields
		// null and null is forwarded.
		if (intentExtras != null
				&& intentExtras.containsKey("gcm.notification.title")
				&& intentExtras.containsKey("gcm.notification.body")) {

			String title = intentExtras.getString("gcm.notification.title");
			String body = intentExtras.getString("gcm.notification.body");
			String type = intentExtras.getString("dialog_type");
			String img = intentExtras.getString("image_url");
			String url = intentExtras.getString("action_url");

			Intent intentBro = new Intent();
			intentBro.putExtra("title", title);
			intentBro.putExtra("body", body);
			intentBro.putExtra("dialog_type", type);
			intentBro.putExtra("image_url", img);
			intentBro.putExtra("action_url", url);
			// Receivers registered with LocalBroadcastManager for this action get the message; the
			// broadcast stays inside this app's process.
			intentBro.setAction("notification_received");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentBro);

			// Only title, body and image go to the file; dialog type and action URL are broadcast
			// but not stored.
			Utils.writeToFile(getApplicationContext(), title, body, img);
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Utils.LogLocal(TAG, "From: " + remoteMessage.getFrom());
		// data-only messages carry no notification payload
		if (remoteMessage.getNotification() != null) {
			String note_title = remoteMessage.getNotification().getTitle();
			String note_body = remoteMessage.getNotification().getBody();
		}
		String img = remoteMessage.getData().get("image_url");
	}
}
