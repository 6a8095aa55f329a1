/*
 * Dialog with an on-screen keyboard that types into a paired EditText through KeyboardController
 * and passes that field's text to a listener when the next key is pressed. Callers can place it
 * with show(x, y, width), swap the target field with setPairedEditText and relabel the next key.
 */
package com.wellalor.football.screens;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.wellalor.football.R;
import com.wellalor.football.utils.KeyboardController;

public class PopupKeyboard extends Dialog {
    protected Context context;

    private KeyboardController keyboardController;
    private Button keyNext;

    private OnSubmittedListener mOnSubmittedListener;

    private EditText editText;

    public PopupKeyboard(Context context, EditText editText) {
        super(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.keyboard_email);

        this.editText = editText;

        keyNext = findViewById(R.id.key_next);
        // The text is read from the field at click time, so it follows a later setPairedEditText;
        // with no listener set, the click does nothing.
        keyNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSubmittedListener != null) {
                    mOnSubmittedListener.onEvent(PopupKeyboard.this.editText.getText().toString());
                }
            }
        });

        RelativeLayout relativeLayout = findViewById(R.id.keyboard);
        keyboardController = new KeyboardController(relativeLayout, editText);
        keyboardController.setEnterClickedListener(new KeyboardController.OnEnterClickedListener() {
            @Override
            public void onEvent() {

            }
        });

        relativeLayout.requestFocus();
    }

    public void setSubmittedListener(OnSubmittedListener l) {
        mOnSubmittedListener = l;
    }

    public interface OnSubmittedListener {
        void onEvent(String resultValue);
    }


    /**
     * The controller and the local field are changed together, so the keys type into the same
     * field that the next key reports.
     */
    public void setPairedEditText(EditText editText) {
        keyboardController.setPairedEditText(editText);
        this.editText = editText;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key closes the dialog and is consumed; every other key goes to the controller
        // first and then to the default handling, whose result is returned.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return true;
        }

        if (keyboardController != null) {
            keyboardController.onKeyDown(keyCode);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * New params copy the current width, height, type, flags and format and move x left by width:
     * setCoordinates(500, 120, 200) sets x to 300 and y to 120. Clearing the dim flag leaves the
     * screen behind at full brightness.
     */
    protected void setCoordinates(int x, int y, int width){
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(attrs.width, attrs.height, x-width, y, attrs.type, attrs.flags, attrs.format);
        getWindow().setAttributes(params);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void show(int x, int y, int width) {
        // The position is applied before show, so the dialog opens there.
        setCoordinates(x,y,width);
        show();
    }

    public void setNextButtonText(String text) {
        keyNext.setText(text);
    }
}
