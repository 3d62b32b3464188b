/*
 * A LinearLayout whose getChildAt always counts from the last child, because the reverse flag is
 * fixed to true in a static block.
 */
package com.brarotec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ButtonBar extends LinearLayout {

    public static final boolean REVERSE_CHILD_ORDER;

    static {
        REVERSE_CHILD_ORDER = true;
    }

    public ButtonBar(Context c) {
        super(c);
    }

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getChildAt(int index) {
        // With three children, index 0 returns child 2 and index 2 returns child 0, so any code
        // that walks children through getChildAt sees them last to first.
        if (REVERSE_CHILD_ORDER)
            return super.getChildAt(getChildCount() - 1 - index);
        return super.getChildAt(index);
    }

}
