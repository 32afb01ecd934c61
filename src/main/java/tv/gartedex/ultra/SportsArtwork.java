/*
 * Loads sport artwork into one ImageView at a time. A bundled fallback image is loaded for the
 * sport, and when the icon is an http(s) URL, guide artwork replaces the fallback if it is wide
 * enough. bindSport releases the previous binding through clear, and a generation counter lets
 * callbacks from superseded requests be ignored.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class SportsArtwork {
	private RequestManager requests;
	private CustomTarget<Bitmap> fallback;
	private CustomTarget<Bitmap> epg;
	private WeakReference<ImageView> boundImage;
	private String boundKey;
	/**
	 * Incremented on every bind and clear; each target captures the value and ignores results once
	 * it has moved on.
	 */
	private int generation;
	/**
	 * Set once guide art is shown, so a later fallback result cannot overwrite it.
	 */
	private boolean epgApplied;

	void bind(Activity a, ImageView image, SportsOnNowPolicy.Event event) {
		bindSport(a, image, event.sport, event.icon);
	}

	void bindSport(Activity a, ImageView image, SportsOnNowPolicy.Sport sport, String icon) {
		if (a.isFinishing() || a.isDestroyed()) return;
		String key = sport + ":" + icon;
		// Rebinding the same sport and icon keeps the current requests and image untouched.
		if (key.equals(boundKey)) return;
		image.setImageDrawable(null);
		clear(a);
		boundKey = key;
		requests = Glide.with(a);
		boundImage = new WeakReference<>(image);
		final int current = ++generation;
		epgApplied = false;
		// Target width is twice the Ui.dp result clamped to 320..960, with a 16:9 height: a result
		// of 480 gives 960x540, and 140 gives 280, raised to 320 with a height of 180.
		final int width = Math.min(960, Math.max(320,
				Ui.dp(a, MobileScreens.enabled(a) ? 224 : 240) * 2));
		final int height = width * 9 / 16;

		fallback = new CustomTarget<Bitmap>(width, height) {
			@Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
				if (current == generation && !epgApplied) image.setImageBitmap(resource);
			}
			@Override public void onLoadCleared(Drawable placeholder) {
				if (current == generation && !epgApplied) image.setImageDrawable(null);
			}
		};
		// NFL gets no bundled fallback; UFC uses a drawable resource and every other sport an
		// asset named after its lower-cased enum name.
		if (sport != SportsOnNowPolicy.Sport.NFL) {
			RequestBuilder<Bitmap> artworkRequest = requests.asBitmap()
				.load(sport == SportsOnNowPolicy.Sport.UFC ? R.drawable.sport_ufc : "file:///android_asset/sports/" + sport.name().toLowerCase(Locale.ROOT) + ".jpg")
				.dontAnimate();
			artworkRequest.centerCrop().into(fallback);
		}

		if (icon.startsWith("https://") || icon.startsWith("http://")) {
			epg = new CustomTarget<Bitmap>(width, height) {
				// Only wide guide artwork replaces the fallback image.
				@Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
					// Guide art must be at least 1.45 times as wide as it is tall: 640x360 passes,
					// 400x300 does not.
					if (current == generation && resource.getWidth() >= resource.getHeight() * 1.45) {
						epgApplied = true;
						image.setImageBitmap(resource);
					}
				}
				@Override public void onLoadCleared(Drawable placeholder) {
					if (current == generation && epgApplied) image.setImageDrawable(null);
				}
			};
			requests.asBitmap().load(icon).dontAnimate().fitCenter().into(epg);
		}
	}

	/**
	 * Works when nothing is bound: null checks skip the image and request clearing, and the
	 * generation still advances so pending callbacks are ignored.
	 */
	void clear(Activity a) {
		ImageView image = boundImage == null ? null : boundImage.get();
		if (image != null) image.setImageDrawable(null);
		boundImage = null;
		boundKey = null;
		++generation;
		if (requests != null) {
			if (fallback != null) requests.clear(fallback);
			if (epg != null) requests.clear(epg);
		}
		fallback = null;
		epg = null;
		requests = null;
	}
}
