package com.brarotec.android.widget;

import android.view.View;

/** Told when a SlidingTab handle was slid across: target 0 the left handle (answer), 1 the right (decline). */
public interface SlidingTabTriggerListener {
    void onSlidingTabTriggered(View view, int triggeredTarget);
}
