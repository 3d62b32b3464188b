/*
 * Relative layout that claims every touch: onInterceptTouchEvent always returns true, so events go
 * to this layout's own onTouchEvent and its children never receive them. Each constructor stores
 * an inflater for the context in inflater.
 */
package com.galvolia.uihelper.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchInterceptLayout extends RelativeLayout {
    public TouchInterceptLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
    }
    public TouchInterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
    }
    public TouchInterceptLayout(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }
    public LayoutInflater inflater;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        return true;
    }
}
