/*
 * Builds the settings screen from the preferences XML and fills several entries with current
 * values. The sign-out entry shows the signed-in email or a login label, and the version, base
 * URL, Play services and last-update entries show values from BuildConfig and Utils. Two entries
 * start a sync through syncData: the misc entry with a config reset and the update entry without.
 * When a sync finishes, the update entry's summary and the live entry's title are refreshed. The
 * signed-in user and auth come from the shared MyApp instance held in app.
 */
package com.wellalor.football.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.wellalor.football.BuildConfig;
import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends PreferenceActivity {

	private MyApp app;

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

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must be set before the sign-out title and click handler below, which both read app.user.
		app = (MyApp) getApplicationContext();

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Every findPreference lookup below relies on this XML defining the keys named by the
		// pref_ string resources.
		addPreferencesFromResource(R.xml.preferences);

		Preference signout = findPreference(getResources().getString(
				R.string.pref_sign_out));
		// The title is decided once, at creation, and is not refreshed if the sign-in state
		// changes while the screen is open.
		if (app.user != null)
			signout.setTitle(getString(R.string.pref_title_signout) + " ("
					+ app.user.email + ")");
		else
			signout.setTitle(getString(R.string.button_login));
		signout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// A click always opens LoginActivity and closes settings. It signs out first, and
				// forgets the saved credentials, only if a user is signed in.
				if (app.user != null) {
					app.auth.signOut();
					// commit writes the blanked EMAIL and PASSWORD synchronously, so they are
					// stored before LoginActivity starts.
					app.getPrefs().edit().putString("EMAIL", "").putString("PASSWORD", "").commit();
				}

				Intent i = new Intent(SettingsActivity.this,
						LoginActivity.class);
				startActivity(i);
				finish();
				return true;
			}
		});

		Preference misc = findPreference(getResources().getString(
				R.string.pref_misc));
		misc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// true asks Utils.syncData to reset the config; the update entry passes false.
				syncData(true);
				return true;
			}
		});

		Preference version = findPreference(getResources().getString(
				R.string.pref_my_version));
		version.setTitle(getString(R.string.pref_title_version) + " "
				+ Utils.getAppVersionName(this, BuildConfig.APPLICATION_ID));

		Preference base_url = findPreference(getResources().getString(
				R.string.pref_base_url));
		base_url.setTitle(getString(R.string.pref_title_base_url) + " " + BuildConfig.VER_NUM);

		Preference gms_version = findPreference(getResources().getString(
				R.string.pref_gms_version));
		gms_version.setTitle(getString(R.string.pref_title_gms_version) + " "
				+ Utils.getAppVersionName(this, "com.google.android.gms"));

		Preference update = findPreference(getResources().getString(
				R.string.pref_update));

		PreferenceManager.getDefaultSharedPreferences(this);
		// Shows the last-modified text as of creation; syncData rewrites it after each sync.
		update.setSummary(Utils.getLastModifiedStrings(this));
		update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				syncData(false);
				return true;
			}
		});
		
		Preference live = findPreference(getResources().getString(R.string.pref_update_live));
		live.setTitle(getString(R.string.pref_title_update_live) + " " + Utils.getLastModifiedStringLive(this));

		// A transparent cache hint lets the color_bg background show through while the list
		// scrolls.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundColor(
				getResources().getColor(R.color.color_bg));

	}

	/**
	 * The sync runs off the UI thread on a new single-thread executor per call, shut down once it
	 * has the sync. The dialog stays up until it finishes.
	 */
	private void syncData(final boolean reset_config) {

		final ProgressDialog pd = new ProgressDialog(SettingsActivity.this);
		pd.setMessage(getString(R.string.updating));
		pd.show();

		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {

			@Override
			public void run() {

				// Runs on the executor thread; this screen always passes false as the last
				// argument.
				Utils.syncData(SettingsActivity.this, reset_config, false);
				// The dialog and preferences are touched only from the main thread, so the
				// follow-up is posted back to it.
				runOnUiThread(new Runnable() {

					@SuppressWarnings("deprecation")
					@Override
					public void run() {

						// The dialog may no longer be showing, so it is dismissed only when it is.
						if (pd.isShowing())
							pd.dismiss();
						// Both labels are recomputed so that they reflect any timestamps the sync
						// changed.
						findPreference(
								getResources().getString(R.string.pref_update))
								.setSummary(
										Utils.getLastModifiedStrings(SettingsActivity.this));
						
						findPreference(getResources().getString(R.string.pref_update_live)).setTitle(getString(R.string.pref_title_update_live) + " " + Utils.getLastModifiedStringLive(SettingsActivity.this));
					}
				});
			}
		});
		// shutdown lets the already submitted task run to completion but accepts no new ones, so
		// the thread ends after this single sync.
		executor.shutdown();
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
	}
}
