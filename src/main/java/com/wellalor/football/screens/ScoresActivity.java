/*
 * Shows a list of match scores read from a locally stored feed file. onCreate prepares the
 * progress dialog and the list, then starts LoadDataTask. The task's pre-step shows the dialog.
 * Its background step fetches and parses the file into Score objects and builds the adapter. Its
 * post-step, on the UI thread, dismisses the dialog and attaches the adapter, so the adapter field
 * is the hand-off between the two threads. Separately, a local broadcast receiver registered in
 * onStart and removed in onStop turns "notification_received" broadcasts into in-app dialogs while
 * the screen is visible.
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
import com.wellalor.football.adapters.ScoresAdapter;
import com.wellalor.football.objects.Score;
import com.wellalor.football.utils.Config;
import com.wellalor.football.utils.JSONParser;
import com.wellalor.football.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoresActivity extends Activity {

	public static final String TAG = "ScoresActivity";

	private ProgressDialog pd;

	private ListView list;
	private ScoresAdapter adapter;

	private Context context;

	// Notifications receiver
	private BroadcastReceiver NotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Each extra is read as-is and handed to Utils.showInAppDialog with this activity as
			// the host, so missing extras reach the dialog as null.
			String dialog_type = intent.getStringExtra("dialog_type");
			String title = intent.getStringExtra("title");
			String body = intent.getStringExtra("body");
			String image_url = intent.getStringExtra("image_url");
			String action_url = intent.getStringExtra("action_url");

			Utils.showInAppDialog(ScoresActivity.this, dialog_type, image_url,
					title, body, action_url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scores);
		// Kept in a field so the background task can pass an activity context to the file and
		// parsing helpers.
		context = ScoresActivity.this;

		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		// The dialog is only created here; LoadDataTask.onPreExecute shows it and onPostExecute
		// dismisses it.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));

		list = findViewById(R.id.list);

		// Loading starts before the blocked checks, so the list still loads behind a blocked
		// dialog.
		new LoadDataTask().execute();

		MyApp app = (MyApp) getApplicationContext();
		// A blocked user takes precedence, and the country is checked only when the user is not
		// blocked; the boolean tells showBlockedDialog which case applies, false for the user and
		// true for the country.
		if (app.isBlockedUser())
			Utils.showBlockedDialog(this, false);
		else if (app.isBlockedCountry())
			Utils.showBlockedDialog(this, true);

	}

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Runs before the read below so that whatever Utils.getFileIfNeeded stores under
			// SCORES_FILE is in place when that path is opened.
			Utils.getFileIfNeeded(context,
					Config.getFeedUrlScores(context),
					"SCORES_FILE", "LAST_MODIFIED_SCORES_FILE", false);

			ArrayList<Score> mObjects = new ArrayList<Score>();
			String filePath = getFilesDir().getAbsolutePath() + "/"
					+ "SCORES_FILE";
			String to_parse = JSONParser.LoadEncryptedFeedFromFile(context,
					filePath);
			Utils.Log(TAG, "Loading feed: " + filePath);
			// Every field is optional, and a missing key leaves that Score field at its default.
			// Any exception, such as a non-numeric "second" or a missing "items" array, which
			// makes getJSONArray throw, ends parsing. Items parsed before it stay: a failure at
			// index 3 still shows entries 0 to 2, and a failure before the loop gives an empty
			// list.
			try {
				JSONObject jsonobject = new JSONObject(to_parse);
				JSONArray jArray = jsonobject.getJSONArray("items");
				if (jArray != null) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						if (jObject != null) {
							Score score = new Score();
							if (jObject.has("team1")) {
								score.team1 = jObject.getString("team1");
							}
							if (jObject.has("team2")) {
								score.team2 = jObject.getString("team2");
							}
							if (jObject.has("score1")) {
								score.score1 = jObject.getString("score1");
							}
							if (jObject.has("score2")) {
								score.score2 = jObject.getString("score2");
							}
							if (jObject.has("logo1")) {
								score.logo1 = jObject.getString("logo1");
							}
							if (jObject.has("logo2")) {
								score.logo2 = jObject.getString("logo2");
							}
							if (jObject.has("second")) {
								score.second = jObject.getInt("second");
							}

							mObjects.add(score);
						}
					}
				}

			} catch (Exception e) {
				Utils.LogError(TAG, e, "problem for " + filePath);
			}

			// Built even after an error, so onPostExecute always has an adapter to attach,
			// possibly over an empty list.
			adapter = new ScoresAdapter(context, mObjects);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			// Dismisses only if the dialog is still up, since it may already have been closed.
			if ((pd != null) && pd.isShowing()) {
				pd.dismiss();
			}

			if (list != null) {
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Register notifications receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(
				NotificationReceiver,
				new IntentFilter("notification_received"));
	};

	@Override
	public void onStop() {

		// Any failure while unregistering is ignored so that super.onStop() still runs.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					NotificationReceiver);
		} catch (Exception e) {
		}

		super.onStop();
	}

}
