/*
 * Samples a 32x32 decode of the artwork on a coarse grid and averages its color. It then paints a
 * darkened, clamped version of that average as the first stop of a rounded diagonal gradient
 * behind the hero frame. The work happens in an asynchronous Glide callback, so the view is
 * checked for attachment before it is touched.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/** Applies a cheap, bounded ambient color field behind poster artwork. */
public final class ArtworkAmbient {
	private ArtworkAmbient() {}

	/** Decodes a tiny bitmap to avoid loading large backdrops just for color. */
	public static void tint(final Activity activity, final FrameLayout hero, final String url) {
		// Only http and https URLs are loaded; a null URL or any other scheme leaves the current
		// background as it is.
		if (url == null || !url.startsWith("https://") && !url.startsWith("http://")) return;
		Glide.with(activity).asBitmap().load(url).override(32, 32).into(new CustomTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
				if (!hero.isAttachedToWindow() || bitmap == null) return;
				// A stride of a twelfth of the size, at least 1, limits the sample count: a
				// 32-pixel width gives stride 2, so 16 columns per row are read.
				int x, y, step = Math.max(1, bitmap.getWidth() / 12);
				int yStep = Math.max(1, bitmap.getHeight() / 12);
				long red = 0, green = 0, blue = 0, count = 0;
				for (y = 0; y < bitmap.getHeight(); y += yStep) for (x = 0; x < bitmap.getWidth(); x += step) {
					int pixel = bitmap.getPixel(x, y);
					red += Color.red(pixel); green += Color.green(pixel); blue += Color.blue(pixel); ++count;
				}
				if (count == 0) return;
				// Each channel average is divided by three, capped and lifted by a small base,
				// which keeps the color dark: an average red of 240 gives 80, capped to 65, plus
				// 16 is 81.
				int midColor = Color.rgb((int) Math.min(65L, red / count / 3L) + 16,
					(int) Math.min(65L, green / count / 3L) + 18,
					(int) Math.min(85L, blue / count / 3L) + 23);
				GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
					new int[]{ midColor, SkylineTheme.CARD, SkylineTheme.BACKGROUND });
				background.setCornerRadius(Ui.dp(activity, 7));
				hero.setBackground(background);
			}
			@Override public void onLoadCleared(Drawable placeholder) {}
		});
	}
}
