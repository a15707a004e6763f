/*
 * Stand-in for uCrop's AspectRatioTextView (see com.yalantis.ucrop.UCrop): a ratio chip's label,
 * holding the ratio x:y it sets; 0:0 is the image's own ratio.
 */
package com.yalantis.ucrop.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AspectRatioTextView extends TextView {
    private final float x;
    private final float y;

    public AspectRatioTextView(Context context, String title, float x, float y) {
        super(context);
        this.x = x;
        this.y = y;
        setText(title);
        setGravity(Gravity.CENTER);
        setTextColor(0xFF12151A);
    }

    /** The ratio width / height, or height / width when turned; 0 for the image's own ratio. */
    public float getAspectRatio(boolean turned) {
        if (x == 0 || y == 0) return 0f;
        return turned ? y / x : x / y;
    }
}
