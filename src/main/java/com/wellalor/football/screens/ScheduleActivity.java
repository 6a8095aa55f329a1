/*
 * Shows the match schedule from a feed file as one flat list. LoadDataTask refreshes and reads the
 * file in the background and parses a top-level JSON array of days, each with optional
 * "matches_event" entries. It flattens them into day headers, each followed by its matches, for
 * ScheduleAdapter. onPostExecute dismisses the loading dialog and attaches the adapter. A local
 * receiver turns "notification_received" broadcasts into in-app dialogs while the screen is
 * visible.
 */
package com.wellalor.football.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.adapters.ScheduleAdapter;
import com.wellalor.football.objects.ScheduleDay;
import com.wellalor.football.objects.ScheduleItem;
import com.wellalor.football.utils.Config;
import com.wellalor.football.utils.JSONParser;
import com.wellalor.football.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleActivity extends Activity {

	public static final String TAG = "ScheduleActivity";

	private Context context;

	private ListView list;
	private ProgressDialog pd;
	/**
	 * Set by doInBackground and read by onPostExecute.
	 */
	private ScheduleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);

		context = this;

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Created before the task starts because onPreExecute shows it at once.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));

		list = findViewById(R.id.list);

		new LoadDataTask().execute();

		MyApp app = (MyApp) getApplicationContext();
		// The blocked-user check takes precedence; at most one blocked dialog is shown, and
		// loading carries on.
		if (app.isBlockedUser()) {
			Utils.showBlockedDialog(this, false);
		} else if (app.isBlockedCountry()) {
			Utils.showBlockedDialog(this, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while visible; errors on unregister are ignored so super.onStop still
		// runs.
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

			Utils.showInAppDialog(ScheduleActivity.this, DialogType, ImageUrl, Title, Body, ActionUrl);
		}
	};

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			if (ScheduleActivity.this.list != null) {
				// The adapter is always set by doInBackground, even when it holds an empty list.
				ScheduleActivity.this.list.setAdapter(adapter);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Refreshes the local copy first; the file is read below either way.
			Utils.getFileIfNeeded(context, Config.getFeedUrlSchedule(context), "SCHEDULE_FILE", "LAST_MODIFIED_SCHEDULE_FILE", false);

			ArrayList<ScheduleDay> days = new ArrayList<ScheduleDay>();

			String tmp_path = getFilesDir().getAbsolutePath() + "/SCHEDULE_FILE";
			String jsonString = JSONParser.LoadEncryptedFeedFromFile(context, tmp_path);
			Utils.Log(TAG, "Loading feed: " + tmp_path);
			try {
				// The feed's top level is an array of days, unlike the news feed's object with an
				// "items" key.
				JSONArray posts = new JSONArray(jsonString);
				for (int i = 0; i < posts.length(); i++) {
					JSONObject post = posts.getJSONObject(i);
					if (post != null) {
						ScheduleDay day = new ScheduleDay();
						// A missing key leaves that ScheduleDay field at its default.
						if (post.has("day")) {
							day.day = post.getString("day");
						}
						if (post.has("stadium")) {
							day.stadium = post.getString("stadium");
						}

						if (post.has("matches_event")) {
							JSONArray m = post.getJSONArray("matches_event");
							if (m != null) {
								// An error inside one day's matches is thrown before days.add, so
								// that day is dropped while every earlier day is kept.
								for (int j = 0; j < m.length(); j++) {
									ScheduleItem r = new ScheduleItem();
									JSONObject o = m.getJSONObject(j);
									if (o.has("title")) {
										r.title = o.getString("title");
									}
									if (o.has("time")) {
										r.time = o.getString("time");
									}
									if (o.has("group")) {
										r.group = o.getString("group");
									}
									if (o.has("event")) {
										// Read as a boolean; a value that is not a boolean throws
										// and ends the parsing.
										r.event = o.getBoolean("event");
									}
									day.matches.add(r);
								}
							}
						}

						days.add(day);
					}
				}
			} catch (Exception e) {
				Utils.LogError(TAG, e, "problem for " + tmp_path);
			}

			// Each day is followed by its own matches: two days with 3 and 1 matches give [day0,
			// m, m, m, day1, m], six rows in all.
			ArrayList<Object> array = new ArrayList<>();
			for (int i = 0; i < days.size(); i++) {
				array.add(days.get(i));

				for (int j = 0; j < days.get(i).matches.size(); j++) {
					array.add(days.get(i).matches.get(j));
				}
			}

			// Built on the background thread; it is handed to the list only in onPostExecute.
			adapter = new ScheduleAdapter(ScheduleActivity.this, array);

			return null;
		}
	}
}
