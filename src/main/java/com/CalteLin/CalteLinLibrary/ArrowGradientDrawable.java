/*
 * Builds a bitmap sized from the screen width when constructed, and buildDrawable paints a
 * horizontal gradient, a black separator line and a triangle filled with the start colour into it,
 * then wraps that bitmap in a BitmapDrawable. The constructor casts its context to Activity, so it
 * must be given one. Every buildDrawable call paints over the same bitmap held in the bitmap
 * field. The draw override is empty, so only the returned BitmapDrawable shows the picture.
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

/* Draws a horizontal gradient bar with a separator line and a downward-pointing triangle
   whose base runs along the top of the right end of the bar.
 */
@SuppressWarnings("WeakerAccess")
class ArrowGradientDrawable extends Drawable {
    private final Paint gradientPaint;
    private final Paint fillPaint;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Rect bounds;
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
     * Throws ClassCastException for a context that is not an Activity; for a 1080-pixel-wide
     * screen, width = round(1026.0) = 1026 and height = round(82.08) = 82.
     */
    public ArrowGradientDrawable(Context c) {
        Point screenSize = new Point();
        ((Activity)c).getWindowManager().getDefaultDisplay().getSize(screenSize);
        width = (int) java.lang.Math.round(screenSize.x * 0.95);
        height = (int) java.lang.Math.round(width * 0.08);
        gradientPaint = new Paint();
        fillPaint = new Paint();
        bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        // Covers the whole bitmap, so the gradient rectangle fills it edge to edge.
        bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas = new Canvas(bitmap);
    }

    public Drawable buildDrawable(Context c, int startColor, int endColor) {
        // 1.1547 is close to 2/√3, so triangleWidth is the side of an equilateral triangle whose
        // height is 0.9 of the bar; with height 82, MARGIN is 4.1, the base runs from x≈936.7 to
        // x≈1021.9, and the apex sits at x≈979.3, y≈77.9.
        final float MARGIN = (float)(canvas.getHeight() * 0.05);
        float triangleWidth = (float)(0.90 * canvas.getHeight() * 1.1547);
        float triangleBaseX = canvas.getWidth() - MARGIN - triangleWidth;
        float triangleVerticeX = canvas.getWidth() - MARGIN;
        float triangleOppVerticeX = canvas.getWidth() - MARGIN - (triangleWidth / 2);
        float triangleOppVerticeY = canvas.getHeight() - MARGIN;

        // The gradient runs left to right across the full width, so the triangle at the right end
        // sits on colours near endColor.
        gradientPaint.setShader(new LinearGradient(
                0, 0, canvas.getWidth(),
                0, startColor, endColor,
                Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, gradientPaint);
        fillPaint.setColor(Color.BLACK);
        // The line is one margin left of the triangle's base and ends at triangleOppVerticeY +
        // MARGIN, which equals the canvas height.
        canvas.drawLine(triangleBaseX - MARGIN, 0,
                triangleBaseX - MARGIN, triangleOppVerticeY + MARGIN, fillPaint);
        fillPaint.setColor(startColor);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        Path trianglePath = new Path();
        trianglePath.setFillType(Path.FillType.EVEN_ODD);
        trianglePath.moveTo(triangleBaseX, MARGIN);
        trianglePath.lineTo(triangleVerticeX,MARGIN);
        trianglePath.lineTo(triangleOppVerticeX,triangleOppVerticeY);
        trianglePath.lineTo(triangleBaseX,MARGIN);
        trianglePath.close();

        canvas.drawPath(trianglePath,fillPaint);

        // Each returned drawable wraps the bitmap that later calls paint over again.
        return new BitmapDrawable(c.getResources(), bitmap);
    }

    public void draw(Canvas cv) {
    }
}
