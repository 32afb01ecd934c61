/*
 * Builds a discovery block at the top of a screen: one featured entry shown large, optionally
 * followed by a row of smaller artwork tiles. DiscoverySelection.select chooses the featured and
 * secondary entries. append lays out phone or TV variants of both. On TV, hero hands a featured
 * entry without an http(s) backdrop to posterFeature. Every focusable card or button opens its
 * entry through the supplied Navigation, and SkylineTheme supplies the tile backgrounds and the
 * focus frame.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.util.ArrayList;
import java.util.List;

final class SkylineDiscovery {
	private SkylineDiscovery() {
	}

	private static int dp(Activity a, int value) {
		return Ui.dp(a, value);
	}

	/**
	 * Null becomes the empty string and other values are trimmed, so whitespace-only metadata
	 * counts as empty wherever this is tested.
	 */
	private static String safe(String value) {
		if (value == null) return "";
		return value.trim();
	}

	/**
	 * Only absolute http or https URLs count as loadable artwork; null, empty and any other scheme
	 * return false.
	 */
	private static boolean image(String url) {
		return url != null && (url.startsWith("https://") || url.startsWith("http://"));
	}

	/**
	 * The size goes straight to setTextSize, which reads it as scaled pixels; bold selects the
	 * medium sans-serif family rather than a bold style.
	 */
	private static TextView text(Activity a, String body, int sp, int color, boolean bold) {
		TextView view = new TextView(a);
		view.setText(body);
		view.setTextSize(sp);
		view.setTextColor(color);
		view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
		return view;
	}

	/**
	 * Adds nothing when no featured entry is picked, and stops after the hero when there are no
	 * secondary entries or none with usable artwork.
	 */
	static void append(
			Activity a,
			LinearLayout parent,
			List<Model.Entry> rows,
			List<Model.Entry> movies,
			List<Model.Entry> series,
			PremiumScreens.Navigation navigation) {
		DiscoverySelection.Picks picks = DiscoverySelection.select(rows, movies, series);
		if (picks.featured == null) return;
		boolean phone = MobileScreens.enabled(a);
		// Phones wrap the hero in a padded vertical frame with a fixed 360dp height; TV adds it
		// straight to parent with a height derived from the screen.
		if (phone) {
			LinearLayout frame = new LinearLayout(a);
			frame.setOrientation(LinearLayout.VERTICAL);
			frame.setPadding(dp(a, 16), dp(a, 12), dp(a, 16), 0);
			parent.addView(frame);
			hero(a, frame, picks.featured, navigation, 360);
		} else {
			int screenHeight = a.getResources().getConfiguration().screenHeightDp;
			// TV hero height is 44% of the screen height clamped to 170..340dp: 540dp gives 237,
			// 300dp gives 132 raised to 170, and 1000dp gives 440 capped at 340.
			hero(a, parent, picks.featured, navigation, Math.min(340, Math.max(170, screenHeight * 44 / 100)));
		}
		List<Model.Entry> tiles = picks.secondary;
		if (tiles.isEmpty()) return;
		if (phone) {
			// On phones the row is shown only when every tile has backdrop art.
			boolean allArtwork = true;
			for (Model.Entry item : tiles) {
				if (!image(item.backdrop)) { allArtwork = false; break; }
			}
			if (!allArtwork) return;
		} else {
			// TV instead keeps only the tiles that have backdrop art, so a partly illustrated list
			// still yields a shorter row.
			List<Model.Entry> artwork = new ArrayList<Model.Entry>();
			for (Model.Entry item : tiles) if (image(item.backdrop)) artwork.add(item);
			if (artwork.isEmpty()) return;
			tiles = artwork;
		}
		LinearLayout row = new LinearLayout(a);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(phone ? dp(a, 16) : 0, dp(a, 8), phone ? dp(a, 16) : 0, dp(a, 8));
		parent.addView(row, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(a, phone ? 134 : 112)));
		// Phones show at most two tiles; TV shows every tile that passed the filter.
		int visible = phone ? Math.min(2, tiles.size()) : tiles.size();
		for (int i = 0; i < visible; i++) {
			final Model.Entry it = tiles.get(i);
			FrameLayout card = new FrameLayout(a);
			card.setBackground(SkylineTheme.tile(SkylineTheme.CARD, dp(a, 6)));
			card.setClipToOutline(true);
			card.setFocusable(true);
			card.setClickable(true);
			// Focus lands on the whole card rather than its children, so D-pad moves go from tile
			// to tile.
			card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			card.setContentDescription(it.name + ", " + ("series".equals(it.type) ? "Series" : "Film"));
			// Zero width with weight 1 splits the row equally among the visible cards.
			LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			if (i > 0) cardLayout.leftMargin = dp(a, 12);
			row.addView(card, cardLayout);
			boolean backdrop = image(it.backdrop);
			ImageView art = new ImageView(a);
			art.setScaleType(backdrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			card.addView(art, new FrameLayout.LayoutParams(
					backdrop ? FrameLayout.LayoutParams.MATCH_PARENT : dp(a, phone ? 70 : 110),
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			if (backdrop) {
				// The backdrop is decoded at 560x315, a 16:9 size, and center-cropped to fill the
				// card.
				Glide.with(a).load(ArtworkQuality.backdrop(it.backdrop)).override(560, 315).format(DecodeFormat.PREFER_ARGB_8888).centerCrop().into(art);
			} else if (image(it.logo)) {
				PosterArtwork.load(a, it.logo).override(220, 330).fitCenter().into(art);
			}
			// The scrim is added after the artwork and before the label, so the label draws above
			// the gradient.
			View scrim = new View(a);
			scrim.setBackground(new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] {0xfa102db2, 0x55102db2, 0x00000000}));
			card.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			TextView label = text(a, it.name, phone ? 13 : 17, SkylineTheme.WHITE, true);
			label.setMaxLines(2);
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setPadding(dp(a, 13), 0, dp(a, 13), dp(a, 12));
			card.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			card.setOnClickListener(v -> navigation.open(it));
			card.setOnFocusChangeListener((v, hasFocus) -> SkylineTheme.focusFrame(card, hasFocus));
		}
		// Ids are assigned in a separate pass first, because each card's focus targets refer to
		// its neighbours' ids.
		for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setId(View.generateViewId());
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			// Left and right move to the adjacent card; the first card's left target and the last
			// card's right target are the cards themselves, so horizontal moves stay inside the
			// row.
			child.setNextFocusLeftId(row.getChildAt(Math.max(0, i - 1)).getId());
			child.setNextFocusRightId(row.getChildAt(Math.min(row.getChildCount() - 1, i + 1)).getId());
		}
	}

	/**
	 * Builds a hero with artwork, gradient shading and a bottom-aligned text panel; heightDp sets
	 * the container height and decides the title size and whether the description appears.
	 */
	static void hero(Activity a, LinearLayout parent, final Model.Entry selected, PremiumScreens.Navigation navigation, int heightDp) {
		boolean phone = MobileScreens.enabled(a);
		// On TV an entry without a backdrop is shown as a poster card instead.
		if (!phone && !image(selected.backdrop)) {
			posterFeature(a, parent, selected, navigation, heightDp);
			return;
		}
		FrameLayout hero = new FrameLayout(a);
		hero.setBackground(SkylineTheme.tile(SkylineTheme.CARD, dp(a, 7)));
		// Only the phone hero clips its content to the rounded background.
		hero.setClipToOutline(phone);
		hero.setClipChildren(false);
		parent.addView(hero, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(a, heightDp)));
		boolean backdrop = image(selected.backdrop);
		ImageView art = new ImageView(a);
		art.setScaleType(backdrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams artLayout = new FrameLayout.LayoutParams(
				backdrop || phone ? FrameLayout.LayoutParams.MATCH_PARENT : dp(a, 180),
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		if (!backdrop && !phone) artLayout.rightMargin = dp(a, 28);
		hero.addView(art, artLayout);
		// The decode size follows the layout, 720x900 portrait on phones and 1280x720 on TV;
		// dontAnimate shows the bitmap without a fade.
		if (backdrop) Glide.with(a).load(ArtworkQuality.backdrop(selected.backdrop)).dontAnimate().override(phone ? 720 : 1280, phone ? 900 : 720).format(DecodeFormat.PREFER_ARGB_8888).centerCrop().into(art);
		else if (image(selected.logo)) PosterArtwork.load(a, selected.logo).override(360, 540).fitCenter().into(art);
		// The shade runs bottom-to-top on phones and left-to-right on TV, placing the opaque end
		// of the gradient behind the text panel.
		View shade = new View(a);
		shade.setBackground(new GradientDrawable(
				phone ? GradientDrawable.Orientation.BOTTOM_TOP : GradientDrawable.Orientation.LEFT_RIGHT,
				phone ? new int[] { 0xff101952, 0xe8102db2, 0x26102db2 }
						: new int[] { 0xff152b92, 0xe9152b92, 0x55152b92, 0x00152b92 }));
		hero.addView(shade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (!phone) {
			// TV adds a 38dp gradient strip along the bottom edge, above the side shade.
			View bottom = new View(a);
			bottom.setBackground(new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xe6152b92, 0x00152b92 }));
			hero.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					dp(a, 38), Gravity.BOTTOM));
		}
		LinearLayout details = new LinearLayout(a);
		details.setOrientation(LinearLayout.VERTICAL);
		details.setGravity(Gravity.BOTTOM);
		details.setPadding(dp(a, phone ? 20 : 30), dp(a, 16), dp(a, 20), dp(a, phone ? 22 : 24));
		// The TV panel is 53% of the display width in pixels but never narrower than 330dp; a
		// 1920px-wide display gives 1017px.
		int panelWidth = phone ? FrameLayout.LayoutParams.MATCH_PARENT : Math.max(dp(a, 330), (int) (a.getResources().getDisplayMetrics().widthPixels * 0.53f));
		hero.addView(details, new FrameLayout.LayoutParams(panelWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.BOTTOM));
		details.addView(text(a, "series".equals(selected.type) ? "Discover series" : "Discover movies", 12, SkylineTheme.ACCENT, false));
		// The title is 26sp for heroes under 200dp, otherwise 30sp on phones and 37sp on TV.
		TextView name = text(a, selected.name, heightDp < 200 ? 26 : phone ? 30 : 37, SkylineTheme.WHITE, true);
		name.setMaxLines(2);
		name.setEllipsize(TextUtils.TruncateAt.END);
		details.addView(name);
		List<String> metaParts = new ArrayList<String>();
		// Year, genre and duration are trimmed and blanks dropped, so "2021", null and " 1h 50m "
		// join to "2021  ·  1h 50m".
		for (String item : new String[] { selected.year, selected.genre, selected.duration }) if (!safe(item).isEmpty()) metaParts.add(safe(item));
		if (!metaParts.isEmpty()) {
			TextView meta = text(a, TextUtils.join("  ·  ", metaParts), 12, SkylineTheme.MUTED, false);
			meta.setMaxLines(1);
			meta.setEllipsize(TextUtils.TruncateAt.END);
			details.addView(meta);
		}
		// The description needs a hero of 220dp or taller, which on TV means a screen at least
		// 500dp high; the 360dp phone hero always qualifies when text exists.
		if (heightDp >= 220 && !safe(selected.description).isEmpty()) {
			TextView copy = text(a, selected.description, 13, SkylineTheme.WHITE, false);
			copy.setMaxLines(phone ? 2 : 3);
			copy.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			copyLayout.topMargin = dp(a, 8);
			details.addView(copy, copyLayout);
		}
		TextView action = text(a, "View details", 14, SkylineTheme.HEADER, true);
		action.setGravity(Gravity.CENTER);
		action.setFocusable(true);
		action.setClickable(true);
		action.setContentDescription("View details for " + selected.name);
		action.setBackground(SkylineTheme.tile(SkylineTheme.WHITE, dp(a, SkylineTheme.CARD_RADIUS - 3)));
		LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(dp(a, 133), dp(a, 40));
		actionLayout.topMargin = dp(a, 12);
		details.addView(action, actionLayout);
		// When focused, the button switches to the soft accent fill and gains the focus frame;
		// losing focus restores the white fill.
		action.setOnFocusChangeListener((v, hasFocus) -> {
			action.setBackground(SkylineTheme.tile(hasFocus ? SkylineTheme.ACCENT_SOFT : SkylineTheme.WHITE, dp(a, SkylineTheme.CARD_RADIUS - 3)));
			SkylineTheme.focusFrame(action, hasFocus);
		});
		action.setOnClickListener(v -> navigation.open(selected));
	}

	/**
	 * Builds the TV fallback: a rounded card with a 2:3 poster on the left, and the title,
	 * metadata, optional description and action button beside it.
	 */
	private static void posterFeature(Activity a, LinearLayout parent, final Model.Entry selected, PremiumScreens.Navigation navigation, int heightDp) {
		// Height is clamped to 170..260dp. With heightDp 237 the card is 237dp, and the poster is
		// 209dp tall and 139dp wide after integer division.
		int height = Math.max(170, Math.min(260, heightDp));
		LinearLayout card = new LinearLayout(a);
		card.setGravity(Gravity.CENTER_VERTICAL);
		card.setPadding(dp(a, 14), dp(a, 14), dp(a, 22), dp(a, 14));
		card.setBackground(SkylineTheme.tile(SkylineTheme.CARD, dp(a, SkylineTheme.CARD_RADIUS)));
		parent.addView(card, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(a, height)));
		// Subtracting 28 leaves room for the card's 14dp top and bottom padding.
		int posterHeight = height - 28;
		int posterWidth = posterHeight * 2 / 3;
		ImageView poster = new ImageView(a);
		poster.setContentDescription("Poster artwork for " + selected.name);
		poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
		poster.setClipToOutline(true);
		poster.setBackground(SkylineTheme.tile(SkylineTheme.CARD, dp(a, 5)));
		card.addView(poster, new LinearLayout.LayoutParams(dp(a, posterWidth), dp(a, posterHeight)));
		// Without an http(s) logo the poster shows only its rounded card background.
		if (image(selected.logo)) PosterArtwork.load(a, selected.logo).override(360, 540).format(DecodeFormat.PREFER_ARGB_8888).centerCrop().into(poster);
		LinearLayout details = new LinearLayout(a);
		details.setOrientation(LinearLayout.VERTICAL);
		details.setPadding(dp(a, 24), 0, 0, 0);
		card.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		TextView name = text(a, selected.name, height < 220 ? 25 : 33, SkylineTheme.WHITE, true);
		name.setMaxLines(2);
		name.setEllipsize(TextUtils.TruncateAt.END);
		details.addView(name);
		List<String> metaParts = new ArrayList<String>();
		for (String item : new String[] { selected.year, selected.genre, selected.duration }) if (!safe(item).isEmpty()) metaParts.add(safe(item));
		if (!metaParts.isEmpty()) {
			TextView meta = text(a, TextUtils.join("  ·  ", metaParts), 13, SkylineTheme.MUTED, false);
			meta.setMaxLines(1);
			meta.setEllipsize(TextUtils.TruncateAt.END);
			details.addView(meta);
		}
		// The description shows only when the clamped height is 220dp or more, that is for
		// heightDp from 220 up to the 260 cap.
		if (height >= 220 && !safe(selected.description).isEmpty()) {
			TextView copy = text(a, selected.description, 14, SkylineTheme.MUTED, false);
			copy.setMaxLines(2); copy.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			copyLayout.topMargin = dp(a, 8); details.addView(copy, copyLayout);
		}
		TextView action = text(a, "View details", 14, SkylineTheme.HEADER, true);
		action.setGravity(Gravity.CENTER);
		action.setFocusable(true);
		action.setClickable(true);
		action.setContentDescription("View details for " + selected.name);
		action.setBackground(SkylineTheme.tile(SkylineTheme.WHITE, dp(a, SkylineTheme.CARD_RADIUS - 3)));
		LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(dp(a, 133), dp(a, 40));
		actionLayout.topMargin = dp(a, 12);
		details.addView(action, actionLayout);
		// Unlike hero, this focus listener only toggles the frame and keeps the white fill.
		action.setOnFocusChangeListener((v, f) -> SkylineTheme.focusFrame(action, f));
		action.setOnClickListener(v -> navigation.open(selected));
	}
}
