/*
 * An auto-sizing edit field for digit entry that turns off input suggestions. After every focus
 * change and every touch it hides the soft keyboard if that keyboard is serving this field. In
 * both cases the superclass handles the event first, so focus and cursor placement still work
 * before the keyboard is dismissed.
 */
package com.brarotec.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import app.ui.widget.AutoSizeEditText;

/**
 * A utility class for the number pad. Hides the soft keyboard whenever a
 * touch event or focus change is received for this editor.
 */
public class DigitsEditText extends AutoSizeEditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Turn off suggestions.
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    }

    @Override
    public void onFocusChanged(boolean focused, int dir, Rect prev) {
        super.onFocusChanged(focused, dir, prev);

        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and then the keyboard is left alone.
        if (imm != null) {
            // isActive(this) limits the hide to a keyboard attached to this field.
            if (imm.isActive(this)) {
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = super.onTouchEvent(e);

        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isActive(this)) {
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
        }
        // The superclass result is returned unchanged, so hiding the keyboard does not consume the
        // touch.
        return result;
    }

}
