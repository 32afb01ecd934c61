/*
 * Builds the phone-sized screens in code: catalogue tabs for live channels, movies and series,
 * plus movie and series detail pages. render clears the root, adds the shared header, then a body
 * with title, sort and search controls, group chips, and either a channel list or a poster grid,
 * and finally the bottom navigation. Search text and sort order live in static per-tab fields, and
 * any change to them re-runs render with the same arguments, which rebuilds the whole screen.
 * Poster grids record their scroll position per activity, scope, tab, group, query and sort, so
 * returning to the same view restores it. resetPosition marks a tab so its saved positions are
 * dropped the next time a grid for that tab is built.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MobileScreens {
    /**
     * Opaque ARGB colours. BG doubles as the text colour on active chips, so selected chips read
     * as dark text on the ACCENT fill.
     */
    private static final int BG = 0xFF101952, PANEL = 0xFF193B91, ACCENT = 0xFFF2F3F8, WHITE = 0xFFF6F6FA, MUTED = 0xFFBFC5D0;
    /**
     * Per-tab search text. These are static, so they survive every re-render and are shared by all
     * activities in the process; an empty string means no search filter.
     */
    private static String liveQuery = "", movieQuery = "", seriesQuery = "";
    /**
     * Sort flag for each poster tab. true is labelled "New releases" and false "A–Z". The value is
     * passed straight to BrowseCatalogue.select and is also part of the scroll-position key.
     */
    private static boolean movieNewest = true, seriesNewest = true;
    /**
     * Weak keys let an activity's saved positions be collected with the activity. The inner map is
     * keyed by the composed string built in rememberPosition.
     */
    private static final Map<Activity, Map<String, Position>> POSITIONS = new WeakHashMap<>();
    /**
     * Tabs marked for a position wipe, per activity. A mark stays here until rememberPosition
     * consumes it.
     */
    private static final Map<Activity, Set<String>> RESETS = new WeakHashMap<>();

    /**
     * The reset is lazy: nothing is cleared now. The mark is consumed, and matching positions are
     * dropped, only when rememberPosition next runs for the same activity and tab. render passes
     * the tab here as "category", so the string given must match the tab value.
     */
    static void resetPosition(Activity activity, String category) { RESETS.computeIfAbsent(activity, ignored -> new HashSet<>()).add(category); }

    /**
     * Wires scroll capture and restore onto one poster grid. render passes the tab as category and
     * the selected group as selected, so each combination of group, query and sort keeps its own
     * position inside a tab.
     */
    private static void rememberPosition(Activity activity, final RecyclerView grid, final List<Model.Entry> rows, String category, String selected, String query, boolean newest) {
        // The trailing "|" keeps one tab's prefix from matching a longer tab name that starts the
        // same way during a reset sweep.
        String profilePrefix = DiscoveryState.scope(activity) + "|" + category + "|";
        // Example: scope "p1", tab "movie", group "Action", empty query, newest true gives the key
        // "p1|movie|Action||true".
        String key = profilePrefix + selected + "|" + query + "|" + newest;
        Map<String, Position> map = POSITIONS.computeIfAbsent(activity, ignored -> new HashMap<>());
        Set<String> resets = RESETS.get(activity);
        // remove returns true only when the mark was present, so each mark clears once. The sweep
        // drops every group, query and sort saved for this scope and tab.
        if (resets != null && resets.remove(category)) map.keySet().removeIf(saved -> saved.startsWith(profilePrefix));
        // Read once, before any listener can overwrite the entry. Every later restore for this
        // grid therefore uses the position found at build time.
        Position saved = map.get(key);
        // GridLayoutManager extends LinearLayoutManager, so the cast holds for the poster grid.
        // The capture stores the entry id, not the index, so the restore can still find the row
        // after the list changes. The offset is the child's top minus the top padding. When
        // nothing is visible, first is -1 and nothing is stored.
        Runnable capture = () -> { LinearLayoutManager layout = (LinearLayoutManager) grid.getLayoutManager(); int first = layout.findFirstVisibleItemPosition(); View child = layout.findViewByPosition(first); if (first >= 0 && first < rows.size() && child != null) map.put(key, new Position(rows.get(first).id, child.getTop() - grid.getPaddingTop())); };
        // Each scroll step overwrites the saved entry, so the latest position wins.
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() { @Override public void onScrolled(RecyclerView view, int dx, int dy) { capture.run(); } });
        grid.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // The restore is posted so it runs after the current message, once the grid is
                // laid out, and it is skipped if the grid has detached in the meantime. It
                // searches linearly for the saved id; if that entry is no longer in rows, the grid
                // stays at the top.
                if (saved != null) grid.post(() -> { if (!grid.isAttachedToWindow()) return; for (int i = 0; i < rows.size(); i++) if (saved.id.equals(rows.get(i).id)) { ((LinearLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(i, saved.offset); return; } });
            }
            // Captures once more on detach, so leaving the screen without scrolling still records
            // the position.
            @Override public void onViewDetachedFromWindow(View view) { capture.run(); }
        });
    }
    /**
     * A saved scroll position: the id of the first visible entry and its pixel offset from the
     * padded top.
     */
    private static final class Position { final String id; final int offset; Position(String id, int offset) { this.id = id; this.offset = offset; } }

    private MobileScreens() {}

    private static int dp(Activity a, int value) { return Ui.dp(a, value); }

    /**
     * Phone layout means a smallest width under 600dp and a UI mode that is not television. For
     * example, a 411dp phone qualifies, but a 600dp tablet or any TV device does not.
     */
    public static boolean enabled(Activity activity) {
        Configuration c = activity.getResources().getConfiguration();
        return c.smallestScreenWidthDp < 600 && (c.uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static LinearLayout col(Activity a) { LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * row keeps LinearLayout's default horizontal orientation and only centres children
     * vertically.
     */
    private static LinearLayout row(Activity a) { LinearLayout l = new LinearLayout(a); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * setTextSize with a bare number uses sp, so sp here scales with the user's font setting.
     */
    private static TextView text(Activity a, String value, int sp, int color, boolean bold) {
        TextView t = new TextView(a); t.setText(value); t.setTextSize(sp); t.setTextColor(color);
        t.setGravity(Gravity.CENTER_VERTICAL); t.setTypeface(SkylineTheme.font(bold)); return t;
    }

    /**
     * A stroke colour of 0 means no border; any other value draws a 1dp border in that colour.
     */
    private static GradientDrawable background(Activity a, int fill, int radiusDp, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(a, radiusDp));
        if (stroke != 0) d.setStroke(dp(a, 1), stroke); return d;
    }

    /**
     * Only http and https values count as artwork. Any other value leaves the image view empty,
     * showing its panel background.
     */
    private static boolean url(String value) { return value != null && (value.startsWith("https://") || value.startsWith("http://")); }
    private static String safe(String value) { return value == null ? "" : value; }
    /**
     * Any tab other than "live" or "movie" maps to the series query; setQuery follows the same
     * rule.
     */
    private static String query(String tab) { return tab.equals("live") ? liveQuery : tab.equals("movie") ? movieQuery : seriesQuery; }
    private static void setQuery(String tab, String value) {
        if (tab.equals("live")) liveQuery = value; else if (tab.equals("movie")) movieQuery = value; else seriesQuery = value;
    }

    /**
     * Rebuilds the full screen from scratch on every call. The sort toggle and search both call
     * back into render with identical arguments, while a group chip hands off to
     * navigation.category.
     */
    public static void render(Activity activity, LinearLayout root, String tab, String category,
                              List<Model.Entry> live, List<Model.Entry> movies, List<Model.Entry> series,
                              PremiumScreens.Navigation navigation) {
        // Clearing first keeps a re-render from stacking a second copy of the screen under the
        // first.
        root.removeAllViews();
        root.setBackground(SkylineTheme.backdrop());
        MobileChrome.header(activity, root, navigation);

        LinearLayout body = col(activity);
        body.setPadding(dp(activity, 16), dp(activity, 7), dp(activity, 16), 0);
        // A height of 0 with weight 1 lets the body fill the space between the header and the
        // bottom navigation, which is added after it.
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Library and recent tabs are drawn entirely by TvRecentsScreen; they return before any
        // catalogue, search or grid code runs.
        if ("library".equals(tab)) {
            TvRecentsScreen.library(activity, body, movies, series, navigation);
            bottomNavigation(activity, root, tab, navigation);
            return;
        }
        if ("recent".equals(tab)) {
            TvRecentsScreen.render(activity, body, movies, series, navigation);
            bottomNavigation(activity, root, tab, navigation);
            return;
        }

        boolean isLive = tab.equals("live"), isMovie = tab.equals("movie");
        // Only live channels pass through ChannelVisibility. This list drives the count text, the
        // live groups and the empty-catalogue message.
        final List<Model.Entry> all = isLive ? ChannelVisibility.visible(activity, live) : isMovie ? movies : series;
        String headerTitle = isLive ? "Live TV" : isMovie ? "Movies" : "Series";
        LinearLayout header = row(activity);
        header.addView(text(activity, headerTitle, 23, WHITE, true), new LinearLayout.LayoutParams(0, dp(activity, 41), 1));

        // The sort button exists only on movie and series tabs; live lists have no year sort.
        if (!isLive) {
            // The label shows the current order, not the order a tap would switch to.
            final boolean yearSort = isMovie ? movieNewest : seriesNewest;
            TextView sort = text(activity, yearSort ? "New releases" : "A–Z", 12, WHITE, false);
            sort.setGravity(Gravity.CENTER); sort.setFocusable(true); sort.setClickable(true);
            sort.setBackground(background(activity, 0xFF182D86, 7, 0));
            LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(dp(activity, 68), dp(activity, 34));
            sortParams.rightMargin = dp(activity, 8);
            header.addView(sort, sortParams);
            // Flips the shared static flag for this tab and rebuilds everything. The new flag also
            // selects a different saved scroll position.
            sort.setOnClickListener(v -> {
                if (isMovie) movieNewest = !movieNewest; else seriesNewest = !seriesNewest;
                render(activity, root, tab, category, live, movies, series, navigation);
            });
        }

        TextView search = text(activity, "Search", 12, WHITE, false);
        search.setGravity(Gravity.CENTER); search.setFocusable(true); search.setClickable(true);
        search.setBackground(background(activity, 0xFF182D86, 7, 0));
        header.addView(search, new LinearLayout.LayoutParams(dp(activity, 70), dp(activity, 34)));
        search.setOnClickListener(v -> showSearch(activity, root, tab, category, live, movies, series, navigation));
        body.addView(header);
        // Example: 240 movies gives "240 films". Locale.UK fixes how the digits are formatted.
        body.addView(text(activity, String.format(Locale.UK, "%d %s", all.size(), isLive ? "channels" : isMovie ? "films" : "series"), 13, MUTED, false), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 22)));

        HorizontalScrollView groupScroll = new HorizontalScrollView(activity);
        groupScroll.setHorizontalScrollBarEnabled(false);
        groupScroll.setFillViewport(false);
        LinearLayout groups = row(activity);
        groups.setPadding(0, dp(activity, 7), 0, dp(activity, 8));
        groupScroll.addView(groups);
        body.addView(groupScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 51)));

        // LinkedHashSet keeps first-seen order and drops duplicates, so "All" (and "Favourites" on
        // live) come first before any ordering is applied.
        Set<String> rawGroups = new LinkedHashSet<>();
        rawGroups.add("All");
        if (isLive) {
            rawGroups.add("Favourites");
        }
        if (isLive) {
            for (Model.Entry entry : all) {
                // Null or empty channel categories are grouped under "Other".
                rawGroups.add(safe(entry.category).isEmpty() ? "Other" : entry.category);
            }
        } else {
            rawGroups.addAll(BrowseCatalogue.groups(all, tab));
        }
        // Live chips come from CategoryOrder applied to the collected set; other tabs take their
        // chip list directly from BrowseCatalogue.groups.
        List<String> list = isLive ? CategoryOrder.ordered(rawGroups, tab) : BrowseCatalogue.groups(all, tab);
        for (String item : list) {
            // The chip matching the current category is drawn inverted and bold. If no chip
            // matches, none is highlighted.
            boolean active = item.equals(category);
            TextView chip = text(activity, item, 13, active ? BG : WHITE, active);
            chip.setGravity(Gravity.CENTER); chip.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
            chip.setMaxWidth(dp(activity, 155)); chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END);
            chip.setBackground(background(activity, active ? ACCENT : PANEL, 7, 0));
            chip.setFocusable(true); chip.setClickable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 33));
            params.rightMargin = dp(activity, 7); groups.addView(chip, params);
            // A chip tap does not re-render here; it hands the tab and group to navigation.
            chip.setOnClickListener(v -> navigation.category(tab, item));
        }
        // Matching uses the lowercased, trimmed text, while the results line below shows the query
        // as typed.
        String normalizedQuery = query(tab).toLowerCase(Locale.ROOT).trim();
        TvPageFocus.horizontalRail(groups);
        // "Favourites" is not a provider group, so live rows are selected as "All" and then
        // narrowed by the favourites filter below. Live selection always passes true for the sort
        // flag.
        List<Model.Entry> rows = isLive
                ? ChannelVisibility.visible(activity, BrowseCatalogue.select(live, "live", "Favourites".equals(category) ? "All" : category, normalizedQuery, true))
                : BrowseCatalogue.select(all, tab, category, normalizedQuery, isMovie ? movieNewest : seriesNewest);
        if (isLive && "Favourites".equals(category)) {
            rows = ChannelFavourites.filter(activity, rows);
        }

        // The results line appears only while a search is active.
        if (!normalizedQuery.isEmpty()) body.addView(text(activity, "Search: " + query(tab) + "  ·  " + rows.size() + " results", 12, MUTED, false), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 30)));

        // The message tells an empty catalogue apart from a filter that matched nothing. The
        // bottom navigation is still added before returning.
        if (rows.isEmpty()) {
            body.addView(text(activity, all.isEmpty() ? "No titles from your provider yet." : "No matching results.", 14, MUTED, false));
            bottomNavigation(activity, root, tab, navigation);
            return;
        }

        RecyclerView grid = new RecyclerView(activity);
        grid.setClipToPadding(false);
        grid.setTag("gartedex_catalogue_grid");
        grid.setPadding(0, 0, 0, dp(activity, 12));
        grid.setItemViewCacheSize(8);
        // Without an item animator, rebinds draw instantly. setHasFixedSize tells the RecyclerView
        // that adapter changes never change its own size.
        grid.setItemAnimator(null);
        grid.setHasFixedSize(true);
        if (isLive) {
            // The live list gets no rememberPosition call, so only poster grids restore their
            // scroll position.
            grid.setLayoutManager(new LinearLayoutManager(activity));
            grid.setAdapter(new ChannelRows(activity, rows, navigation));
        } else {
            int width = activity.getResources().getConfiguration().screenWidthDp;
            // Three poster columns on wider phones, two on narrow ones.
            int span = width >= 350 ? 3 : 2;
            // Example: a 360dp-wide screen gives 3 columns and a 340dp screen gives 2. Prefetch
            // and the view cache each cover two rows.
            GridLayoutManager layout = new GridLayoutManager(activity, span);
            layout.setInitialPrefetchItemCount(span * 2);
            grid.setLayoutManager(layout); grid.setItemViewCacheSize(span * 2);
            grid.setAdapter(new Posters(activity, rows, navigation, span));
            // Registered after the adapter is set, so the posted restore finds both the layout
            // manager and the rows in place.
            rememberPosition(activity, grid, rows, tab, category, normalizedQuery, isMovie ? movieNewest : seriesNewest);
        }
        body.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        bottomNavigation(activity, root, tab, navigation);
    }

    /**
     * Submitting stores the new text for this tab and rebuilds. The second callback clears the
     * text and rebuilds, dropping the search line and filter.
     */
    private static void showSearch(Activity activity, LinearLayout root, String tab, String category,
                                   List<Model.Entry> live, List<Model.Entry> movies, List<Model.Entry> series,
                                   PremiumScreens.Navigation navigation) {
        String prompt = tab.equals("live") ? "channels" : tab.equals("movie") ? "movies" : "series";
        SearchOverlay.show(activity, prompt, query(tab), value -> {
            setQuery(tab, value);
            render(activity, root, tab, category, live, movies, series, navigation);
        }, () -> {
            setQuery(tab, "");
            render(activity, root, tab, category, live, movies, series, navigation);
        });
    }

    private static void bottomNavigation(Activity activity, LinearLayout root, String selected,
                                         PremiumScreens.Navigation navigation) {
        MobileChrome.navigation(activity, root, selected, navigation);
    }

    /**
     * Poster grid adapter. Each card is a column of a 2:3 poster, a title of up to two lines, and
     * a one-line year; card height is fixed from the screen width when the holder is created.
     */
    private static final class Posters extends RecyclerView.Adapter<Posters.Holder> {
        static final class Holder extends RecyclerView.ViewHolder {
            final LinearLayout card; final ImageView image; final TextView name, sub;
            /**
             * The artwork string last loaded into this holder. It lets a rebind with the same
             * poster skip the clear and reload, which avoids flicker.
             */
            String boundArtwork;
            Holder(LinearLayout card, ImageView image, TextView name, TextView sub) {
                super(card); this.card = card; this.image = image; this.name = name; this.sub = sub;
            }
        }
        final Activity activity; final List<Model.Entry> data; final PremiumScreens.Navigation navigation;
        final int span;
        Posters(Activity activity, List<Model.Entry> data, PremiumScreens.Navigation navigation, int span) {
            this.activity = activity; this.data = data; this.navigation = navigation; this.span = span;
        }
        @Override public int getItemCount() { return data.size(); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            int width = activity.getResources().getConfiguration().screenWidthDp;
            // Poster width in dp: screen minus 32dp side padding and 10dp gaps between columns.
            int posterWidth = Math.max(110, (width - 32 - (span - 1) * 10) / span);
            // The 110dp floor wins on narrow screens. Example: 360dp and 3 columns gives
            // (360-32-20)/3 = 102, which is raised to 110; the height is then 165dp and the card
            // is 165 + 55 = 220dp.
            int posterHeight = Math.round(posterWidth * 1.5f);
            LinearLayout card = col(activity);
            card.setBackground(background(activity, BG, 5, 0)); card.setFocusable(true); card.setClickable(true);
            // Blocking descendants makes the whole card the focus target, so the focus listener
            // below drives the highlight.
            card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, dp(activity, posterHeight + 55));
            params.rightMargin = dp(activity, 5); params.bottomMargin = dp(activity, 10);
            card.setLayoutParams(params);
            ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(background(activity, PANEL, 5, 0));
            card.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, posterHeight)));
            TextView title = text(activity, "", 12, WHITE, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 31));
            titleParams.topMargin = dp(activity, 3); card.addView(title, titleParams);
            TextView year = text(activity, "", 11, MUTED, false); year.setSingleLine(true); year.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(year);
            // Focus swaps in a lighter fill with an ACCENT border, and losing focus restores the
            // plain BG card.
            card.setOnFocusChangeListener((v, focused) -> card.setBackground(background(activity, focused ? 0xFF254879 : BG, 5, focused ? ACCENT : 0)));
            return new Holder(card, image, title, year);
        }
        @Override public void onBindViewHolder(Holder holder, int position) {
            // The bound entry is stored as the card's tag alongside its content description.
            Model.Entry item = data.get(position); holder.card.setTag(item); holder.card.setContentDescription(safe(item.name));
            holder.name.setText(safe(item.name)); holder.sub.setText(safe(item.year)); String artwork = safe(item.logo);
            // The old request and drawable are cleared before loading, so a recycled card never
            // shows the previous title's poster.
            if (!artwork.equals(holder.boundArtwork)) {
                holder.boundArtwork = artwork; Glide.with(activity).clear(holder.image); holder.image.setImageDrawable(null);
                int width = activity.getResources().getConfiguration().screenWidthDp;
                // Converts the column width to pixels and clamps it to 180–600. Example: 360dp, 3
                // columns, density 3 gives 102dp = 306px, so the decode size is 306×459.
                int targetWidth = Math.min(600, Math.max(180, dp(activity, (width - 32 - (span - 1) * 10) / span)));
                // Non-URL artwork leaves the image cleared, but boundArtwork still records it, so
                // later binds of the same value do nothing.
                if (url(artwork)) PosterArtwork.load(activity, artwork)
                        .override(targetWidth, targetWidth * 3 / 2)
                        .format(DecodeFormat.PREFER_ARGB_8888).dontAnimate().centerCrop().into(holder.image);
            }
            // Reset on every bind, because a recycled holder would otherwise open the previous
            // entry.
            holder.card.setOnClickListener(v -> navigation.open(item));
        }
        @Override public void onViewRecycled(Holder holder) {
            // Nulling boundArtwork forces the next bind to load again, since the clear here has
            // removed the image.
            holder.boundArtwork = null; Glide.with(activity).clear(holder.image);
            super.onViewRecycled(holder);
        }
    }

    /**
     * Draws a scrolling movie page: a back bar, a hero image with a fade, the title, a meta line,
     * a play button, and the description if one exists. back and play are run exactly as given.
     */
    public static void movieDetails(Activity activity, LinearLayout root, Model.Entry movie, Runnable back, Runnable play) {
        root.removeAllViews(); root.setBackgroundColor(0xFF14243F);
        LinearLayout navigation = row(activity); navigation.setPadding(dp(activity, 17), dp(activity, 7), dp(activity, 17), dp(activity, 7));
        TextView backward = text(activity, "‹  Movies", 14, WHITE, true); backward.setFocusable(true); backward.setClickable(true);
        backward.setOnClickListener(v -> back.run()); navigation.addView(backward, new LinearLayout.LayoutParams(0, dp(activity, 42), 1));
        navigation.addView(text(activity, "GarteDex", 17, WHITE, true)); root.addView(navigation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 58)));

        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.setFillViewport(false);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout body = col(activity); scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout hero = new FrameLayout(activity); hero.setBackgroundColor(PANEL);
        body.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 254)));
        // The backdrop fills the hero when it is a URL; otherwise a centred poster is used; with
        // neither, only the PANEL colour shows.
        if (url(movie.backdrop)) {
            ImageView backdrop = new ImageView(activity); backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            hero.addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Glide.with(activity).load(ArtworkQuality.backdrop(movie.backdrop)).centerCrop().into(backdrop);
        } else if (url(movie.logo)) {
            ImageView poster = new ImageView(activity); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams posterParams = new FrameLayout.LayoutParams(dp(activity, 145), dp(activity, 216), Gravity.CENTER);
            hero.addView(poster, posterParams);
            PosterArtwork.load(activity, movie.logo).centerCrop().into(poster);
        }
        // The gradient stays transparent for the top two thirds, then blends into the page colour
        // set on root, so the hero runs into the content.
        View fade = new View(activity); fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00111318, 0x00111318, 0xFF14243F}));
        hero.addView(fade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = col(activity); content.setPadding(dp(activity, 19), dp(activity, 4), dp(activity, 19), dp(activity, 30));
        body.addView(content);
        TextView title = text(activity, movie.name, 25, WHITE, true); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(title);
        // Separators go only between parts that exist. Example: year "2020", rating "7.1", no
        // category gives "2020   ·   ★ 7.1"; the line is omitted when all three are empty.
        StringBuilder meta = new StringBuilder();
        if (!safe(movie.year).isEmpty()) meta.append(movie.year);
        if (!safe(movie.rating).isEmpty()) { if (meta.length() > 0) meta.append("   ·   "); meta.append("★ ").append(movie.rating); }
        if (!safe(movie.category).isEmpty()) { if (meta.length() > 0) meta.append("   ·   "); meta.append(movie.category); }
        if (meta.length() > 0) { TextView details = text(activity, meta.toString(), 12, MUTED, false); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(activity, 8); content.addView(details, params); }
        TextView playButton = text(activity, "▶   Play movie", 15, 0xFF182D86, true); playButton.setGravity(Gravity.CENTER);
        playButton.setBackground(background(activity, WHITE, 7, 0)); playButton.setFocusable(true); playButton.setClickable(true);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 49)); playParams.topMargin = dp(activity, 19); content.addView(playButton, playParams);
        playButton.setOnClickListener(v -> play.run());
        if (!safe(movie.description).isEmpty()) {
            TextView overviewTitle = text(activity, "Overview", 17, WHITE, true); LinearLayout.LayoutParams overviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); overviewParams.topMargin = dp(activity, 25); content.addView(overviewTitle, overviewParams);
            TextView overview = text(activity, movie.description, 14, MUTED, false); overview.setLineSpacing(dp(activity, 3), 1);
            LinearLayout.LayoutParams storyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); storyParams.topMargin = dp(activity, 10); content.addView(overview, storyParams);
        }
    }

    /**
     * Draws a series page with season chips and the episode rows of the chosen season. select
     * receives an index into the full episodes list, not a position in the filtered rows.
     */
    public static void seriesDetails(Activity activity, LinearLayout root, Model.Entry series, List<Model.Episode> episodes, Runnable back, PremiumScreens.EpisodeSelect select) {
        root.removeAllViews(); root.setBackground(SkylineTheme.backdrop());
        LinearLayout navigation = row(activity); navigation.setPadding(dp(activity, 17), dp(activity, 6), dp(activity, 17), dp(activity, 6));
        TextView backward = text(activity, "‹  Series", 15, WHITE, true); backward.setFocusable(true); backward.setOnClickListener(v -> back.run());
        navigation.addView(backward, new LinearLayout.LayoutParams(0, dp(activity, 42), 1));
        navigation.addView(text(activity, "GARTEDEX", 16, WHITE, true)); root.addView(navigation);
        LinearLayout body = col(activity); body.setPadding(dp(activity, 16), dp(activity, 9), dp(activity, 16), 0);
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        body.addView(text(activity, series.name, 23, WHITE, true));
        body.addView(text(activity, episodes.size() + " episodes", 12, MUTED, false));
        // Returns before the season row or list is built; this page adds no bottom navigation in
        // any case.
        if (episodes.isEmpty()) { body.addView(text(activity, "No episodes available from your provider.", 14, MUTED, false)); return; }

        // Seasons keep first-seen order. A null season becomes "" and is labelled "Season " with
        // nothing after it.
        LinkedHashSet<String> seasons = new LinkedHashSet<>();
        for (Model.Episode episode : episodes) seasons.add(safe(episode.season));
        HorizontalScrollView seasonScroll = new HorizontalScrollView(activity); seasonScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout seasonRow = row(activity); seasonRow.setPadding(0, dp(activity, 12), 0, dp(activity, 10)); seasonScroll.addView(seasonRow);
        body.addView(seasonScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 62)));
        RecyclerView episodeList = new RecyclerView(activity);
        episodeList.setLayoutManager(new LinearLayoutManager(activity));
        body.addView(episodeList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // One-element arrays let the lambdas update the selection and call themselves. The first
        // season is selected, which is safe because episodes is known to be non-empty here.
        String[] selectedSeason = {seasons.iterator().next()};
        Runnable[] buildSeasonsAndEpisodes = new Runnable[1];
        // Each tap redraws every chip and swaps in a fresh adapter, so the highlight and the list
        // always match selectedSeason.
        buildSeasonsAndEpisodes[0] = () -> {
            seasonRow.removeAllViews();
            for (String season : seasons) {
                boolean active = season.equals(selectedSeason[0]);
                TextView chip = text(activity, "Season " + season, 13, active ? BG : WHITE, active);
                chip.setGravity(Gravity.CENTER); chip.setPadding(dp(activity, 17), 0, dp(activity, 17), 0);
                chip.setBackground(background(activity, active ? ACCENT : PANEL, 5, 0)); chip.setFocusable(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 34)); params.rightMargin = dp(activity, 8);
                seasonRow.addView(chip, params);
                chip.setOnClickListener(v -> { selectedSeason[0] = season; buildSeasonsAndEpisodes[0].run(); });
            }
            List<Integer> visible = new ArrayList<>();
            // Stores indices into the full list rather than copies, so a click can report the
            // original episode index.
            for (int i = 0; i < episodes.size(); i++) if (safe(episodes.get(i).season).equals(selectedSeason[0])) visible.add(i);
            episodeList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override public int getItemCount() { return visible.size(); }
                @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    TextView row = text(activity, "", 14, WHITE, false); row.setPadding(dp(activity, 16), 0, dp(activity, 15), 0);
                    row.setFocusable(true); row.setClickable(true); row.setBackground(background(activity, PANEL, 6, 0));
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, dp(activity, 62)); params.bottomMargin = dp(activity, 7);
                    row.setLayoutParams(params); return new RecyclerView.ViewHolder(row) { };
                }
                @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    int episodeIndex = visible.get(position); Model.Episode episode = episodes.get(episodeIndex);
                    TextView row = (TextView) holder.itemView;
                    String number = safe(episode.number);
                    // Example: number "3" and name "Pilot" gives "3  ·  Pilot"; with no number,
                    // only the name is shown.
                    row.setText((number.isEmpty() ? "" : number + "  ·  ") + episode.name);
                    row.setOnClickListener(v -> select.choose(episodeIndex));
                }
            });
        };
        buildSeasonsAndEpisodes[0].run();
    }

    /**
     * Live channel list adapter. Each row shows a logo, a cleaned name, its group and a chevron;
     * tapping a row opens it and a long press toggles it as a favourite.
     */
    private static final class ChannelRows extends RecyclerView.Adapter<ChannelRows.Holder> {
        static final class Holder extends RecyclerView.ViewHolder {
            final LinearLayout row; final ChannelLogo icon; final TextView title; final TextView group;
            Holder(LinearLayout row, ChannelLogo icon, TextView title, TextView group) { super(row); this.row = row; this.icon = icon; this.title = title; this.group = group; }
        }
        final Activity activity; final List<Model.Entry> data; final PremiumScreens.Navigation navigation;
        ChannelRows(Activity activity, List<Model.Entry> data, PremiumScreens.Navigation navigation) {
            this.activity = activity; this.data = data; this.navigation = navigation;
        }

        @Override public int getItemCount() { return data.size(); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout row = row(activity); row.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 11), dp(activity, 5));
            row.setBackground(background(activity, PANEL, 6, 0)); row.setFocusable(true); row.setClickable(true);
            // The compact setting is read each time a holder is created and defaults to true:
            // compact rows are 60dp with a 4dp gap, full rows 78dp with a 7dp gap.
            boolean compact = activity.getSharedPreferences("gartedex_display", Activity.MODE_PRIVATE)
                    .getBoolean("compact_channels", true);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, dp(activity, compact ? 60 : 78));
            params.bottomMargin = dp(activity, compact ? 4 : 7); row.setLayoutParams(params);
            ChannelLogo icon = new ChannelLogo(activity); row.addView(icon, new LinearLayout.LayoutParams(dp(activity, 53), dp(activity, 42)));
            LinearLayout text = col(activity); text.setPadding(dp(activity, 11), 0, 0, 0);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView title = text(activity, "", 13, WHITE, true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title);
            TextView group = text(activity, "", 10, MUTED, false); group.setSingleLine(true); group.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(group);
            row.addView(text(activity, "›", 22, MUTED, false));
            // Same focus highlight as poster cards, using the row's PANEL fill when not focused.
            row.setOnFocusChangeListener((v, focus) -> row.setBackground(background(activity, focus ? 0xFF254879 : PANEL, 6, focus ? ACCENT : 0)));
            return new Holder(row, icon, title, group);
        }

        @Override public void onBindViewHolder(Holder holder, int position) {
            Model.Entry item = data.get(position);
            holder.title.setText(ChannelDisplay.clean(item.name));
            holder.group.setText(safe(item.category));
            holder.icon.bind(activity, item);
            holder.row.setOnClickListener(v -> navigation.open(item));
            // The toast reads the state after the toggle. The list is not rebuilt here, so on the
            // Favourites view a removed channel stays visible until the next render.
            holder.row.setOnLongClickListener(v -> {
                ChannelFavourites.toggle(activity, item);
                Toast.makeText(activity, ChannelFavourites.contains(activity, item)
                        ? "Added to favourites" : "Removed from favourites", Toast.LENGTH_SHORT).show();
                return true;
            });
        }

        /**
         * Lets ChannelLogo release whatever it bound before the holder is reused.
         */
        @Override public void onViewRecycled(Holder holder) {
            holder.icon.recycle(activity);
            super.onViewRecycled(holder);
        }
    }
}
