/*
 * Screen that shows text loaded from the bundled asset about.txt, with an up button that closes
 * it. The file is read on a background AsyncTask, and the result is put into the text view on the
 * main thread. Between onStart and onStop it listens for local "notification_received" broadcasts
 * and shows each one as an in-app dialog.
 */
package com.wellalor.football.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellalor.football.R;
import com.wellalor.football.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends Activity {
    public static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Loading runs off the main thread, so the text view is filled only after the task
        // finishes.
        new LoadDataTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return readTxt(AboutActivity.this, "about.txt");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The view is looked up again here and skipped if absent, so a layout without
            // textAbout does not crash.
            TextView textView = findViewById(R.id.textAbout);
            if (textView != null) textView.setText(result);
        }
    }

    /**
     * Copies the asset one byte at a time into memory and decodes it with the platform default
     * charset. On an IOException it logs the error and returns an empty string, so the screen
     * shows no text instead of failing.
     */
    private static String readTxt(Context ctx, String fileName) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = ctx.getAssets().open(fileName);
            outputStream = new ByteArrayOutputStream();

            int inc = inputStream.read();
            while (inc != -1) {
                outputStream.write(inc);
                inc = inputStream.read();
            }
            // Closed early on success; the finally block closes both streams again and ignores any
            // close errors.
            inputStream.close();
            return outputStream.toString();
        } catch (IOException e) {
            Utils.LogError(TAG, e, "readTxt:" + fileName);
            return "";
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so dialogs appear only while the screen is
        // visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(NotificationReceiver,
                new IntentFilter("notification_received"));
    }

    @Override
    public void onStop() {
        // Any exception from unregistering is swallowed so that super.onStop still runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NotificationReceiver);
        } catch (Exception e) {
        }
        super.onStop();
    }

    private BroadcastReceiver NotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras missing from the intent come through as null and are passed to the dialog as
            // they are.
            String dialogType = intent.getStringExtra("dialog_type");
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String image = intent.getStringExtra("image_url");
            String action = intent.getStringExtra("action_url");
            Utils.showInAppDialog(AboutActivity.this, dialogType, image, title, body, action);
        }
    };
}
