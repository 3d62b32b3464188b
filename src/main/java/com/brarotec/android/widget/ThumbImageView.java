package com.brarotec.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The contact thumbnail in list rows (call records, tickets, contacts).
 */
public class ThumbImageView extends ImageView {

    public ThumbImageView(Context context) {
        super(context);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
