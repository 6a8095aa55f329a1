// Stand-in for Firebase Realtime Database (a server that can't be had here): a path of the
// in-memory tree, optionally narrowed by orderByChild(key).equalTo(value) to the children whose
// child `key` equals value (compared as strings). Listener callbacks run on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {

    final List<String> path;
    final String orderKey;
    final String equalValue;

    Query(List<String> path, String orderKey, String equalValue) {
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, equalValue);
    }

    public Query equalTo(String value) {
        return new Query(path, orderKey, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    // Called with the current value at once (posted), then on each change of it.
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false);
        return listener;
    }

    // Called once with the current value (posted).
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(this, listener);
    }

    /**
     * Completes at once from the in-memory tree; Firebase's get() waits for the server.
     */
    public Task<DataSnapshot> get() {
        Task<DataSnapshot> task = new Task<>();
        task.setResult(new DataSnapshot(getRef(), FirebaseDatabase.evaluate(this)));
        return task;
    }

    boolean sameAs(Query other) {
        return path.equals(other.path)
                && (orderKey == null ? other.orderKey == null : orderKey.equals(other.orderKey))
                && (equalValue == null ? other.equalValue == null : equalValue.equals(other.equalValue));
    }
}
