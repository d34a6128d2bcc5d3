package com.cyrifen.happbit;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The configure screen's name for AutoResizeTextView: the same text view that shrinks its text
 * to fit.
 */
public class AutoScaleTextView extends AutoResizeTextView {

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
