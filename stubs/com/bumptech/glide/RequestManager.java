// Stand-in for Glide (an image loader whose AAR needs androidx.fragment's chain of AARs): starts a
// request for an image url.
package com.bumptech.glide;

public class RequestManager {

    RequestManager() {
    }

    /**
     * Requests are never paused or cleared with a lifecycle here, unlike Glide's RequestManager.
     */
    public RequestBuilder load(String url) {
        return new RequestBuilder(url);
    }
}
