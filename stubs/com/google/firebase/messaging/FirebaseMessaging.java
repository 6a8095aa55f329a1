// Stand-in for Firebase Cloud Messaging (a push server that can't be had here): topic
// subscriptions are kept in memory. For tests: getSubscribedTopics() lists them and reset()
// forgets them.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        // The task is already complete on return, with no server call and no check of the topic
        // name, unlike the real call.
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    // For tests: the topics subscribed to, in order.
    public static List<String> getSubscribedTopics() {
        synchronized (topics) {
            return new ArrayList<>(topics);
        }
    }

    // For tests: no topics.
    public static void reset() {
        synchronized (topics) {
            topics.clear();
        }
    }
}
