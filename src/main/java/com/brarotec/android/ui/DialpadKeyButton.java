package com.brarotec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialpad key: a layout holding the key's digit and letters. It reports each press and release
 * to its OnPressedListener, so the dialer enters a digit as the key goes down.
 */
public class DialpadKeyButton extends LinearLayout {

    public interface OnPressedListener {
        void onKeyPressed(View view, boolean pressed);
    }

    public OnPressedListener onPressedListener;

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressedListener(OnPressedListener listener) {
        onPressedListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only a change of state is reported, so one touch enters one digit.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && onPressedListener != null) {
            onPressedListener.onKeyPressed(this, pressed);
        }
    }
}
