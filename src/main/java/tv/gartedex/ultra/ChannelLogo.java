/*
 * Shows a channel's logo on a rounded tile, with an upper-case text label made from the channel
 * name until an image has loaded. bind builds the label, then either loads the entry's own http(s)
 * logo through Glide or asks ChannelLogoCatalog for a packaged URL and loads that when the answer
 * arrives. A generation counter is bumped by each new bind and by recycle, and both the catalog
 * callback and the Glide listener check it, so results for an earlier binding are ignored.
 * boundKey makes a rebind with unchanged inputs do nothing.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Channel logo view that shows a text label built from the channel name until
 * a provider logo has loaded.
 */
public final class ChannelLogo extends FrameLayout {
    private final ImageView image;
    private final TextView fallback;
    /**
     * Joins every input that affects what is shown. Null forces the next bind to redo all the
     * work.
     */
    private String boundKey;
    /**
     * The catalog callback and Glide listener capture the value current when they start and
     * compare it to this one.
     */
    private int bindingGeneration = 0;

    public ChannelLogo(Activity a) {
        super(a);
        setClipToOutline(true);
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF182D86);
        bg.setCornerRadius(dp(a, 6));
        setBackground(bg);

        image = new ImageView(a);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(dp(a, 3), dp(a, 4), dp(a, 3), dp(a, 4));
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        fallback = new TextView(a);
        fallback.setTextColor(0xFFF6F6FA);
        fallback.setTextSize(12);
        fallback.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        fallback.setGravity(Gravity.CENTER);
        fallback.setMaxLines(2);
        fallback.setPadding(dp(a, 4), 0, dp(a, 4), 0);
        // The label is added after the image, so it is drawn above it.
        addView(fallback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private static int dp(Activity a, int v) { return Ui.dp(a, v); }

    public static boolean providerLogos(Activity a) {
        return a.getSharedPreferences("gartedex_display", Activity.MODE_PRIVATE)
                .getBoolean("provider_logos", true);
    }

    public void bind(Activity a, Model.Entry entry) {
        boolean enabled = providerLogos(a);
        // NUL separators keep the fields apart. The preference is part of the key, so toggling
        // provider logos rebinds even for the same entry.
        String key = entry.id + "\0" + entry.name + "\0" + entry.category
                + "\0" + entry.logo + "\0" + enabled;
        if (key.equals(boundKey)) return;
        boundKey = key;
        int generation = ++bindingGeneration;
        // Cancels any earlier request for this ImageView so a late image cannot land on the new
        // binding.
        Glide.with(a).clear(image);
        image.setImageDrawable(null);

        // Show the text label until a logo has loaded.
        fallback.setVisibility(VISIBLE);
        image.setVisibility(GONE);

        String name = ChannelDisplay.clean(entry.name)
                .replaceFirst("(?i)^VIP\\s*:\\s*", "");
        StringBuilder compact = new StringBuilder();
        for (String word : name.split("\\s+")) {
            if (word.isEmpty()) continue;
            if (word.matches("(?i)(HD|SD|FHD|UHD|4K|HEVC|50FPS|60FPS|BACKUP)")) continue;
            if (compact.length() != 0) compact.append(' ');
            compact.append(word);
            // Stops once the label passes 13 characters, keeping the word that crossed the limit.
            // For example, "BBC One HD London" skips HD and ends as "BBC One London", which is 14
            // characters.
            if (compact.length() > 13) break;
        }
        // An empty name, or one made only of quality tags, gives "TV".
        String label = compact.length() == 0 ? "TV"
                : compact.toString().trim().toUpperCase(java.util.Locale.UK);
        fallback.setText(label);

        // With provider logos turned off, only the text label shows.
        if (!enabled) return;
        if (entry.logo != null && (entry.logo.startsWith("https://")
                || entry.logo.startsWith("http://"))) {
            loadLogo(a, entry.logo, generation);
            return;
        }

        // The weak reference lets the view be collected if it is dropped before the lookup ends.
        // The generation check skips answers meant for an earlier binding.
        WeakReference<ChannelLogo> reference = new WeakReference<>(this);
        ChannelLogoCatalog.resolve(a.getApplicationContext(), entry.name, entry.category, url -> {
            ChannelLogo view = reference.get();
            if (view == null || view.bindingGeneration != generation) return;
            // The constructor takes an Activity, so the view's context can be cast back to one.
            Activity visible = (Activity) view.getContext();
            if (!visible.isFinishing() && !visible.isDestroyed()) {
                view.loadLogo(visible, url, generation);
            }
        });
    }

    private void loadLogo(Activity a, String url, int generation) {
        image.setVisibility(VISIBLE);
        Glide.with(a).load(url)
                .override(192, 128)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .fitCenter()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target,
                                                boolean first) {
                        // Only the current binding reverts to text. Clearing boundKey makes a
                        // later bind with the same entry try again instead of returning early.
                        if (generation == bindingGeneration) {
                            boundKey = null;
                            fallback.setVisibility(VISIBLE);
                            image.setVisibility(GONE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target,
                                                   DataSource source,
                                                   boolean first) {
                        // Returning true keeps Glide from putting a stale image into the view.
                        if (generation != bindingGeneration) return true;
                        fallback.setVisibility(GONE);
                        image.setVisibility(VISIBLE);
                        return false;
                    }
                }).into(image);
    }

    /**
     * Makes pending catalog callbacks and in-flight loads stale, and clears the key so the next
     * bind always reloads.
     */
    public void recycle(Activity a) {
        boundKey = null;
        bindingGeneration++;
        Glide.with(a).clear(image);
    }
}
