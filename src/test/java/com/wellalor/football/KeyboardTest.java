/*
 * Drives the PopupKeyboard dialog that the sign-in screen opens, through its on-screen buttons and
 * through hardware key codes, and reads the characters that reach the email and password fields.
 * Each test calls open() first, because the fields are set only there. The key ids name grid
 * positions, not characters, so the expected strings show which character each key gives in each
 * mode.
 */
package com.wellalor.football;

import static com.wellalor.football.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.wellalor.football.screens.LoginActivity;
import com.wellalor.football.screens.PopupKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The on-screen keyboard types into the sign-in fields. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends TestSupport {

    private LoginActivity login;
    private PopupKeyboard keyboard;
    private EditText email;

    /**
     * The keyboard dialog appears after setup, so the method waits for it before keeping a
     * reference.
     */
    private void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the keyboard", () -> ShadowDialog.getLatestDialog() instanceof PopupKeyboard);
        keyboard = (PopupKeyboard) ShadowDialog.getLatestDialog();
        email = login.findViewById(R.id.editEmail);
    }

    /**
     * Clicks each keyboard button in order, just as taps would.
     */
    private void press(int... keys) {
        for (int key : keys) {
            keyboard.findViewById(key).performClick();
        }
    }

    /**
     * Sends only ACTION_DOWN events, which the keyboard handles as key presses.
     */
    private void hardware(int... codes) {
        for (int code : codes) {
            keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    @Test
    public void keysTypeLettersDigitsSymbolsAndEdit() {
        open();
        assertTrue(keyboard.isShowing());
        // In lower case key_00 gives a, caps makes key_01 give B, and key_42 and key_55 give 1 and
        // 0.
        press(R.id.key_00, R.id.key_switch_caps, R.id.key_01, R.id.key_42, R.id.key_55);
        assertEquals("aB10", email.getText().toString());
        // Symbols map, then back: caps is kept.
        press(R.id.key_switch_cm, R.id.key_00, R.id.key_11, R.id.key_35);
        // In the symbols map key_00, key_11 and key_35 gave @, + and |. Back in letters key_02
        // gives C, then caps is switched off, so key_03 gives d.
        press(R.id.key_switch_cm, R.id.key_02, R.id.key_switch_caps, R.id.key_03);
        assertEquals("aB10@+|Cd", email.getText().toString());
        // The gmail key appends @gmail.com and delete then removes only its last m, which leaves
        // @gmail.co.
        press(R.id.key_space, R.id.key_at, R.id.key_dot, R.id.key_dotcom, R.id.key_gmail, R.id.key_delete);
        assertEquals("aB10@+|Cd @..com@gmail.co", email.getText().toString());
        press(R.id.key_clear);
        assertEquals("", email.getText().toString());
    }

    @Test
    public void hardwareKeyCodesType() {
        open();
        // Shift turns caps on, so Z comes out upper case. Ctrl switches to the symbols map, where
        // W and A give @ and +, and the digit 0 stays 0.
        hardware(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_7,
                KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_0);
        assertEquals("aZ7@+0", email.getText().toString());
        // DEL removes the 0. A second Ctrl returns to letters with caps still on, so B is upper
        // case.
        hardware(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_B);
        assertEquals("aZ7@+B", email.getText().toString());
        // MENU closes the keyboard.
        hardware(KeyEvent.KEYCODE_MENU);
        assertFalse(keyboard.isShowing());
    }

    @Test
    public void nextMovesToPasswordThenPressesLogin() {
        open();
        // The typed keys give a, @, b and .com. Next then moves focus to the password field and
        // relabels itself Login.
        press(R.id.key_00, R.id.key_at, R.id.key_01, R.id.key_dotcom, R.id.key_next);
        assertEquals("Login", ((Button) keyboard.findViewById(R.id.key_next)).getText().toString());
        press(R.id.key_42, R.id.key_43, R.id.key_44, R.id.key_45, R.id.key_50, R.id.key_51);
        assertEquals("a@b.com", email.getText().toString());
        assertEquals("123456", ((EditText) login.findViewById(R.id.editPassword)).getText().toString());
        press(R.id.key_next);
        waitFor("the login answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login failed: No account exists for this email address: a@b.com", ShadowToast.getTextOfLatestToast());
        assertFalse(keyboard.isShowing());
    }
}
