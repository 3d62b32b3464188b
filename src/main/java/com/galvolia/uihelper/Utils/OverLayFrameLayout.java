/*
 * Frame layout whose width comes from its height: when the parent fixes the height exactly, the
 * width is forced to 66 percent of it, and any other height spec passes both specs through.
 */
package com.galvolia.uihelper.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OverLayFrameLayout extends FrameLayout {
    public OverLayFrameLayout(Context context) {
        this(context, null);
    }
    public OverLayFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverLayFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Width follows a fixed share of an exact height
        if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            // Example: an exact height of 300 gives an exact width of (int)(300 * 0.66) = 198,
            // whatever width the parent offered.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((double) heightSize * 0.66), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
