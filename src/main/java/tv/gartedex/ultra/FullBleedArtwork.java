/*
 * An ImageView that places its drawable with its own matrix: by default the scale and offsets come
 * from ArtworkBounds.crop, and in contain mode the whole image is fitted and centred. update runs
 * from onDraw and recomputes only when the drawable, view size or intrinsic size has changed.
 * contain and setImageDrawable clear the cached drawable to force a recompute on the next draw.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class FullBleedArtwork extends ImageView {
    private final Matrix crop = new Matrix();
    /**
     * The drawable the current matrix was computed for; null forces a recompute.
     */
    private Drawable last;
    private int width, height, intrinsicWidth, intrinsicHeight;
    private boolean contain;

    FullBleedArtwork(Context context) {
        super(context);
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    void contain(boolean on) {
        contain = on;
        last = null;
        invalidate();
    }

    @Override public void setImageDrawable(Drawable drawable) {
        last = null;
        super.setImageDrawable(drawable);
    }

    private void update() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        int iw = drawable.getIntrinsicWidth(), ih = drawable.getIntrinsicHeight();
        if (drawable == last && width == getWidth() && height == getHeight()
                && intrinsicWidth == iw && intrinsicHeight == ih) return;
        last = drawable;
        width = getWidth(); height = getHeight();
        intrinsicWidth = iw; intrinsicHeight = ih;
        float[] crop = ArtworkBounds.crop(iw, ih, width, height);
        if (contain && intrinsicWidth > 0 && intrinsicHeight > 0) {
            // In a 1920x1080 view, a 1000x1000 image gets scale 1.08, x offset 420 and y offset 0.
            float scale = Math.min(width / (float) intrinsicWidth,
                    height / (float) intrinsicHeight);
            crop = new float[] {scale,
                    (width - intrinsicWidth * scale) / 2f,
                    (height - intrinsicHeight * scale) / 2f};
        }
        // setScale resets the matrix before the translation is added.
        this.crop.setScale(crop[0], crop[0]);
        this.crop.postTranslate(crop[1], crop[2]);
        setImageMatrix(this.crop);
    }

    /**
     * False until a draw has computed the matrix for the current drawable and size.
     */
    boolean hasDrawnArtwork() {
        return last != null && last == getDrawable()
                && width == getWidth() && height == getHeight();
    }

    @Override protected void onDraw(Canvas canvas) {
        update();
        super.onDraw(canvas);
    }
}
