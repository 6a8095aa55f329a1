/*
 * Turns a feed source into JSON text. A stored file is read as UTF-8 and handed to Utils.decryptIt
 * with the passphrase from Utils.getGenPass, while LoadFeed fetches over HTTP through
 * Utils.loadText. Failures on either path end as "" rather than an exception.
 */
package com.wellalor.football.utils;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads feeds: stored encrypted files, and plain JSON answers over HTTP.
 */
public class JSONParser {

    /**
     * The file's text through the feed cipher, or "" when the file is missing.
     */
    public static String LoadEncryptedFeedFromFile(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        try {
            // A read or cipher failure is logged and gives "", so callers cannot tell a broken
            // file from a missing one.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return Utils.decryptIt(context, text, Utils.getGenPass());
        } catch (Exception e) {
            Utils.LogLocalError(e);
            return "";
        }
    }

    /**
     * The body of a GET of url, or "" on failure.
     */
    public static String LoadFeed(Context context, String url) {
        // Passes true, so HttpURLConnection may answer from its cache, unlike the country lookup
        // in Utils.
        return Utils.loadText(url, true);
    }
}
