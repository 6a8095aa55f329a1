/*
 * Lists stored push messages and lets the user delete them all at once. All file and load work
 * goes through one executor, and each load hands a ready adapter to the UI thread, which enables
 * the delete button only when the list has entries. A delete removes "messages.txt" and then
 * starts a fresh load. An incoming "notification_received" broadcast shows its dialog and also
 * reloads, so new messages appear while the screen is open.
 */
package com.wellalor.football.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellalor.football.R;
import com.wellalor.football.adapters.PushMessageAdapter;
import com.wellalor.football.objects.PushMessage;
import com.wellalor.football.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationsActivity extends Activity {

	/**
	 * Shared by the delete task and every load, which is what keeps them in submission order.
	 */
	private ExecutorService executorService;
	private RecyclerView recyclerMessages;

	private View buttonDeleteMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);

		// A single thread runs delete and reload tasks in submission order, so a reload queued
		// after a delete always sees the file already removed. The thread ends after a second
		// without work, so none is left behind when the screen closes.
		executorService = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		recyclerMessages = findViewById(R.id.recyclerMessages);

		buttonDeleteMessages = findViewById(R.id.buttonDeleteMessages);
		buttonDeleteMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The file is removed on the executor, off the UI thread; the reload is posted to
				// the UI thread and from there queued again on the same executor.
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						File filesDir = getFilesDir();
						File file = new File(filesDir, "messages.txt");
						if (file.exists()) {
							file.delete();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadData();
							}
						});
					}
				});
			}
		});
		// Disabled until the first load reports at least one message.
		buttonDeleteMessages.setEnabled(false);

		loadData();
	}

	private void loadData() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// The field initializers of this anonymous Runnable run when it is constructed,
				// and that happens on the executor thread, so reading the messages and building
				// the adapter stay in the background; only run() executes on the UI thread.
				runOnUiThread(new Runnable() {

					List<PushMessage> messages = Utils.getMessages(NotificationsActivity.this);
					PushMessageAdapter adapter = new PushMessageAdapter(messages);

					@Override
					public void run() {
						recyclerMessages.setAdapter(adapter);

						// With zero messages the button is disabled, so it cannot be pressed on an
						// empty list.
						buttonDeleteMessages.setEnabled(adapter.getItemCount() > 0);
					}
				});
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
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
			// extract the extra-data in the Notification
			String DialogType = intent.getStringExtra("dialog_type");
			String Title = intent.getStringExtra("title");
			String Body = intent.getStringExtra("body");
			String ImageUrl = intent.getStringExtra("image_url");
			String ActionUrl = intent.getStringExtra("action_url");

			Utils.showInAppDialog(NotificationsActivity.this, DialogType, ImageUrl, Title, Body, ActionUrl);
			// Reloads after showing the dialog so the newly arrived message joins the list.
			loadData();
		}
	};

}
