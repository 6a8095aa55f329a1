// Stand-in for Firebase Auth's AuthResult (a sign-in service that can't be had here): the result
// of a successful sign-in or sign-up; the app reads nothing from it.
package com.google.firebase.auth;

/**
 * Has no getUser(), unlike Firebase's.
 */
public class AuthResult {
    AuthResult() {
    }
}
