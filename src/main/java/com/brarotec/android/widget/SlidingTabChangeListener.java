package com.brarotec.android.widget;

import android.view.View;

/** Told when a SlidingTab handle is grabbed (0 left, 1 right) or let go (-1). */
public interface SlidingTabChangeListener {
    default void onGrabbedStateChanged(View view, int grabbedHandle) {
    }
}
