package com.brarotec.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two handles, left (target 0, answer) and right (target 1, decline): a handle is grabbed by
 * touching its half and triggers when slid more than a third of the width toward the other side.
 */
public class SlidingTab extends LinearLayout {

    private SlidingTabTriggerListener triggerListener = null;
    private SlidingTabChangeListener changeListener = null;
    private final TextView leftHandle;
    private final TextView rightHandle;
    private int grabbed = -1;
    private float downX = 0;

    public SlidingTab(Context context) {
        this(context, null);
    }

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        leftHandle = handle(context, "Answer \u00bb", 0xff2e7d32);
        rightHandle = handle(context, "\u00ab Decline", 0xffc62828);
        addView(leftHandle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(rightHandle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private static TextView handle(Context context, String text, int color) {
        TextView v = new TextView(context);
        v.setText(text);
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(color);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, 24, 0, 24);
        return v;
    }

    public void setOnTriggerListener(SlidingTabTriggerListener listener) {
        triggerListener = listener;
    }

    public void setOnChangeListener(SlidingTabChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = Math.max(1, getWidth());
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            setGrabbed(downX < width / 2f ? 0 : 1);
            return true;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getX() - downX;
            (grabbed == 0 ? leftHandle : rightHandle).setTranslationX(grabbed == 0 ? Math.max(0, dx) : Math.min(0, dx));
            return true;
        case MotionEvent.ACTION_UP:
            int target = grabbed;
            float moved = event.getX() - downX;
            setGrabbed(-1);
            boolean across = (target == 0) ? moved > width / 3f : (target == 1) && -moved > width / 3f;
            if (across && triggerListener != null) {
                triggerListener.onSlidingTabTriggered(this, target);
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            setGrabbed(-1);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setGrabbed(int handle) {
        grabbed = handle;
        if (handle < 0) {
            leftHandle.setTranslationX(0);
            rightHandle.setTranslationX(0);
        }
        if (changeListener != null) {
            changeListener.onGrabbedStateChanged(this, handle);
        }
    }
}
