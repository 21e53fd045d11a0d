/*
 * Renders a text string into a bitmap that is as wide as the screen and 30% of its height, by
 * laying out a new TextView with resource-defined size and colours and drawing it onto the
 * bitmap's canvas. renderText returns that same bitmap every time, repainted with the new text.
 * The draw override is empty, so callers use the returned bitmap.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
class TextBannerDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final int width;
    private final int height;

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Needs an Activity context for the cast; on a 1080×1920 screen the bitmap is 1080×576.
     */
    public TextBannerDrawable(Context c) {
        Point screenSize = new Point();
        ((Activity)c).getWindowManager().getDefaultDisplay().getSize(screenSize);
        width = screenSize.x;
        height = (int) java.lang.Math.round(screenSize.y * 0.3);

        bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public Bitmap renderText(Context c, String text) {
        TextView tv = new TextView( c );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams( layoutParams );

        tv.setText( text );
        // getDimension already returns pixels, so the size is set in pixel units to avoid scaling
        // it twice.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(R.dimen.font_image));
        tv.setTextColor(ContextCompat.getColor(c, R.color.msTextColor));
        tv.setBackgroundColor(ContextCompat.getColor(c, R.color.msTextBGColor));
        tv.setGravity(Gravity.CENTER);
        // The view is never attached to a window, so it is laid out by hand to exactly the
        // bitmap's size before drawing; its background colour then covers the whole bitmap.
        tv.layout(0, 0, width, height);
        tv.draw(canvas);

        return bitmap;
    }

    public void draw(Canvas cv) {
   }
}
