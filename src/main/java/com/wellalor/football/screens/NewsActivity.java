/*
 * Shows a list of news entries read from a feed file, and opens the tapped entry in
 * NewsDetailActivity. LoadDataTask makes sure the file is current, parses its "items" array into
 * NewsItem objects and builds the adapter off the UI thread. onPostExecute then attaches that
 * adapter and the click handler to the list on the UI thread. While the screen is visible, a local
 * receiver turns "notification_received" broadcasts into an in-app dialog.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.adapters.NewsAdapter;
import com.wellalor.football.objects.NewsItem;
import com.wellalor.football.utils.Config;
import com.wellalor.football.utils.JSONParser;
import com.wellalor.football.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends Activity {

	public static final String TAG = "NewsActivity";

	private Context context;

	private ListView list;
	/**
	 * Shown by onPreExecute and dismissed by onPostExecute, so it covers the whole load.
	 */
	private ProgressDialog pd;
	/**
	 * Written by doInBackground and read by onPostExecute and by item clicks; it stays null until
	 * the task has run.
	 */
	private NewsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		context = this;

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Created before the task starts because onPreExecute shows it straight away.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));

		list = findViewById(R.id.list);

		new LoadDataTask().execute();

		MyApp app = (MyApp) getApplicationContext();
		// The blocked-user check wins over the blocked-country check, so at most one blocked
		// dialog is shown; the load still runs either way.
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
		// Registered only from onStart to onStop, so in-app dialogs appear only while this screen
		// is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(NotificationReceiver, new IntentFilter("notification_received"));
	}

	@Override
	public void onStop() {
		// Any exception from unregistering is ignored so that super.onStop is always reached.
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

			// Every extra is passed as read; a missing one arrives as null.
			Utils.showInAppDialog(NewsActivity.this, DialogType, ImageUrl, Title, Body, ActionUrl);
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

			if (NewsActivity.this.list != null) {
				// The adapter is never null here, since doInBackground assigns it even when
				// parsing fails, possibly over an empty list.
				NewsActivity.this.list.setAdapter(adapter);
				NewsActivity.this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						final NewsItem item = NewsActivity.this.adapter.getItem(position);
						if (item != null) {
							Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
							// This key must match the one NewsDetailActivity reads the parcelable
							// from.
							intent.putExtra("NEWS_ITEM", item);
							startActivity(intent);
						}
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The file is refreshed first; it is then read from the files dir whether or not a
			// download happened.
			Utils.getFileIfNeeded(context, Config.getFeedUrlNews(context), "NEWS_FILE", "LAST_MODIFIED_NEWS_FILE", false);

			ArrayList<NewsItem> items = new ArrayList<NewsItem>();

			String tmp_path = getFilesDir().getAbsolutePath() + "/NEWS_FILE";
			String jsonString = JSONParser.LoadEncryptedFeedFromFile(context, tmp_path);
			Utils.Log(TAG, "Loading feed: " + tmp_path);
			// Any parse error ends the loop but keeps the items already added, so a bad entry at
			// index 3 still leaves entries 0 to 2 on screen.
			try {
				JSONObject json = new JSONObject(jsonString);

				JSONArray posts = json.getJSONArray("items");
				if (posts != null) {
					for (int i = 0; i < posts.length(); i++) {
						JSONObject post = posts.getJSONObject(i);
						if (post != null) {
							NewsItem item = new NewsItem();
							// A missing key leaves that NewsItem field at its default.
							if (post.has("img")) {
								item.img = post.getString("img");
							}
							if (post.has("text")) {
								item.text = post.getString("text");
							}
							if (post.has("url")) {
								item.url = post.getString("url");
							}
							items.add(item);
						}
					}
				}
			} catch (Exception e) {
				Utils.LogError(TAG, e, "problem for " + tmp_path);
			}

			// Built on the background thread and handed to the list only in onPostExecute.
			adapter = new NewsAdapter(NewsActivity.this, items);
			return null;
		}
	}
}
