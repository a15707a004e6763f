/*
 * Stand-in for uCrop's OverlayView (see com.yalantis.ucrop.UCrop): draws the crop box that the
 * image view keeps, with the area outside it dimmed and an optional 3x3 grid.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * This view only draws. Unlike uCrop's OverlayView, it handles no touches, so the crop box can
 * never be dragged or resized.
 */
public class OverlayView extends View {
    private final GestureCropImageView image;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dim = new Paint();
    private boolean showCropGrid = true;

    OverlayView(Context context, GestureCropImageView image) {
        super(context);
        this.image = image;
        line.setStyle(Paint.Style.STROKE);
        line.setColor(0xFFFFFFFF);
        line.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        dim.setColor(0x8C000000);
    }

    /** The crop box in this view's coordinates. */
    public RectF getCropViewRect() {
        return new RectF(image.cropRect);
    }

    public void setShowCropGrid(boolean show) {
        showCropGrid = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF r = image.cropRect;
        if (r.isEmpty()) return;
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(r, Path.Direction.CW);
        canvas.drawPath(outside, dim);
        canvas.drawRect(r, line);
        if (!showCropGrid) return;
        for (int i = 1; i < 3; i++) {
            float x = r.left + r.width() * i / 3, y = r.top + r.height() * i / 3;
            canvas.drawLine(x, r.top, x, r.bottom, line);
            canvas.drawLine(r.left, y, r.right, y, line);
        }
    }
}
