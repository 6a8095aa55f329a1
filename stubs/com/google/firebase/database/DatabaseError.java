// Stand-in for Firebase Realtime Database (a server that can't be had here): the error a listener
// could be cancelled with. The in-memory tree has no rules, so it never cancels one.
package com.google.firebase.database;

/**
 * Has no getMessage() here.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
