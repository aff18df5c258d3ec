/*
 * LinearLayout that caps its measured width and height at optional maxima read from styled
 * attributes. When a maximum is positive and smaller than the incoming MeasureSpec size, onMeasure
 * swaps in that size but keeps the mode, so children are measured against the cap. For example,
 * maxWidth 300 turns an AT_MOST 500 spec into AT_MOST 300. A maximum of 0 disables its cap.
 */
package soltalio.organizer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.attrs.AttrIds;

public class MaxSizeLinearLayout extends LinearLayout {

    int maxWidth;
    int maxHeight;

    public MaxSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.maxSizeLinearLayout);
        // Index 1 of AttrIds.maxSizeLinearLayout supplies the width and index 0 the height, both
        // defaulting to 0 (no cap).
        maxWidth = typedArray.getDimensionPixelSize(1, 0);
        maxHeight = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode,widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        if(maxWidth > 0 && maxWidth < widthSize){
            widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
        }
        int heightMode,heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if(maxHeight > 0 && maxHeight < heightSize){
            heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only stores the value, which takes effect on the next measure pass.
     */
    public void setMaxWidth(int max){
        maxWidth = max;
    }
}
