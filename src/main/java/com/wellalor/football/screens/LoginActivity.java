/*
 * Runs the app's entry screen: a rotating splash while data sync starts, then, on every start, a
 * check of the sign-in state that either opens the main menu or shows an email/password form.
 * onFBReady first gives MyApp this screen's auth-state callback, then adds one Firebase auth
 * listener that forwards every change to MyApp. Sign-in, sign-up and password-reset results come
 * back asynchronously through task completion listeners. The "EMAIL" and "PASSWORD" preference
 * keys written here are also blanked by the main menu's sign-out, and onFBReady reads them for a
 * silent sign-in.
 */
package com.wellalor.football.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class LoginActivity extends Activity {
    public static final String TAG = "LoginActivity";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created by the first showProgressDialog call and reused for every later show; it stays null
     * until a sign-in or sign-up is attempted.
     */
    public ProgressDialog mProgressDialog;
    private EditText mPasswordField;
    private EditText mEmailField;
    private TextView mStatusTextView;
    private TextView mDetailTextView;
    /**
     * This activity, kept so that dialogs and the popup keyboard built inside callbacks attach to
     * the activity window.
     */
    private Context context;
    private MyApp myApp;
    /**
     * Created by onEmailAddressClick; OnPasswordClick reads it without a null check, so that path
     * expects the email field's click to have run first.
     */
    private PopupKeyboard popupKeyboard;

    /**
     * Sends a readiness broadcast on to onFBReady; onPause unregisters it and swallows whatever
     * exception the framework throws when it is not registered.
     */
    private BroadcastReceiver FBReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.LogLocal(TAG, "Firebase ready");
            onFBReady();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before any setContentView or the framework throws; here it runs even before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The splash layout stays until onFBReady either swaps in the login form or leaves for the
        // main menu.
        setContentView(R.layout.activity_splash);
        ImageView imageSplash = findViewById(R.id.imageSplash);
        Animation animRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_rotation);
        imageSplash.startAnimation(animRotation);
        myApp = (MyApp) getApplicationContext();
        context = this;
        Utils.syncData(this, false, true);
    }

    /**
     * Swaps the splash for the login layout and rebinds the field references. validateForm,
     * updateUI and the click handlers dereference these fields, so they need this to have run
     * first. Because it is called again on every auth event, field text is reset each time the
     * layout is reloaded.
     */
    private void loadLoginControls() {
        setContentView(R.layout.activity_login);
        mStatusTextView = findViewById(R.id.textStatus);
        mDetailTextView = findViewById(R.id.textDetail);
        mEmailField = findViewById(R.id.editEmail);
        // Fires the email field's click handler at once, so its input path opens without a tap.
        if (mEmailField != null)
            mEmailField.performClick();
        mPasswordField = findViewById(R.id.editPassword);
        CheckBox checkShowPassword = findViewById(R.id.checkBoxShowPassword);
        checkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Input type is a class plus a variation flag; the flags occupy different bits, so
                // adding them gives the same value as OR-ing them. The visible variation shows the
                // text and the password variation masks it.
                if (isChecked)
                    mPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT);
                else
                    mPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);

            }
        });
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Any other code shows a dialog that
     * cannot be cancelled, whose only button sends the market broadcast and closes this screen.
     */
    private boolean checkGooglePlayServices() {
        int checkGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            /*
            * google play services is missing or update is required
            *  return code could be
            * SUCCESS,
            * SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
            * SERVICE_DISABLED, SERVICE_INVALID.
            */

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.gms_error_install))
                    .setCancelable(false)
                    .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openMarket();
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return false;

        } else {
            return true;
        }
    }

    /**
     * Runs on every onStart. The order matters: the MyApp callback is set first so that it can
     * receive the events caused by the steps below. A user already held by MyApp short-circuits
     * straight to the main menu. After that, exactly one Firebase listener is kept, and the stored
     * credentials decide between a silent sign-in and the form.
     */
    private void onFBReady() {
        myApp.setAuthStateChangedListener(new MyApp.OnAuthStateChangedListener() {
            @Override
            public void onEvent(FirebaseUser user) {
                // A sign-in is told twice (its own completion and the auth listener); once this
                // screen has opened the main menu, the later one has nothing left to do.
                if (isFinishing())
                    return;
                // Signed in: passes the uid, the email and level 0 to writeNewUser, then opens the
                // main menu and closes this screen.
                if (user != null) {
                    myApp.writeNewUser(user.getUid(), user.getEmail(), 0);
                    Utils.Log(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                    Intent intentMain = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intentMain);
                    finish();
                } else {
                    // User is signed out
                    Utils.Log(TAG, "onAuthStateChanged:signed_out:");
                }
                // Runs in both branches: the form layout is reloaded, and updateUI hides its
                // inputs for a user or shows them when signed out.
                loadLoginControls();
                updateUI(user);
            }
        });

        // MyApp already holds a user, so auth setup is skipped entirely and the main menu opens.
        if (myApp.user != null) {
            Intent intentMain = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intentMain);
            finish();
            return;
        }

        myApp.auth = FirebaseAuth.getInstance();
        // One auth listener for the app: the one of an earlier onStart is replaced, not added to.
        if (myApp.mAuthListener != null)
            myApp.auth.removeAuthStateListener(myApp.mAuthListener);
        myApp.mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                myApp.doOnAuthStateChangedListener(firebaseAuth);
            }
        };
        // Firebase calls each added listener when it is registered and on every later sign-in or
        // sign-out; each call goes to MyApp, which passes it on to the callback set above.
        myApp.auth.addAuthStateListener(myApp.mAuthListener);

        // A silent sign-in needs both values non-blank. A failed sign-in stores empty strings and
        // a successful one removes PASSWORD, so either case leads to the form here.
        String email = myApp.getPrefs().getString("EMAIL", null);
        String password = myApp.getPrefs().getString("PASSWORD", null);
        if (Utils.isBlank(email) || Utils.isBlank(password)) {
            loadLoginControls();
        } else {
            // No completion listener is attached; the outcome arrives only through the auth
            // listener added above.
            myApp.auth.signInWithEmailAndPassword(email, password);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeating the setup on each start rechecks the session whenever the screen returns from
        // the background.
        onFBReady();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the progress dialog from outliving the visible screen.
        hideProgressDialog();
    }

    /**
     * Reads both fields at the moment of the tap; this depends on loadLoginControls having bound
     * them.
     */
    public void onLoginButtonClick(View view) {
        signIn(mEmailField.getText().toString(), mPasswordField.getText().toString());
    }

    private void signIn(String email, String password) {
        Utils.Log(TAG, "signIn:" + email);
        // validateForm has already marked each bad field with an error, so nothing is sent to the
        // service.
        if (!validateForm()) {
            hideProgressDialog();
            return;
        }

        showProgressDialog();

        // The activity-scoped overload ties the completion listener to this screen, so it is
        // dropped when the activity stops.
        myApp.auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                hideProgressDialog();
                Utils.Log(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

                // Edits are collected in this editor and written together by the commit at the
                // end, in both branches.
                SharedPreferences.Editor editor = myApp.getPrefs().edit();
                if (!task.isSuccessful()) {
                    String message = task.getException().getMessage();
                    Utils.LogError(TAG, "signInWithEmail:failed" + message);
                    Toast.makeText(LoginActivity.this, getString(R.string.login_failed) + ": " + message, Toast.LENGTH_SHORT).show();
                    mStatusTextView.setText(getString(R.string.login_failed));
                    // Empty strings are stored rather than removed; onFBReady treats them as blank
                    // and shows the form.
                    editor.putString("EMAIL", "");
                    editor.putString("PASSWORD", "");
                } else {
                    // The sign-in service keeps the session; the password is not stored.
                    editor.putString("EMAIL", email);
                    editor.remove("PASSWORD");
                    // Calls MyApp's dispatch directly so the screen reacts at once. The Firebase
                    // listener also fires, and the isFinishing check in the callback drops that
                    // second event.
                    myApp.doOnAuthStateChangedListener(myApp.auth);
                }
                editor.commit();
            }
        });
    }

    /**
     * Both fields are always checked, so both errors can show at once. The email only has to be
     * non-empty. The password needs at least 6 characters: "abc12" (5) fails and "abc123" passes.
     */
    private boolean validateForm() {
        boolean valid = true;

        String email = mEmailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            mEmailField.setError(getString(R.string.required));
            valid = false;
        } else {
            mEmailField.setError(null);
        }

        String password = mPasswordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            mPasswordField.setError(getString(R.string.required));
            valid = false;
        } else if (password.length() < 6) {
            mPasswordField.setError(getString(R.string.password_length_error));
            valid = false;
        } else {
            mPasswordField.setError(null);
        }

        return valid;
    }

    /**
     * Needs loadLoginControls to have run, because every view used here belongs to the login
     * layout. With a user, the button, the forgot link and both inputs are hidden; signed out, all
     * four are shown.
     */
    private void updateUI(FirebaseUser user) {
        hideProgressDialog();
        if (user != null) {
            mStatusTextView.setText(getString(R.string.emailpassword_status_fmt, user.getEmail()));
            // The uid and the provider id are joined with no separator before formatting.
            mDetailTextView.setText(getString(R.string.firebase_status_fmt, user.getUid() + user.getProviderId()));
            findViewById(R.id.buttonLogin).setVisibility(View.GONE);
            findViewById(R.id.textForgotPassword).setVisibility(View.GONE);
            findViewById(R.id.layEmail).setVisibility(View.GONE);
            findViewById(R.id.layPassword).setVisibility(View.GONE);
        } else {
            mStatusTextView.setText(getString(R.string.signed_out));
            mDetailTextView.setText(null);
            findViewById(R.id.buttonLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.textForgotPassword).setVisibility(View.VISIBLE);
            findViewById(R.id.layEmail).setVisibility(View.VISIBLE);
            findViewById(R.id.layPassword).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the single dialog, building it on first use; it is indeterminate because the auth
     * calls report no progress.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    /**
     * Does nothing when the dialog was never built or is already hidden, so callers can call it
     * unconditionally.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void onForgotPasswordClick(View view) {
        String email = mEmailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, getString(R.string.forgot_password_explanation), Toast.LENGTH_SHORT).show();
            mEmailField.setError(getString(R.string.required));
        } else if (!email.contains(".") || !email.contains("@") || email.length() < 9) {
            Toast.makeText(this, getString(R.string.forgot_password_invalid_email), Toast.LENGTH_SHORT).show();
            mEmailField.setError(getString(R.string.invalid_email));
        } else {
            myApp.auth.sendPasswordResetEmail(mEmailField.getText().toString())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The field is read again at completion, so an edit made while the
                            // request runs changes the address shown in the message.
                            String email = mEmailField.getText().toString();
                            String message = String.format(getString(R.string.email_sent), email);
                            if (!task.isSuccessful()) {
                                message = String.format(getString(R.string.email_not_sent), email);
                                if (task.getException() != null) {
                                    // When an exception is present, its message replaces the
                                    // formatted text, with "identifier" reworded to "email".
                                    message = task.getException().getMessage().replace("identifier", "email");
                                    Utils.LogLocal(TAG, task.getException().getMessage());
                                }
                            }
                            // Uses the stored activity context, because inside this anonymous
                            // listener "this" is the listener.
                            new AlertDialog.Builder(context)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
        }
    }


    /**
     * Builds a new popup keyboard bound to the email field on every tap. Its submit clicks the
     * password field, which hands input over to the password path.
     */
    public void onEmailAddressClick(View view) {
        popupKeyboard = new PopupKeyboard(context, mEmailField);
        mEmailField.requestFocus();
        int[] location = new int[2];
        mEmailField.getLocationOnScreen(location);
        popupKeyboard.setSubmittedListener(new PopupKeyboard.OnSubmittedListener() {
            @Override
            public void onEvent(String _value) {
                mPasswordField.performClick();
            }
        });
        popupKeyboard.show();
    }

    /**
     * When the popup is still open it is retargeted to the password field instead of being
     * rebuilt. In either case its next button shows the login label, and submitting clicks the
     * login button and then closes the popup.
     */
    public void OnPasswordClick(View view) {
        mPasswordField.requestFocus();
        if (popupKeyboard.isShowing())
            popupKeyboard.setPairedEditText(mPasswordField);
        else {
            popupKeyboard = new PopupKeyboard(context, mPasswordField);
            popupKeyboard.show();
        }
        popupKeyboard.setNextButtonText(getString(R.string.button_login));
        popupKeyboard.setSubmittedListener(new PopupKeyboard.OnSubmittedListener() {
            @Override
            public void onEvent(String _value) {
                findViewById(R.id.buttonLogin).performClick();
                popupKeyboard.dismiss();
            }
        });
    }

    /**
     * Opens the main menu without signing in; MyApp.user stays as it was.
     */
    public void onSkipButtonClick(View view) {
        Intent intentMain = new Intent(this, MainActivity.class);
        startActivity(intentMain);
        finish();
    }

    /**
     * Sends a broadcast naming the Play Services package for another component to act on; nothing
     * in this screen listens for it.
     */
    private void openMarket() {
        Intent intent = new Intent();
        intent.setAction("com.mytv.open_market");
        String packageName = "com.google.android.gms";//app package name
        intent.putExtra("package_name", packageName);
        intent.putExtra("package_description", "Google GMS");
        Utils.LogLocal(TAG, "Google GMS, starting My Market");
        context.sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An exception from unregistering is swallowed so the pause continues either way.
        try {
            unregisterReceiver(FBReadyReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Follows the same validate-then-progress pattern as signIn. On success it stores the email
     * and removes PASSWORD, but it does not call MyApp's dispatch, so the screen changes only when
     * the Firebase listener reports the new user.
     */
    public void onSignUpButtonClick(View view) {
        final String email = mEmailField.getText().toString();
        final String password = mPasswordField.getText().toString();

        Utils.Log(TAG, "signUp:" + email);
        if (!validateForm()) {
            hideProgressDialog();
            return;
        }

        showProgressDialog();

        myApp.auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Utils.Log(TAG, "createUserWithEmailAndPassword:onComplete:" + task.isSuccessful());

                        SharedPreferences.Editor editor = myApp.getPrefs().edit();
                        if (!task.isSuccessful()) {
                            String message = task.getException().getMessage();
                            Utils.LogError(TAG, "createUserWithEmailAndPassword:failed:" + message);
                            Toast.makeText(LoginActivity.this, message,
                                    Toast.LENGTH_SHORT).show();
                            mStatusTextView.setText(getString(R.string.signup_failed) + message);
                            editor.putString("EMAIL", "");
                            editor.putString("PASSWORD", "");
                        } else {
                            editor.putString("EMAIL", email);
                            editor.remove("PASSWORD");
                        }
                        editor.commit();
                        // The dialog is hidden only after the preferences are committed, in both
                        // branches.
                        hideProgressDialog();
                    }
                });
    }
}
