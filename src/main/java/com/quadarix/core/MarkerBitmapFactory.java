/*
 * Composes a marker bitmap from a scaled marker image and a rounded pill badge that holds either a
 * text label or an icon, placed by the style's anchor. createMarkerBitmap sizes the pill, works
 * out margins for the image and the pill, and allocates a bitmap large enough for both. It then
 * draws the image and hands the pill to drawLabel or drawIconImage. It returns null when the style
 * has neither a label nor an icon.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

abstract class MarkerBitmapFactory {

    /**
     * Text size, padding and icon size are multiplied by density, while the marker image size and
     * the margin are used as given.
     */
    static Bitmap createMarkerBitmap(MarkerStyle markerStyle, boolean alignLocationIcon) {
        final float density = markerStyle.getDensity();
        final Size iconBitmapSize = new Size(markerStyle.getWidth(), markerStyle.getHeight());
        final PointF iconAnchor = markerStyle.getAnchor().getAnchorPoint();
        final TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTypeface(markerStyle.getTypeface());
        paint.setColor(markerStyle.getTextColor());
        paint.setTextSize(markerStyle.getTextSize() * density);

        final float pillPadding = markerStyle.getPadding() * density;
        final float padding = pillPadding * 2;
        final int margin = Math.round(markerStyle.getMargin());
        String markerText = markerStyle.getLabel();

        float pillWidth;
        float pillHeight;
        // Width and height are the text bounds plus twice the padding, and the width is raised to
        // the height so short text makes a circle. With padding 4 at density 2 (16 extra), text
        // bounds of 10 by 20 give 26 by 36, widened to 36 by 36.
        if (markerText != null) {
            // Text badge/pill
            Rect bounds = new Rect();
            paint.getTextBounds(markerText, 0, markerText.length(), bounds);
            pillWidth = bounds.width() + padding;
            pillHeight = bounds.height() + padding;
            if (pillWidth < pillHeight) {
                pillWidth = pillHeight;
            }

        } else {
            // Icon badge
            if (markerStyle.getIcon() == null) {
                return null;
            }

            Rect bounds = new Rect(0, 0, markerStyle.getIcon().getWidth(), markerStyle.getIcon().getHeight());
            // The icon pill is one padding plus half the scaled icon: a 24 px icon at density 2
            // with 8 px padding gives 8 + 24 = 32.
            pillHeight = pillPadding + ((bounds.height() * density) / 2);
            pillWidth = pillPadding + ((bounds.width() * density) / 2);
        }

        // Calculate badge position (relative to icon image)
        int imageMarginLeft = margin;
        int imageMarginTop = margin;
        int pillMarginLeft = margin;
        int pillMarginTop = margin;

        // When the anchor x matches bottomLeft's, the image shifts; otherwise the pill shifts. In
        // that other branch, an image 40 wide with anchor x 1 and a pill 36 wide puts the pill at
        // margin + 40 − 18 = margin + 22. Vertically, a y matching bottomLeft's shifts the pill,
        // otherwise the image.
        if (iconAnchor.x == MPBadgePosition.bottomLeft.getAnchorPoint().x) {
            imageMarginLeft += Math.round((pillWidth / 2) - (iconBitmapSize.width * iconAnchor.x));
        } else {
            pillMarginLeft += Math.round((iconBitmapSize.width * iconAnchor.x) - (pillWidth / 2));
        }
        if (iconAnchor.y == MPBadgePosition.bottomLeft.getAnchorPoint().y) {
            pillMarginTop += Math.round((iconBitmapSize.height * iconAnchor.y) - (pillHeight / 2));
        } else {
            imageMarginTop += Math.round((pillHeight / 2) - (iconBitmapSize.height * iconAnchor.y));
        }

        PointF pos = new PointF(pillMarginLeft, pillMarginTop);

        // Build and draw the bitmap
        Size size = new Size(
                (pillWidth / 2f + iconBitmapSize.width * Math.max(iconAnchor.x, 1 - iconAnchor.x) + margin * 2),
                pillHeight / 2f + iconBitmapSize.height * Math.max(iconAnchor.y, 1 - iconAnchor.y) + margin * 2
        );

        // Each side is half the pill, plus the image extent on the anchor's longer side, plus a
        // margin at both ends. For example, width 40 with anchor x 0.5, a pill 36 wide and margin
        // 2 gives 18 + 20 + 4 = 42.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(size.width), Math.round(size.height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(markerStyle.getMarkerImage(), Math.round(iconBitmapSize.width), Math.round(iconBitmapSize.height), true);
        final Bitmap scaledBitmap1 = scaledBitmap;
        // The image is drawn first, so the pill painted afterwards overlaps it.
        canvas.drawBitmap(scaledBitmap1, imageMarginLeft, imageMarginTop, new Paint());

        RectF rect = new RectF(pos.x, pos.y, pos.x + pillWidth, pos.y + pillHeight);

        Paint pillPaint = new Paint();
        pillPaint.setAntiAlias(true);
        pillPaint.setColor(markerStyle.getBackgroundColor());
        if (markerText != null) {
            drawLabel(markerText, paint, pillPaint, markerStyle.getTypeface(), rect, canvas);

        } else {
            drawIconImage(pillPaint, rect, canvas, markerStyle.getIcon());
        }

        // The bitmap's density is set only when alignLocationIcon is true, rounded to an int.
        if (alignLocationIcon) {
            bitmap.setDensity(Math.round(density));
        }
        return bitmap;
    }

    /**
     * A radius of half the shorter side gives fully round ends. The bounds are overwritten by
     * getTextBounds, and the text is centred by offsetting with their exact centre, because
     * drawText positions text at its baseline.
     */
    private static void drawLabel(String label, TextPaint labelPaint, Paint pillPaint, Typeface font, RectF rect, Canvas canvas) {
        Rect bounds = new Rect(
                Math.round(rect.left),
                Math.round(rect.top),
                Math.round(rect.right),
                Math.round(rect.bottom));

        float r = Math.min(rect.height(), rect.width()) / 2f;
        canvas.drawRoundRect(rect, r, r, pillPaint);

        labelPaint.getTextBounds(label, 0, label.length(), bounds);
        labelPaint.setTypeface(font);

        float x = rect.centerX() - bounds.exactCenterX();
        float y = rect.centerY() - bounds.exactCenterY();
        canvas.drawText(label, x, y, labelPaint);
    }

    /**
     * Paints the pill with the same fully rounded radius, then scales the icon into the whole pill
     * rectangle.
     */
    private static void drawIconImage(Paint pillPaint, RectF rect, Canvas canvas, Bitmap iconBitmap) {

        float r = Math.min(rect.height(), rect.width()) / 2f;
        canvas.drawRoundRect(rect, r, r, pillPaint);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);

        // Probably suboptimal - might want to clip the icon not scale to fit?
        canvas.drawBitmap(iconBitmap, null, rect, p);
    }

    /**
     * A mutable pair of float width and height, used for the marker image size and the output
     * bitmap size.
     */
    private static class Size {
        public float width;
        public float height;

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "Size{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
}
