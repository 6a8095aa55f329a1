// Stand-in for Firebase Auth (a sign-in service that can't be had here): e-mail/password accounts
// kept in memory for the life of the JVM. Operations run, and their results and the auth state
// listeners are delivered, on the main looper. An unknown e-mail, a wrong password, an e-mail
// already in use, a password under 6 characters and a malformed e-mail fail with an exception whose
// message says so. reset() (for tests) forgets accounts, the signed-in user and the listeners.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

    private static final Map<String, Account> accounts = new HashMap<>();
    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private static class Account {
        final FirebaseUser user;
        final String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp, unlike Firebase, whose getInstance throws when the default app is not
     * initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    // For tests: no accounts, nobody signed in, no listeners.
    public static synchronized void reset() {
        synchronized (accounts) {
            accounts.clear();
        }
        if (instance != null) {
            instance.listeners.clear();
            instance.currentUser = null;
        }
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * A null or empty e-mail fails the task as malformed here, where Firebase throws
     * IllegalArgumentException at the call itself.
     */
    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final Task<AuthResult> task = new Task<>();
        post(new Runnable() {
            @Override
            public void run() {
                Account account;
                synchronized (accounts) {
                    account = accounts.get(key(email));
                }
                if (!isEmail(email)) {
                    // Failures are plain Exceptions with a message; Firebase fails with subclasses
                    // of FirebaseAuthException, such as FirebaseAuthInvalidCredentialsException,
                    // so here only the message tells the cases apart.
                    task.setException(new Exception("The email address is malformed: " + email));
                } else if (account == null) {
                    task.setException(new Exception("No account exists for this email address: " + email));
                } else if (!account.password.equals(password)) {
                    task.setException(new Exception("The password is wrong for this email address: " + email));
                } else {
                    signedIn(account.user, task);
                }
            }
        });
        return task;
    }

    // As the real service does, a new account is signed in at once.
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        // A null or empty password fails the task as too weak here; Firebase throws
        // IllegalArgumentException at the call for it, and reports a taken e-mail as
        // FirebaseAuthUserCollisionException.
        final Task<AuthResult> task = new Task<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (!isEmail(email)) {
                    task.setException(new Exception("The email address is malformed: " + email));
                    return;
                }
                if (password == null || password.length() < 6) {
                    task.setException(new Exception("The password is too weak: it needs at least 6 characters."));
                    return;
                }
                Account account;
                synchronized (accounts) {
                    if (accounts.containsKey(key(email))) {
                        account = null;
                    } else {
                        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
                        account = new Account(new FirebaseUser(uid, email), password);
                        accounts.put(key(email), account);
                    }
                }
                if (account == null) {
                    task.setException(new Exception("An account already exists for this email address: " + email));
                } else {
                    signedIn(account.user, task);
                }
            }
        });
        return task;
    }

    // No mail is sent; it succeeds for a known account.
    public Task<Void> sendPasswordResetEmail(final String email) {
        final Task<Void> task = new Task<>();
        post(new Runnable() {
            @Override
            public void run() {
                boolean known;
                synchronized (accounts) {
                    known = accounts.containsKey(key(email));
                }
                if (!isEmail(email)) {
                    task.setException(new Exception("The email address is malformed: " + email));
                } else if (!known) {
                    task.setException(new Exception("No account exists for this email address: " + email));
                } else {
                    task.setResult(null);
                }
            }
        });
        return task;
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    // The task's listeners are posted before the auth state listeners.
    private void signedIn(FirebaseUser user, Task<AuthResult> task) {
        currentUser = user;
        task.setResult(new AuthResult());
        notifyListeners();
    }

    private void notifyListeners() {
        for (final AuthStateListener listener : listeners) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener)) {
                        listener.onAuthStateChanged(FirebaseAuth.this);
                    }
                }
            });
        }
    }

    private static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    private static String key(String email) {
        return email == null ? "" : email.toLowerCase(Locale.ROOT);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
