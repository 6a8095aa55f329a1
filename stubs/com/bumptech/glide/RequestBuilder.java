// Stand-in for Glide (an image loader whose AAR needs androidx.fragment's chain of AARs): loads
// the url's image into an ImageView, fetched and decoded off the main thread and set on the main
// looper. Only http and https urls are fetched; a failure leaves the view as it is.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestBuilder {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "glide-stand-in");
            t.setDaemon(true);
            return t;
        }
    });
    // The latest request of each view, so that an older one finishing late does not win.
    private static final Map<ImageView, Object> latest = new WeakHashMap<>();

    private final String url;

    RequestBuilder(String url) {
        this.url = url;
    }

    /**
     * Unlike Glide, this does not check for the main thread, keeps no memory or disk cache, and
     * does not scale the image down to the view's size, so every bitmap is decoded at full size.
     */
    public void into(final ImageView view) {
        final Object request = new Object();
        synchronized (latest) {
            latest.put(view, request);
        }
        // Here a null or non-http url leaves the view as it is, while Glide also loads file,
        // content and resource urls.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (latest) {
                            if (latest.get(view) != request) {
                                return;
                            }
                            latest.remove(view);
                        }
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
