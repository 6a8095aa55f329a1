// Stand-in for Firebase Realtime Database (a server that can't be had here): the listener of a
// value at a path of the in-memory tree.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
