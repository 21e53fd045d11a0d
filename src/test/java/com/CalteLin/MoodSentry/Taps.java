/*
 * Gives a view two down/up pairs 100 ms apart, each up 10 ms after its down, at point (5, 5), then
 * idles so that the double-tap handlers' posted work runs.
 */
package com.CalteLin.MoodSentry;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

/** Touches given to a view as a finger would give them. */
public final class Taps {

    private Taps() {
    }

    /** Two quick taps (down, up), 100 ms apart. */
    public static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        ShadowLooper.idleMainLooper();
    }
}
