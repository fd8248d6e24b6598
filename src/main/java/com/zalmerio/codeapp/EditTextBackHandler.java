/*
 * EditText that catches the Back key before the soft keyboard consumes it and, on key release,
 * passes itself and the text "Back" to a registered MyListener. Other key events are handed to
 * dispatchKeyEvent.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextBackHandler extends EditText {

    MyListener listener;

    /**
     * Receiver of the Back notification; the only call in this class passes the text "Back".
     */
    public interface MyListener {
        void callback(View view, String text);
    }
    public EditTextBackHandler(Context context) {
        super(context);
        init();
    }

    public EditTextBackHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextBackHandler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean keyEvent;
        // Only ACTION_UP matches, so one press gives one callback; the press-down goes to the else
        // branch.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (listener != null) {
                listener.callback(this, "Back");
            }
            Log.v("tag", "hey");
            // Return false so the event keeps being handled normally
            keyEvent = false;
        } else {
            keyEvent = super.dispatchKeyEvent(event);
        }
        return keyEvent;
    }

}
