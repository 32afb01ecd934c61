/*
 * Computes the scale and offsets that make a bitmap cover a view completely while cropping the
 * overflow; a non-positive size returns the identity.
 */
package tv.gartedex.ultra;

/** Center-crop geometry that preserves artwork aspect ratio while filling a view. */
final class ArtworkBounds {
	/** Returns scale, dx, and dy for filling {@code viewWidth x viewHeight}. */
	static float[] crop(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight) {
		if (bitmapWidth <= 0 || bitmapHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return new float[]{ 1f, 0f, 0f };
		// Example: 500x750 art in a 300x300 view gives scale max(0.6, 0.4)=0.6 and
		// dx=(300-300)/2=0, and because 500 < 937.5, dy stays 0.
		float scale = Math.max(viewWidth / (float) bitmapWidth, viewHeight / (float) bitmapHeight);
		float dx = (viewWidth - bitmapWidth * scale) / 2f;
		// Artwork that is not clearly wider than tall stays top-aligned; wide artwork is centered vertically.
		float dy = bitmapWidth < bitmapHeight * 1.25f ? 0f : (viewHeight - bitmapHeight * scale) / 2f;
		return new float[]{ scale, dx, dy };
	}
}
