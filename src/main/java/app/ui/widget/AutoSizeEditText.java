package app.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * An EditText that shrinks its font in 1 sp steps so text of 8 or more characters stays under 90%
 * of the inner width. When the text gets shorter, it grows back toward the first size seen.
 */
public class AutoSizeEditText extends EditText {
    // Attributes
    public Paint paint;
    public float currentTextSize, minTextSize;
    public float stepSize;

    public boolean hasSavedHeight;
    public int savedHeight;

    public int lastTextLength = 0;

    public AutoSizeEditText(Context context) {
        super(context);
        initPaint();
    }

    public AutoSizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.set(this.getPaint());
        // One sp in pixels, for example 2.0 px at a scaled density of 2.
        stepSize = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 1.0f, getResources().getDisplayMetrics());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height saved at the first width change is reused, so a smaller font does not make
        // the view shorter.
        int height = this.hasSavedHeight ? this.savedHeight : getMeasuredHeight();

        autoSize(getText().toString(), width);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(w != oldw) { // Only recalculate the size on width changes
            autoSize(getText().toString(), w);

            if( ! hasSavedHeight) { // Save height, it will be used during the next measure
                this.savedHeight = getMeasuredHeight();
                this.hasSavedHeight = true;
            }

        }
    }

    @Override public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        autoSize(text.toString(), getWidth());
    }

    private void autoSize(String content, int width) {
        // only autosize texts of 8 or more characters
        currentTextSize = getTextSize();
        if(width > 0 && content.length()>=8) {
            // Records the size before any shrinking. It is the upper limit when growing back.
            if( 0 == minTextSize ) {
                this.minTextSize = currentTextSize;
            }
            double availableWidth = width - getTotalPaddingLeft() - getTotalPaddingRight(); // Get the available display area

            paint.set(this.getPaint());
            float textWidth = paint.measureText(content);
            float nextPaintWidth;
            // The text already fits, for example under 270 px when 300 px are available. It only
            // grows, and only when the text is shorter than at the last resize.
            if (textWidth<(int)(availableWidth * 0.9)) {
                if (lastTextLength>0 && content.length()<lastTextLength) {
                    // Grows one step at a time and takes back the step that would reach the 90%
                    // limit.
                    while (currentTextSize + stepSize <= minTextSize) {
                        currentTextSize += stepSize;
                        // determine if next step is not too big
                        paint.setTextSize(currentTextSize);
                        nextPaintWidth = paint.measureText(content);
                        if(nextPaintWidth > (int)(availableWidth * 0.9)) {
                            currentTextSize -= stepSize;
                            break;
                        }
                    }
                    lastTextLength = content.length();
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                }
                return ;
            }
            lastTextLength = content.length();
            // Shrinks at least one step, since this point is reached only when the text is at or
            // over the limit.
            do {
                // Decrease the text size until the text fits
                currentTextSize -= stepSize;
                paint.setTextSize(currentTextSize);
            } while(paint.measureText(content) >= (int)(availableWidth * 0.9));
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
        } else {
            // Short text or no width: restores the first size if it was reduced.
            if (minTextSize >0 ) {
                if (currentTextSize < minTextSize) {
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
                }
            }
        }
    }



}
