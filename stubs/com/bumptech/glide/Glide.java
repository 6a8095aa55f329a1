// Stand-in for Glide (an image loader whose AAR needs androidx.fragment's chain of AARs):
// Glide.with(view).load(url).into(imageView) fetches the image over HTTP(S) off the main thread,
// decodes it with BitmapFactory and sets it on the view on the main looper. A failure leaves the
// view as it is; a later load into the same view wins over an earlier one.
package com.bumptech.glide;

import android.view.View;

public class Glide {

    private Glide() {
    }

    /**
     * The view is ignored here, while Glide ties each request to the lifecycle of the activity or
     * fragment that holds the view.
     */
    public static RequestManager with(View view) {
        return new RequestManager();
    }
}
