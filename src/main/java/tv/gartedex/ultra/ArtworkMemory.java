/*
 * Picks artwork decode widths by whether the device counts as constrained. It frees image memory
 * by walking a view tree and clearing the Glide request and drawable of each ImageView.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Bounds and reclaims poster/backdrop memory for constrained devices. */
final class ArtworkMemory {
	private ArtworkMemory() {}

	/** Treats low-RAM and small-heap devices as constrained. */
	static boolean constrained(Context context) {
		ActivityManager activities = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// A heap limit of 128 MiB or less makes a device constrained, and so does the system
		// low-RAM flag; if the service is null, only the heap test applies.
		return Runtime.getRuntime().maxMemory() <= 128 * 1024 * 1024L
			|| activities != null && activities.isLowRamDevice();
	}

	/** Decode width for detail backdrops, smaller on constrained devices. */
	static int heroWidth(Context context) { return constrained(context) ? 960 : 1280; }

	/** Decode width for rail posters, smaller on constrained devices. */
	static int railWidth(Context context) { return constrained(context) ? 480 : 640; }

	/** Clears Glide requests and drawables of every ImageView below root, using the application context. */
	static void releaseTree(Activity activity, View root) {
		if (root == null) return;
		// Recursion stops at an ImageView, which is cleared, and descends into ViewGroups; any
		// other view is left untouched.
		if (root instanceof ImageView) {
			Glide.with(activity.getApplicationContext()).clear(root);
			((ImageView)root).setImageDrawable(null);
			return;
		}
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)root).getChildCount(); ++i) releaseTree(activity, ((ViewGroup)root).getChildAt(i));
	}

}
