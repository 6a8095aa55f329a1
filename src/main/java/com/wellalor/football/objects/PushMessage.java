package com.wellalor.football.objects;

import android.text.TextUtils;

import java.util.Date;

public class PushMessage {
    public String title;
    public String body;
    public String image;
    public Date date;

    // Expected format: date>>>title>>>body>>>image
    public static PushMessage parsePushMessage(String body_message) {
        PushMessage message = new PushMessage();
        if (!TextUtils.isEmpty(body_message)) {
            // The limit keeps a trailing empty image part, so a message without an image parses too.
            String[] parts = body_message.split(">>>", -1);
            if (parts.length == 4) {
                // Part 0 must be a long of epoch milliseconds, or NumberFormatException reaches
                // the caller.
                message.date = new Date(Long.parseLong(parts[0]));
                message.title = parts[1];
                message.body = parts[2];
                message.image = parts[3];
            }
        }
        return message;
    }
}
