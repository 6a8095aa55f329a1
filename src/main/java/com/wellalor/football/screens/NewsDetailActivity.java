/*
 * Shows one news entry passed in the "NEWS_ITEM" extra: its text becomes the action bar title and
 * its url is loaded into a WebView. While visible, it also turns "notification_received"
 * broadcasts into in-app dialogs.
 */
package com.wellalor.football.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.R;
import com.wellalor.football.objects.NewsItem;
import com.wellalor.football.utils.Utils;

public class NewsDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// NewsActivity fills this extra on item click; if the parcelable is null, the WebView
		// stays empty and the title is left unchanged.
		NewsItem item = getIntent().getExtras().getParcelable("NEWS_ITEM");
		if (item != null) {
			getActionBar().setTitle(item.text);

			WebView wv = findViewById(R.id.webView);
			// The page is loaded into the WebView itself and does not open another app.
			wv.loadUrl(item.url);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up only finishes this activity, so the user returns to whatever screen is underneath
			// it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while the screen is visible; the matching unregister in onStop ignores
		// errors so super.onStop still runs.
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

			Utils.showInAppDialog(NewsDetailActivity.this, DialogType, ImageUrl, Title, Body, ActionUrl);
		}
	};

}
