// Stand-in for Firebase Auth's FirebaseUser (a sign-in service that can't be had here): an
// e-mail/password account of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Firebase's own returns "firebase", not "password".
     */
    public String getProviderId() {
        return "password";
    }
}
