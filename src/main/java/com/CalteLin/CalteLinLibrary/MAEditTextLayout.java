/*
 * Guesses whether the soft keyboard is showing by comparing the height offered during measurement
 * with the full display height. The result goes to an optional listener on every measure pass.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * Custom version of LinearLayout allowing to receive notifications about keyboard visibility change.
 */


public class MAEditTextLayout extends LinearLayout {

    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    public MAEditTextLayout(Context context) {
        super(context);
    }

    public MAEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnKeyboardVisibilityListener {
        void onKeyboardStateChanged(boolean isVisible);
    }

    private OnKeyboardVisibilityListener listener;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The view's context must be an Activity, otherwise this cast throws.
        final Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int actualHeight = displayMetrics.heightPixels;
        if (listener != null) {
            // Reports visible when the offered height is more than 20% below the display height.
            // With a 2000 px display, an offered 1500 leaves 500 > 400, so visible; 1700 leaves
            // 300, so not visible.
            listener.onKeyboardStateChanged(actualHeight - proposedHeight > 0.2 * actualHeight ? true : false);

        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(final OnKeyboardVisibilityListener listener) {
        this.listener = listener;
    }
}
