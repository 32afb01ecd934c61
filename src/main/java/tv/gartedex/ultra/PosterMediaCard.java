/*
 * A focusable vertical card that shows a 2:3 poster image above a two-line title and a single-line
 * year. The constructor builds the views once, and bind() refills them for each entry. bind() and
 * release() both cancel the image's Glide request, so a reused card never shows a stale poster.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

/** Focusable poster card showing artwork, title and year. */
final class PosterMediaCard extends LinearLayout {
    private final Activity activity;
    private final ImageView image;
    private final TextView title;
    private final TextView year;
    private final int artworkWidth;

    PosterMediaCard(Activity activity, int widthDp) {
        super(activity);
        this.activity = activity;
        // Decoded width in pixels is twice the card's pixel width, clamped to 240–600; at 120dp
        // and density 2 that is 480, and at 200dp it is capped at 600.
        artworkWidth = Math.min(600, Math.max(240, Ui.dp(activity, widthDp) * 2));
        setOrientation(VERTICAL);
        setFocusable(true);
        setClickable(true);
        // The card takes focus as one unit, so its child views never take focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(Ui.shape(0xFF193B91, 8, activity));
        image.setClipToOutline(true);
        // Image height is 1.5 times the width in dp with integer division, so 125dp becomes 187dp.
        addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, widthDp * 3 / 2)));
        title = Ui.text(activity, "", 13, 0xFFF6F6FA, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.TOP);
        title.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 6),
                Ui.dp(activity, 2), 0);
        addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 40)));
        year = Ui.text(activity, "", 11, 0xFFBFC5D0, false);
        year.setSingleLine(true);
        addView(year, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 18)));
        setOnFocusChangeListener((view, focused) -> SkylineTheme.focusFrame(this, focused));
    }

    void bind(Model.Entry entry, Runnable action) {
        title.setText(entry.name);
        setContentDescription(entry.name);
        year.setText(entry.year == null ? "" : entry.year);
        image.setContentDescription("Poster artwork for " + entry.name);
        // Cancels any earlier request first, so a slow load for a previous entry cannot fill this
        // card later.
        Glide.with(activity).clear(image);
        image.setImageDrawable(null);
        String posterUrl = entry.logo == null ? "" : entry.logo;
        // Only http(s) logos are loaded; any other value leaves the image empty over its
        // background shape.
        if (posterUrl.startsWith("https://") || posterUrl.startsWith("http://")) {
            PosterArtwork.load(activity, posterUrl)
                    // Request artwork at the card's 2:3 poster size
                    .override(artworkWidth, artworkWidth * 3 / 2)
                    .format(DecodeFormat.PREFER_ARGB_8888).dontAnimate().centerCrop()
                    .into(image);
        }
        SearchOverlay.activate(this, action);
    }

    void release() {
        Glide.with(activity).clear(image);
        image.setImageDrawable(null);
    }
}
