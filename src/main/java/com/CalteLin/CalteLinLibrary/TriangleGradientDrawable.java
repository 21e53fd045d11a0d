/*
 * Builds a bitmap 95% of the screen wide and 5% of its height, then buildDrawable paints a
 * horizontal gradient, a black separator line and a triangle filled with the start colour into it,
 * returning it as a BitmapDrawable. The constructor casts its context to Activity. Every
 * buildDrawable call paints over the same bitmap, and the draw override is empty, so only the
 * returned drawable shows the result.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

@SuppressWarnings("WeakerAccess")
class TriangleGradientDrawable extends Drawable {
    private final Paint gradientPaint;
    private final Paint fillPaint;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Rect bounds;

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * On a 1080×1920 screen the bitmap is round(1026.0) = 1026 wide and round(96.0) = 96 high.
     */
    TriangleGradientDrawable(Context c) {
        Point screenSize = new Point();
        ((Activity)c).getWindowManager().getDefaultDisplay().getSize(screenSize);
        int maxWidth = (int) java.lang.Math.round(screenSize.x * 0.95);
        int maxHeight = (int) java.lang.Math.round(screenSize.y * 0.05);
        gradientPaint = new Paint();
        fillPaint = new Paint();
        bitmap = Bitmap.createBitmap(maxWidth, maxHeight,
                Bitmap.Config.ARGB_8888);
        bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas = new Canvas(bitmap);
    }

    // Horizontal gradient bar with a separator line and a right-pointing triangle at its right end
    public Drawable buildDrawable(Context c, int startColor, int endColor) {
        final float MARGIN = (float)(canvas.getHeight() * 0.05);
        // 0.866 is close to √3/2, so triangleWidth is the horizontal depth of an equilateral
        // triangle whose vertical side is 0.9 of the bar; with height 96, MARGIN is 4.8,
        // triangleWidth is about 74.8, and the tip lands at x≈1021.2.
        float triangleWidth = (float)(0.90 * canvas.getHeight() * 0.866);
        float triangleBaseX = canvas.getWidth() - MARGIN - triangleWidth;
        float triangleVerticeX = canvas.getWidth() - MARGIN;
        // Equals triangleBaseX, so the triangle's left side is vertical and it points right.
        float triangleOppVerticeX = canvas.getWidth() - MARGIN - triangleWidth;
        // Integer division: a height of 95 gives 47, so the tip sits at or just above the middle.
        float triangleBaseY = canvas.getHeight() / 2;
        float triangleOppVerticeY = canvas.getHeight() - MARGIN;

        gradientPaint.setShader(new LinearGradient(
                0, 0, canvas.getWidth(),
                0, startColor, endColor,
                Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, gradientPaint);
        fillPaint.setColor(Color.BLACK);
        // The separator is one margin left of the triangle and reaches the full canvas height.
        canvas.drawLine(triangleBaseX - MARGIN, 0,
                triangleBaseX - MARGIN, triangleOppVerticeY + MARGIN, fillPaint);
        fillPaint.setColor(startColor);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        Path trianglePath = new Path();
        trianglePath.setFillType(Path.FillType.EVEN_ODD);
        trianglePath.moveTo(triangleBaseX,MARGIN);
        trianglePath.lineTo(triangleVerticeX,triangleBaseY);
        trianglePath.lineTo(triangleOppVerticeX,triangleOppVerticeY);
        trianglePath.lineTo(triangleBaseX,MARGIN);
        trianglePath.close();

        canvas.drawPath(trianglePath,fillPaint);

        return new BitmapDrawable(c.getResources(), bitmap);
    }

    public void draw(Canvas cv) {
    }
}
