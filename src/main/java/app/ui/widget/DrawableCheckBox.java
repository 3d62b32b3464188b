package app.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class DrawableCheckBox extends CheckBox {

    public Drawable mButtonDrawable;


    public DrawableCheckBox(Context context) {
        super(context);
    }

    public DrawableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * From API 17 the minimum is the compound padding. Earlier, it is the width of the drawable
     * kept by setButtonDrawable, or 0 when there is none.
     */
    @Override public int getSuggestedMinimumWidth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getCompoundPaddingLeft() + getCompoundPaddingRight();
        }
        return mButtonDrawable == null ? 0 : mButtonDrawable.getIntrinsicWidth();
    }

    /**
     * Keeps its own reference because the pre-API 17 branch above reads it.
     */
    @Override public void setButtonDrawable(Drawable d) {
        mButtonDrawable = d;
        super.setButtonDrawable(d);
    }



}
