// Stand-in for android-maps-utils IconGenerator: draws the text in a white bubble whose tip points down at the
// bottom centre, which is where the anchor (0.5, 1) puts the marker's position.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * The anchor is fixed at (0.5, 1), while the library's anchor follows setRotation. The library's
 * setStyle, setContentView and setTextAppearance are absent here.
 */
public class IconGenerator {

    private final Context context;

    public IconGenerator(Context context) {
        this.context = context;
    }

    public Bitmap makeIcon(CharSequence text) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String label = text == null ? "" : text.toString();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFF222222);
        textPaint.setTextSize(14 * metrics.scaledDensity);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int padding = Math.round(8 * metrics.density);
        int tip = Math.round(6 * metrics.density);
        int width = (int) Math.ceil(textPaint.measureText(label)) + 2 * padding;
        int bubbleHeight = (int) Math.ceil(fm.descent - fm.ascent) + 2 * padding;

        Bitmap bitmap = Bitmap.createBitmap(width, bubbleHeight + tip, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setColor(Color.WHITE);
        float radius = 2 * metrics.density;
        canvas.drawRoundRect(new RectF(0, 0, width, bubbleHeight), radius, radius, bubblePaint);
        Path tipPath = new Path();
        tipPath.moveTo(width / 2f - tip, bubbleHeight);
        tipPath.lineTo(width / 2f + tip, bubbleHeight);
        tipPath.lineTo(width / 2f, bubbleHeight + tip);
        tipPath.close();
        canvas.drawPath(tipPath, bubblePaint);
        canvas.drawText(label, padding, padding - fm.ascent, textPaint);
        return bitmap;
    }

    public float getAnchorU() {
        return 0.5f;
    }

    public float getAnchorV() {
        return 1f;
    }
}
