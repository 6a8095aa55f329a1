/*
 * Drives an on-screen keyboard that has a 6x6 grid of character buttons plus shortcut keys, and
 * writes its input into a paired EditText. The constructor looks up the buttons by id in the given
 * layout and attaches two click listeners. One listener appends a grid button's label. The other
 * dispatches by view id to edit actions, mode switches and fixed email fragments. Hardware key
 * codes arrive through onKeyDown, which shares the caps and symbols flags with the on-screen keys;
 * switching maps rewrites the grid through setCharacterMap and then reapplies case with setCaps.
 */
package com.wellalor.football.utils;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.wellalor.football.R;

import java.util.ArrayList;
import java.util.List;

public class KeyboardController {

    private static final String TAG = "Keyboard Controller";
    private static final boolean LOGV = true;

    /**
     * Invoked from onEnterClicked with no arguments; the entered text can be read through
     * getPairedEditText.
     */
    public interface OnEnterClickedListener {
        public void onEvent();
    };

    /**
     * Accepted by setCharacterMap; any other value falls back to the alphanumeric map.
     */
    public static final int CHARACTER_MAP_ALPHA_NUMERIC = 0;
    public static final int CHARACTER_MAP_SYMBOLS = 1;

    /**
     * Fixed grid size that setCharacterMap walks. It must match CHARACTER_KEYS, which has 6 rows
     * of 6 ids, because keys are indexed as row * 6 + column.
     */
    private static final int CM_ROWS = 6;
    private static final int CM_COLUMNS = 6;

    /**
     * Labels are stored lowercase. Upper case comes from setCaps rewriting the button text, not
     * from a separate table.
     */
    private static final String[][] CM_ALPHA_NUMERIC = {
            {"a", "b", "c", "d", "e", "f"},
            {"g", "h", "i", "j", "k", "l"},
            {"m", "n", "o", "p", "q", "r"},
            {"s", "t", "u", "v", "w", "x"},
            {"y", "z", "1", "2", "3", "4"},
            {"5", "6", "7", "8", "9", "0"},
    };

    /**
     * Smaller than the grid: 5 rows, the last holding 3 entries, so 27 keys get labels and
     * setCharacterMap hides the other 9 of the 36.
     */
    private static final String[][] CM_SYMBOLS = {
            {"@", "#", "$", "%", "&", "*"},
            {"-", "+", "(", ")", "!", "\""},
            {"'", ":", ";", "/", "?", ","},
            {".", "_", "{", "}", "`", "|"},
            {"=", "^", "~"},
    };

    /**
     * Layout ids in row-major order. fetchCharacterKeyReferences flattens them so that key_RC
     * lands at index R*6+C, e.g. key_23 at index 15.
     */
    private static final int[][] CHARACTER_KEYS = {
            {R.id.key_00, R.id.key_01, R.id.key_02, R.id.key_03, R.id.key_04, R.id.key_05},
            {R.id.key_10, R.id.key_11, R.id.key_12, R.id.key_13, R.id.key_14, R.id.key_15},
            {R.id.key_20, R.id.key_21, R.id.key_22, R.id.key_23, R.id.key_24, R.id.key_25},
            {R.id.key_30, R.id.key_31, R.id.key_32, R.id.key_33, R.id.key_34, R.id.key_35},
            {R.id.key_40, R.id.key_41, R.id.key_42, R.id.key_43, R.id.key_44, R.id.key_45},
            {R.id.key_50, R.id.key_51, R.id.key_52, R.id.key_53, R.id.key_54, R.id.key_55},
    };

    /**
     * Shortcut and control keys. All share commonKeysClickListener, which tells them apart by id.
     */
    private static final int[] COMMON_KEYS = {
            R.id.key_at, R.id.key_dot, R.id.key_gmail, R.id.key_yahoo, R.id.key_hotmail, R.id.key_dotcom,
            R.id.key_space, R.id.key_delete, R.id.key_clear, R.id.key_switch_cm, R.id.key_switch_caps
    };

    /**
     * Optional; onEnterClicked does nothing while this is null.
     */
    private OnEnterClickedListener mOnEnterClicked;
    private RelativeLayout keyboard;
    /**
     * Target of every key. It is non-null after construction, since the constructor rejects null
     * and setPairedEditText ignores it.
     */
    private EditText pairedEditText;

    /**
     * Flattened grid of 36 buttons in CHARACTER_KEYS order.
     */
    private Button[] characterKeys;
    private Button[] commonKeys;

    /**
     * Shared by on-screen and hardware input. isSymbols selects the grid map and how onKeyDown
     * reads letter codes; isCaps selects the letter case.
     */
    private boolean isCaps = false;
    private boolean isSymbols = false;

    /**
     * These buttons also appear in commonKeys, but they are looked up again by id so their labels
     * and visibility can be changed directly.
     */
    private Button buttonCaps;
    private Button buttonSymbols;
    private Button buttonDot;
    private Button buttonDotcom;
    private Button buttonAt;

    /**
     * Builds the controller against an inflated keyboard layout. The layout must contain every id
     * in CHARACTER_KEYS and COMMON_KEYS, because the loops below call setOnClickListener on each
     * found button.
     */
    public KeyboardController(RelativeLayout keyboard, EditText editText) {

        if (keyboard == null)
            throw new IllegalArgumentException("'RelativeLayout' can't be null.");

        if (editText == null)
            throw new IllegalArgumentException("'EditText' can't be null.");

        // Keep references
        this.keyboard = keyboard;
        this.pairedEditText = editText;

        // Fetch references to character keys
        fetchCharacterKeyReferences();

        // Fetch references to common keys
        fetchCommonKeyReferences();

        // Link listeners to all keys
        for (Button button : characterKeys)
            button.setOnClickListener(characterKeysClickListener);

        // Both listeners are instance field initializers, which Java runs before this constructor
        // body, so they are already set when attached here.
        for (Button button : commonKeys)
            button.setOnClickListener(commonKeysClickListener);

        buttonCaps = keyboard.findViewById(R.id.key_switch_caps);
        buttonSymbols = keyboard.findViewById(R.id.key_switch_cm);
        buttonDot = keyboard.findViewById(R.id.key_dot);
        buttonDotcom = keyboard.findViewById(R.id.key_dotcom);
        buttonAt = keyboard.findViewById(R.id.key_at);
    }

    public void setEnterClickedListener(OnEnterClickedListener listener){
        this.mOnEnterClicked = listener;
    }

    /**
     * Appends whatever label the button shows, so the active map and case are picked up from the
     * text that setCharacterMap and setCaps wrote.
     */
    private View.OnClickListener characterKeysClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (view instanceof Button) {
                Button button = (Button) view;
                pairedEditText.append(button.getText());
            }
        }
    };

    /**
     * Ids outside these branches are ignored. Every insertion uses append, so text always goes to
     * the end of the field rather than to the cursor position.
     */
    private View.OnClickListener commonKeysClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            int viewId = view.getId();

            if (viewId == R.id.key_space) {
                space();
            } else if (viewId == R.id.key_delete) {
                delete();
            } else if (viewId == R.id.key_clear) {
                clear();
            } else if (viewId == R.id.key_switch_cm) {
                switchCharacterMap();
            } else if (viewId == R.id.key_switch_caps) {
                toggleCaps();
            } else if (viewId == R.id.key_at) {
                pairedEditText.append("@");
            } else if (viewId == R.id.key_dot) {
                pairedEditText.append(".");
            } else if (viewId == R.id.key_dotcom) {
                pairedEditText.append(".com");
            } else if (viewId == R.id.key_gmail) {
                pairedEditText.append("@gmail.com");
            } else if (viewId == R.id.key_yahoo) {
                pairedEditText.append("@yahoo.com");
            } else if (viewId == R.id.key_hotmail) {
                pairedEditText.append("@hotmail.com");
            }
        }
    };

    /**
     * Maps A to Z key codes to a letter in the current case, e.g. KEYCODE_Q gives "Q" with caps on
     * and "q" with caps off. Any other code yields an empty string, which append adds as nothing.
     */
    private String keycodeToChar(int keycode){

        if(keycode == KeyEvent.KEYCODE_A){
            if(isCaps)
                return "A";
            else
                return "a";
        } else if(keycode == KeyEvent.KEYCODE_B){
            if(isCaps)
                return "B";
            else
                return "b";
        } else if(keycode == KeyEvent.KEYCODE_C){
            if(isCaps)
                return "C";
            else
                return "c";
        } else if(keycode == KeyEvent.KEYCODE_D){
            if(isCaps)
                return "D";
            else
                return "d";
        } else if(keycode == KeyEvent.KEYCODE_E){
            if(isCaps)
                return "E";
            else
                return "e";
        } else if(keycode == KeyEvent.KEYCODE_F){
            if(isCaps)
                return "F";
            else
                return "f";
        } else if(keycode == KeyEvent.KEYCODE_G){
            if(isCaps)
                return "G";
            else
                return "g";
        } else if(keycode == KeyEvent.KEYCODE_H){
            if(isCaps)
                return "H";
            else
                return "h";
        } else if(keycode == KeyEvent.KEYCODE_I){
            if(isCaps)
                return "I";
            else
                return "i";
        } else if(keycode == KeyEvent.KEYCODE_J){
            if(isCaps)
                return "J";
            else
                return "j";
        } else if(keycode == KeyEvent.KEYCODE_K){
            if(isCaps)
                return "K";
            else
                return "k";
        } else if(keycode == KeyEvent.KEYCODE_L){
            if(isCaps)
                return "L";
            else
                return "l";
        } else if(keycode == KeyEvent.KEYCODE_M){
            if(isCaps)
                return "M";
            else
                return "m";
        } else if(keycode == KeyEvent.KEYCODE_N){
            if(isCaps)
                return "N";
            else
                return "n";
        } else if(keycode == KeyEvent.KEYCODE_O){
            if(isCaps)
                return "O";
            else
                return "o";
        } else if(keycode == KeyEvent.KEYCODE_P){
            if(isCaps)
                return "P";
            else
                return "p";
        } else if(keycode == KeyEvent.KEYCODE_Q){
            if(isCaps)
                return "Q";
            else
                return "q";
        } else if(keycode == KeyEvent.KEYCODE_R){
            if(isCaps)
                return "R";
            else
                return "r";
        } else if(keycode == KeyEvent.KEYCODE_S){
            if(isCaps)
                return "S";
            else
                return "s";
        } else if(keycode == KeyEvent.KEYCODE_T){
            if(isCaps)
                return "T";
            else
                return "t";
        } else if(keycode == KeyEvent.KEYCODE_U){
            if(isCaps)
                return "U";
            else
                return "u";
        } else if(keycode == KeyEvent.KEYCODE_V){
            if(isCaps)
                return "V";
            else
                return "v";
        } else if(keycode == KeyEvent.KEYCODE_W){
            if(isCaps)
                return "W";
            else
                return "w";
        } else if(keycode == KeyEvent.KEYCODE_X){
            if(isCaps)
                return "X";
            else
                return "x";
        } else if(keycode == KeyEvent.KEYCODE_Y){
            if(isCaps)
                return "Y";
            else
                return "y";
        } else if(keycode == KeyEvent.KEYCODE_Z){
            if(isCaps)
                return "Z";
            else
                return "z";
        } else
            return "";
    }

    /**
     * Entry point for hardware key codes, checked in order. Digits, Enter, left Ctrl, Delete and
     * code 258 act in either mode; only after those does isSymbols decide whether letter codes
     * become letters or symbols. Digits use the contiguous key-code range, e.g. KEYCODE_7 minus
     * KEYCODE_0 is 7, appended as "7".
     */
    public void onKeyDown(int keyCode){

        if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            pairedEditText.append(Integer.toString(keyCode - KeyEvent.KEYCODE_0));

        else if(keyCode == KeyEvent.KEYCODE_ENTER){
            onEnterClicked();
        } else if(keyCode == KeyEvent.KEYCODE_CTRL_LEFT){  //ctrl (symbols)
            switchCharacterMap();
        } else if(keyCode == KeyEvent.KEYCODE_DEL){
            // Removes the last character by rebuilding the text from its prefix, e.g. "abc"
            // becomes "ab". Empty text is left as is.
            if(pairedEditText != null && pairedEditText.getText() != null && pairedEditText.getText().length() > 0)
                pairedEditText.setText(pairedEditText.getText().subSequence(0, pairedEditText.getText().length() -1));
        } else if(keyCode == 258){
            pairedEditText.append(" ");
        } else if(!isSymbols){                          //alphanumeric

            // Left Shift toggles case only in this branch, so it has no effect while symbols are
            // shown.
            if(keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z){
                pairedEditText.append(keycodeToChar(keyCode));

            } else if(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT){
                toggleCaps();
            }
        } else{                                         //symbols
            // Letter codes are reused for symbols here, e.g. W gives "@" and E gives "#". Codes
            // without a branch append nothing.
            if(keyCode == KeyEvent.KEYCODE_W)
                pairedEditText.append("@");
            else if(keyCode == KeyEvent.KEYCODE_P)
                pairedEditText.append(",");
            else if(keyCode == KeyEvent.KEYCODE_PERIOD)
                pairedEditText.append(".");
            else if(keyCode == KeyEvent.KEYCODE_E)
                pairedEditText.append("#");
            else if(keyCode == KeyEvent.KEYCODE_R)
                pairedEditText.append("$");
            else if(keyCode == KeyEvent.KEYCODE_T)
                pairedEditText.append("%");
            else if(keyCode == KeyEvent.KEYCODE_U)
                pairedEditText.append("&");
            else if(keyCode == KeyEvent.KEYCODE_I)
                pairedEditText.append("*");
            else if(keyCode == KeyEvent.KEYCODE_S)
                pairedEditText.append("-");
            else if(keyCode == KeyEvent.KEYCODE_H)
                pairedEditText.append("(");
            else if(keyCode == KeyEvent.KEYCODE_K)
                pairedEditText.append(")");
            else if(keyCode == KeyEvent.KEYCODE_Q)
                pairedEditText.append("!");
            else if(keyCode == KeyEvent.KEYCODE_C)
                pairedEditText.append("\"");
            else if(keyCode == KeyEvent.KEYCODE_B)
                pairedEditText.append("/");
            else if(keyCode == KeyEvent.KEYCODE_F)
                pairedEditText.append(":");
            else if(keyCode == KeyEvent.KEYCODE_G)
                pairedEditText.append(";");
            else if(keyCode == KeyEvent.KEYCODE_PERIOD)
                pairedEditText.append("?");
            else if(keyCode == KeyEvent.KEYCODE_V)
                pairedEditText.append("'");
            else if(keyCode == KeyEvent.KEYCODE_Y)
                pairedEditText.append("^");
            else if(keyCode == KeyEvent.KEYCODE_A)
                pairedEditText.append("+");
            else if(keyCode == KeyEvent.KEYCODE_D)
                pairedEditText.append("=");
            else if(keyCode == KeyEvent.KEYCODE_X)
                pairedEditText.append(">");
            else if(keyCode == KeyEvent.KEYCODE_Z)
                pairedEditText.append("<");
        }
    }

    /**
     * Called for the hardware Enter key; it is public, so other code can also fire the listener.
     */
    public void onEnterClicked() {
        if(mOnEnterClicked != null) mOnEnterClicked.onEvent();
    }

    /**
     * Writes the chosen map into the 6x6 grid and hides the keys the map doesn't cover. With the
     * symbol map, row 4 has 3 entries, so its last 3 keys are hidden, and row 5 lies past the
     * map's 5 rows, so all of it is hidden. Labels are written as stored, in lowercase; case is
     * not reapplied here.
     */
    public void setCharacterMap(int characterMapConstant) {

        String[][] characterMap = CM_ALPHA_NUMERIC;

        if (characterMapConstant == CHARACTER_MAP_ALPHA_NUMERIC) {
            characterMap = CM_ALPHA_NUMERIC;
        } else if (characterMapConstant == CHARACTER_MAP_SYMBOLS) {
            characterMap = CM_SYMBOLS;
        }

        // Fetch map dimensions
        int rows = characterMap.length;
        // columns is refreshed only while i is inside the map. For later rows the i < rows test
        // hides every key regardless of the leftover value.
        int columns = -1;

        for (int i = 0; i < CM_ROWS; ++i) {

            if (i < rows) {
                columns = characterMap[i].length;
            }

            for (int j = 0; j < CM_COLUMNS; ++j) {

                // Uses the same row-major index that fetchCharacterKeyReferences produced, e.g.
                // i=1, j=2 gives 8.
                Button key = characterKeys[(i * CM_COLUMNS) + j];

                if ((i < rows) && (j < columns)) {
                    key.setText(characterMap[i][j]);
                    key.setVisibility(View.VISIBLE);

                } else {
                    key.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Redirects all later input to another field. Null is ignored, so the previous field stays
     * paired.
     */
    public void setPairedEditText(EditText editText) {

        if (editText != null) {

            // Keep reference to the provided EditText
            pairedEditText = editText;
        }
    }

    public EditText getPairedEditText() {
        return pairedEditText;
    }

    /**
     * Looks up each grid id in the keyboard layout, row by row, so the array order matches the
     * index used in setCharacterMap.
     */
    private void fetchCharacterKeyReferences() {

        // Temporary list for storing button references
        List<Button> buttons = new ArrayList<>();

        // Go through all (Y, X) character keys and keep references
        for (int i = 0, ni = CHARACTER_KEYS.length; i < ni; ++i) {

            for (int j = 0, nj = CHARACTER_KEYS[i].length; j < nj; ++j) {
                buttons.add(keyboard.findViewById(CHARACTER_KEYS[i][j]));
            }
        }

        // Convert temporary list to an array
        characterKeys = new Button[buttons.size()];
        buttons.toArray(characterKeys);
    }

    /**
     * Looks up each id in COMMON_KEYS the same way, preserving its order.
     */
    private void fetchCommonKeyReferences() {

        // Temporary list for storing button references
        List<Button> buttons = new ArrayList<>();

        // Go through all common keys and keep references
        for (int i = 0, ni = COMMON_KEYS.length; i < ni; ++i) {
            buttons.add(keyboard.findViewById(COMMON_KEYS[i]));
        }

        // Convert temporary list to an array
        commonKeys = new Button[buttons.size()];
        buttons.toArray(commonKeys);
    }

    private void clear() {
        // setText(null) leaves the field empty.
        pairedEditText.setText(null);
    }

    private void space() {
        pairedEditText.append(" ");
    }

    /**
     * Has the same effect as Delete in onKeyDown: it drops the final character and does nothing on
     * empty text.
     */
    private void delete() {

        int length = pairedEditText.length();

        if (length > 0) {

            String text = pairedEditText.getText().toString();
            text = text.substring(0, length - 1);

            pairedEditText.setText(text);
        }
    }

    /**
     * Flips between the two maps. Entering symbols hides the caps key and labels the switch key
     * according to isCaps; leaving restores the symbols label and the caps key. setCaps(isCaps)
     * runs after setCharacterMap because the map writes lowercase letters, e.g. with caps on the
     * grid would show "a" until setCaps turns it into "A". isCaps itself is kept across switches.
     */
    private void switchCharacterMap() {

        isSymbols = !isSymbols;

        if(isSymbols){
            buttonCaps.setVisibility(View.INVISIBLE);
            if(isCaps){
                buttonSymbols.setText(keyboard.getResources().getString(R.string.key_shift));
            } else {
                buttonSymbols.setText(keyboard.getResources().getString(R.string.key_alphanumeric));
            }
            setCharacterMap(CHARACTER_MAP_SYMBOLS);
        } else {
            buttonSymbols.setText(keyboard.getResources().getString(R.string.key_symbols));
            buttonCaps.setVisibility(View.VISIBLE);
            setCharacterMap(CHARACTER_MAP_ALPHA_NUMERIC);
            setCaps(isCaps);
        }
    }

    private void toggleCaps() {
        setCaps(!isCaps);
    }

    /**
     * Rewrites the caps key label and every grid label in place. Digits and symbols are unchanged
     * by upper- or lower-casing, so only letters change, e.g. "b" to "B".
     */
    private void setCaps(boolean caps){
        isCaps = caps;

        if(isCaps){
            buttonCaps.setText(keyboard.getResources().getString(R.string.key_alphanumeric));
        } else {
            buttonCaps.setText(keyboard.getResources().getString(R.string.key_shift));
        }

        for(int i = 0; i < characterKeys.length; i++){
            if (isCaps){
                characterKeys[i].setText(characterKeys[i].getText().toString().toUpperCase());
            } else {
                characterKeys[i].setText(characterKeys[i].getText().toString().toLowerCase());
            }
        }
    }
}
