// Stand-in for Firebase Realtime Database (a server that can't be had here): a path of the
// in-memory tree that can be written. setValue takes a String, Boolean, number (integers are read
// back as Long, others as Double), Map, or an object whose public fields become children; null
// removes the node. Writes apply at once; listeners and tasks are called on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Getters are never read here; Firebase also turns a bean's public getters into children.
     */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, value);
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
