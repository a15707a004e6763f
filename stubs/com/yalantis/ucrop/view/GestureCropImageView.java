/*
 * Stand-in for uCrop's GestureCropImageView (see com.yalantis.ucrop.UCrop): the image drawn
 * through its image matrix, and the crop box of the target ratio centred in the view. The image
 * starts out filling the box; it can be rotated, and it is brought back to cover the box.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class GestureCropImageView extends ImageView {
    final RectF cropRect = new RectF();
    OverlayView overlay;
    private float targetAspectRatio;

    GestureCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        layoutCropBox(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutCropBox(true);
    }

    public Bitmap getViewBitmap() {
        Drawable d = getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    public float getTargetAspectRatio() {
        return targetAspectRatio;
    }

    /** Sets the crop box's ratio; 0 takes the image's own ratio. */
    public void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
        layoutCropBox(false);
    }

    /**
     * Lays out the largest box of the target ratio inside the view, less a margin; with
     * fillImage the image is scaled to just fill it and centred on it.
     */
    private void layoutCropBox(boolean fillImage) {
        Bitmap b = getViewBitmap();
        if (b != null && targetAspectRatio <= 0) targetAspectRatio = (float) b.getWidth() / b.getHeight();
        float margin = 16 * getResources().getDisplayMetrics().density;
        float aw = getWidth() - 2 * margin, ah = getHeight() - 2 * margin;
        if (b == null || aw <= 0 || ah <= 0) return;
        float w = aw, h = aw / targetAspectRatio;
        if (h > ah) {
            h = ah;
            w = ah * targetAspectRatio;
        }
        cropRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (fillImage) {
            float s = Math.max(w / b.getWidth(), h / b.getHeight());
            Matrix m = new Matrix();
            m.postScale(s, s);
            m.postTranslate(cropRect.centerX() - b.getWidth() * s / 2, cropRect.centerY() - b.getHeight() * s / 2);
            setViewMatrix(m);
        }
        if (overlay != null) overlay.invalidate();
    }

    /** The image matrix plus the padding: from the bitmap's pixels to this view's coordinates. */
    private Matrix viewMatrix() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    private void setViewMatrix(Matrix m) {
        Matrix im = new Matrix(m);
        im.postTranslate(-getPaddingLeft(), -getPaddingTop());
        setImageMatrix(im);
    }

    public float getCurrentScale() {
        float[] v = new float[9];
        getImageMatrix().getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    public float getCurrentAngle() {
        float[] v = new float[9];
        getImageMatrix().getValues(v);
        return (float) -Math.toDegrees(Math.atan2(v[Matrix.MSKEW_X], v[Matrix.MSCALE_X]));
    }

    /** Turns the image by the angle in degrees around the crop box's centre. */
    public void postRotate(float degrees) {
        Matrix m = viewMatrix();
        m.postRotate(degrees, cropRect.centerX(), cropRect.centerY());
        setViewMatrix(m);
    }

    /** Scales and moves the image, as little as it takes, so that it covers the crop box. */
    public void setImageToWrapCropBounds() {
        Bitmap b = getViewBitmap();
        if (b == null || cropRect.isEmpty()) return;
        Matrix m = viewMatrix();
        RectF box = boxInImage(m);
        float k = Math.max(box.width() / b.getWidth(), box.height() / b.getHeight());
        if (k > 1f) {
            m.postScale(k, k, cropRect.centerX(), cropRect.centerY());
            box = boxInImage(m);
        }
        float dx = box.left < 0 ? box.left : Math.max(0f, box.right - b.getWidth());
        float dy = box.top < 0 ? box.top : Math.max(0f, box.bottom - b.getHeight());
        m.preTranslate(dx, dy);
        setViewMatrix(m);
    }

    /** The bounds, in the bitmap's pixels, of the crop box under the view matrix m. */
    private RectF boxInImage(Matrix m) {
        Matrix inverse = new Matrix();
        m.invert(inverse);
        RectF box = new RectF(cropRect);
        inverse.mapRect(box);
        return box;
    }

    /** Animations are not played here, so there is nothing to cancel. */
    public void cancelAllAnimations() {
    }

    /** The image inside the crop box, at the image's own resolution. */
    public Bitmap crop() {
        Bitmap b = getViewBitmap();
        if (b == null || cropRect.isEmpty()) throw new IllegalStateException("图还没载好");
        float s = getCurrentScale();
        Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(cropRect.width() / s)),
                Math.max(1, Math.round(cropRect.height() / s)), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.scale(1 / s, 1 / s);
        c.translate(-cropRect.left, -cropRect.top);
        c.concat(viewMatrix());
        c.drawBitmap(b, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
