/*
 * Starts the stub backend, builds the sign-in activity under Robolectric with native graphics, and
 * waits for its login button. It then lays the window out at a fixed 1080 by 1920 pixels. The
 * laid-out tree is walked to print every visible, non-empty text. The same tree is drawn into a
 * bitmap and written as a PNG.
 */
package com.wellalor.football;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellalor.football.screens.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: MyApp and its launcher under Robolectric; prints the sign-in screen's
 * texts and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Start does not extend TestSupport, so no class-level hook starts the server for it; it
        // is started here before the activity is built.
        TestSupport.startBackend();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestSupport.waitFor("the sign-in screen", () -> activity.findViewById(R.id.buttonLogin) != null);
        // Exact specs give the decor view the bitmap's own size, so drawing fills the whole 1080
        // by 1920 bitmap whatever display Robolectric emulates.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(View view) {
        // The return comes before the walk into children, so a hidden view's whole subtree is
        // skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their texts print as well, tagged with
        // their simple class name; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
