/*
 * Delivers pushes through MyFirebaseMessagingService, as the messaging system would, and checks
 * both places they show up. An open screen shows a dialog with the title, the optional image and
 * the body, and its positive button opens the action link. Every push is also stored, and the
 * Notifications screen lists the stored messages newest first, with a button that deletes all of
 * them.
 */
package com.wellalor.football;

import static com.wellalor.football.TestSupport.BACKEND;
import static com.wellalor.football.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellalor.football.screens.AboutActivity;
import com.wellalor.football.screens.NotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Pushes reach the open screen as a dialog and are kept for the Notifications screen. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends TestSupport {

    @Test
    public void pushShowsTheInAppDialogOnTheOpenScreen() {
        // Any open screen shows the dialog. The About screen is used here as the one in the
        // foreground.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        push("Goal!", "Red FC lead 1-0", BACKEND + "img/news1.png", BACKEND + "news/1.html");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Goal!", shadowOf(dialog).getTitle().toString());
        // The dialog's custom view holds the image at index 0 and the body text at index 1.
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        // Waits for the image from image_url to load and compares it with the given value.
        TestSupport.waitForImage((ImageView) content.getChildAt(0), 0xffc82828);
        assertEquals("Red FC lead 1-0", ((TextView) content.getChildAt(1)).getText().toString());
        // The positive button starts an ACTION_VIEW intent for the push's action_url.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(BACKEND + "news/1.html", link.getDataString());
    }

    /** Also the rule: messages are stored newest first, and one without image lists its texts. */
    @Test
    public void notificationsListStoredMessagesNewestFirstAndDeleteRemovesAll() {
        // This push arrives before the screen opens, so it is already stored. The second one
        // arrives while the list is shown.
        push("Kick-off", "Red FC - Blue United", BACKEND + "img/news2.png", null);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView recycler = screen.findViewById(R.id.recyclerMessages);
        // The time is taken before the second push, and the date check below accepts this time or
        // the current time, so that a minute that ends between the two does not fail it.
        long sent = System.currentTimeMillis();
        push("Full time", "Red FC 2-1 Blue United", null, null);
        waitFor("both messages", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 2);

        View newest = row(recycler, 0);
        assertEquals("Full time", text(newest, R.id.textTitle));
        assertEquals("Red FC 2-1 Blue United", text(newest, R.id.textBody));
        // A message without an image hides the image view as INVISIBLE, so the row keeps its
        // layout.
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.image).getVisibility());
        SimpleDateFormat format = new SimpleDateFormat("EEEE, dd/MM HH:mm", Locale.getDefault());
        String date = text(newest, R.id.textDate);
        assertTrue(date, date.equals(format.format(new Date(sent))) || date.equals(format.format(new Date())));
        View older = row(recycler, 1);
        assertEquals("Kick-off", text(older, R.id.textTitle));
        assertEquals("Red FC - Blue United", text(older, R.id.textBody));
        TestSupport.waitForImage(older.findViewById(R.id.image), 0xff288c28);

        View delete = screen.findViewById(R.id.buttonDeleteMessages);
        assertTrue(delete.isEnabled());
        delete.performClick();
        // Delete empties the stored list and then disables itself, since nothing is left to
        // delete.
        waitFor("the emptied list", () -> recycler.getAdapter().getItemCount() == 0);
        assertFalse(delete.isEnabled());
    }

    /** A push as the messaging service receives it: notification title and body, data extras. */
    private static void push(String title, String body, String image, String action) {
        // Builds the intent in the shape the FCM service reads: notification fields under
        // gcm.notification.* and the optional image and link as data extras.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
        if (image != null) intent.putExtra("image_url", image);
        if (action != null) intent.putExtra("action_url", action);
        // Calls handleIntent on the service directly and then idles the main looper, so that the
        // dialog and the stored list are updated before the caller checks them.
        Robolectric.setupService(MyFirebaseMessagingService.class).handleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View row(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Creates and binds a holder by hand instead of reading the RecyclerView's children, which
        // might not be laid out. View type 0 is the only type used.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
