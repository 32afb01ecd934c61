/*
 * Builds the app's premium TV and mobile browsing screens entirely in code, using LinearLayouts,
 * RecyclerViews and Glide image loads. render is the entry point. It chooses a builder from the
 * screen name, the sports-destination check and whether mobile screens are enabled. On the TV path
 * it clears root and sets the backdrop before drawing. The movie and series catalogues go through
 * vod, which places a header (hero, category chips, empty message) at position 0 of a grid whose
 * other items come from the Cards adapter. Search text and sort order for each catalogue live in
 * static fields that survive re-renders. Their handlers change those fields and call
 * Navigation.select with the same screen, so the page is rebuilt with the new state. The details
 * entry points send work to the mobile or TV detail builders using the same mobile check.
 */
package tv.gartedex.ultra;

import android.app.Activity;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class PremiumScreens {
    // Colour palette.
    private static final int BG = SkylineTheme.BACKGROUND, PANEL = SkylineTheme.PANEL, TEXT = SkylineTheme.WHITE;

    /**
     * Current search text for each catalogue, kept across re-renders. An empty string means no
     * query: vod then shows the plain SEARCH label and may show the hero. showTvSearch's callbacks
     * are the only code here that writes these fields.
     */
    private static String movieSearch = "", seriesSearch = "";
    /**
     * Sort flags for each catalogue, newest first at start. The sort button flips them. vod passes
     * them to BrowseCatalogue.select and adds them to the grid's remembered-position key.
     */
    private static boolean movieNewest = true, seriesNewest = true;
    /**
     * MUTED colours secondary text. ACCENT colours accent labels and fills the background of a
     * focused live row.
     */
    private static final int MUTED = SkylineTheme.MUTED, ACCENT = SkylineTheme.ACCENT;

    private PremiumScreens() {
    }

    private static int dp(Activity a, int v) {
        return Ui.dp(a, v);
    }

    private static LinearLayout vertical(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private static LinearLayout horizontal(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private static TextView text(Activity a, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(a);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(SkylineTheme.font(bold));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Returns a new drawable on every call, so each view owns its background. Card focus changes
     * swap in a fresh drawable rather than recolouring a shared one. radius goes through dp before
     * use.
     */
    private static GradientDrawable bg(int color, int radius, Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radius));
        return drawable;
    }

    /**
     * Two-stop gradient running left to right with the same rounded corners as the other buttons,
     * built fresh for each caller.
     */
    private static GradientDrawable purpleAction(Activity activity) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{SkylineTheme.SELECTED, SkylineTheme.FOCUS});
        drawable.setCornerRadius(dp(activity, 7));
        return drawable;
    }

    private static TextView action(Activity a, String title, boolean primary) {
        return Ui.button(a, title, primary);
    }

    /**
     * Inserts an empty child one pixel wide and dp(height) tall. In a vertical LinearLayout this
     * works only as a vertical gap.
     */
    private static void space(LinearLayout layout, Activity activity, int height) {
        layout.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(activity, height)));
    }

    /**
     * Callbacks that screens use to ask the host to switch screen, change category, open an entry
     * or fetch guide data. Only the first five methods are abstract. resume falls back to open.
     * sports() and sportsCatalogue() return null unless overridden. artwork answers at once with
     * the entry's own backdrop.
     */
    public interface Navigation {
        void select(String screen);

        void category(String screen, String category);

        void account();

        void open(Model.Entry entry);

        void guide(Model.Entry channel, Consumer<List<ProviderRepository.Programme>> result);

        default List<Model.Entry> recentChannels() {
            return Collections.emptyList();
        }

        default void resume(Model.Entry entry) {
            open(entry);
        }

        default SharedSportsSchedule sports() {
            return null;
        }

        default SportsCatalogue sportsCatalogue() {
            return null;
        }

        default void refresh() {
        }

        default void search() {
        }

        default void artwork(Model.Entry entry, Consumer<String> result) {
            result.accept(entry.backdrop);
        }
    }

    /**
     * Dispatch order matters. "home" is tested first, then sports hub destinations, then the
     * mobile "sport" screen, then every other mobile screen. Only after those does the TV path
     * run. For example, "movie" on a TV clears root, adds the header and a weighted body, fills
     * the body through vod, and then moves navigation to the bottom.
     */
    public static void render(Activity activity, LinearLayout root, String screen, String category,
                              List<Model.Entry> channels, List<Model.Entry> movies,
                              List<Model.Entry> series, Navigation navigation) {
        if (screen.equals("home")) {
            PremiumHome.render(activity, root, channels, movies, series, navigation);
            return;
        }
        // On mobile, sports destinations get the backdrop but no TV header. On TV, the header is
        // always given "sport", whatever the exact destination is.
        if (SportsHubScreen.isDestination(screen)) {
            root.removeAllViews();
            root.setBackground(SkylineTheme.backdrop());
            if (!MobileScreens.enabled(activity)) TvCinematicHome.header(activity, root, navigation, "sport");
            SportsHubScreen.render(activity, root, navigation, screen);
            return;
        }
        if (MobileScreens.enabled(activity) && screen.equals("sport")) {
            root.removeAllViews();
            root.setBackground(SkylineTheme.backdrop());
            TvSportsScreen.render(activity, root, channels, navigation);
            return;
        }
        // Any mobile screen not caught above is handed over whole to MobileScreens, including
        // clearing root.
        if (MobileScreens.enabled(activity)) {
            MobileScreens.render(activity, root, screen, category, channels, movies,
                    series, navigation);
            return;
        }
        // Every mobile case has returned by this point, so this clearing and backdrop apply to TV
        // screens only.
        root.removeAllViews();
        root.setBackground(SkylineTheme.backdrop());
        // The live guide draws straight into root, without the shared header or the weighted body.
        if (screen.equals("live")) {
            TvLiveGuide.render(activity, root, category, channels, movies, series, navigation);
            return;
        }
        TvCinematicHome.header(activity, root, navigation, screen);
        LinearLayout body = vertical(activity);
        // Zero height with weight 1 makes the body take whatever vertical space the header leaves.
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (screen.equals("library")) {
            TvRecentsScreen.library(activity, body, movies, series, navigation);
            return;
        }
        if (screen.equals("sport")) {
            TvSportsScreen.render(activity, body, channels, navigation);
            return;
        }
        if (screen.equals("recent")) {
            TvRecentsScreen.render(activity, body, movies, series, navigation);
            return;
        }
        // Any screen name not matched above ends up here. vod treats "movie" as the movie
        // catalogue and every other name as series.
        vod(activity, body, screen, category, channels, movies, series, navigation);
        // Runs after vod has filled the body, and only on this catalogue path. The library, sport
        // and recent screens return before reaching it.
        TvCinematicHome.moveNavigationToBottom(root);
    }

    /**
     * Builds a scrolling home page: a hero for one featured title, shortcut buttons with counts
     * for each catalogue, then horizontal shelves. render sends "home" to PremiumHome, so this is
     * not the builder render reaches.
     */
    private static void home(Activity activity, LinearLayout root,
                             List<Model.Entry> channels, List<Model.Entry> movies,
                             List<Model.Entry> series, Navigation navigation) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout content = vertical(activity);
        content.setPadding(dp(activity, 30), dp(activity, 13), dp(activity, 30), dp(activity, 24));
        scroll.addView(content);

        // The featured title is the first watch-history entry if there is one. Otherwise it is the
        // movie with the largest added value among those whose logo is an http(s) URL. For
        // example, with movies added at 100 (https logo) and 250 (null logo), the one added at 100
        // is chosen.
        List<Model.Entry> recent = WatchHistory.recent(activity, movies, series);
        Model.Entry featured = recent.isEmpty() ? null : recent.get(0);
        if (featured == null) {
            for (Model.Entry movie : movies) {
                if (movie.logo != null && (movie.logo.startsWith("https://")
                        || movie.logo.startsWith("http://"))
                        && (featured == null || movie.added > featured.added)) featured = movie;
            }
        }
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(bg(SkylineTheme.CARD, 10, activity));
        content.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 218)));
        // An http(s) backdrop fills the hero with a crop. Otherwise, if there is a featured entry,
        // its logo goes in a poster box on the right. With no featured entry the hero is just the
        // tinted panel and the text.
        if (featured != null && featured.backdrop != null && (featured.backdrop.startsWith("https://")
                || featured.backdrop.startsWith("http://"))) {
            ImageView heroImage = new ImageView(activity);
            heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            hero.addView(heroImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Glide.with(activity).load(ArtworkQuality.backdrop(featured.backdrop)).centerCrop().into(heroImage);
            View scrim = new View(activity);
            // FrameLayout draws later children on top. The scrim therefore sits above the backdrop
            // image and below the text column, which is added afterwards.
            scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF14243F, 0xF910225C, 0xC910225C, 0x1210225C}));
            hero.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (featured != null) {
            ImageView poster = new ImageView(activity);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams posterParams = new FrameLayout.LayoutParams(
                    dp(activity, 147), dp(activity, 201), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            posterParams.rightMargin = dp(activity, 24);
            hero.addView(poster, posterParams);
            PosterArtwork.load(activity, featured.logo).fitCenter().into(poster);
        }
        LinearLayout copy = vertical(activity);
        copy.setPadding(dp(activity, 29), dp(activity, 18), dp(activity, 29), dp(activity, 18));
        // Text column width is max(dp(260), min(dp(525), screen width in pixels − dp(270))). If dp
        // doubled its input, a 1280-pixel screen would give min(1050, 740) = 740, then max(520,
        // 740) = 740 pixels.
        hero.addView(copy, new FrameLayout.LayoutParams(Math.max(dp(activity, 260),
                Math.min(dp(activity, 525), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 270))),
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        copy.addView(text(activity, featured == null ? "GARTEDEX PREMIUM" : "FROM YOUR LIBRARY", 12, ACCENT, true));
        space(copy, activity, 12);
        TextView title = text(activity, featured == null ? "ENTERTAINMENT, REFINED." : featured.name, 29, TEXT, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title);
        space(copy, activity, 7);
        // The subtitle is the category, followed by a bullet and the year when the year is
        // non-empty. featured.year is dereferenced here without a null check, so this line needs a
        // non-null year.
        copy.addView(text(activity, featured == null
                        ? "Connect a provider and explore live channels, movies and series."
                        : featured.category + (featured.year.isEmpty() ? "" : "   •   " + featured.year),
                13, MUTED, false));
        if (featured != null && featured.description != null && !featured.description.isEmpty()) {
            space(copy, activity, 8);
            TextView synopsis = text(activity, featured.description, 12, MUTED, false);
            synopsis.setMaxLines(2);
            synopsis.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(synopsis);
        }
        space(copy, activity, 13);
        LinearLayout actions = horizontal(activity);
        copy.addView(actions);
        TextView play = action(activity, featured == null ? "EXPLORE LIVE TV" : "▶  VIEW TITLE", true);
        actions.addView(play, new LinearLayout.LayoutParams(dp(activity, 157), dp(activity, 39)));
        // featured is reassigned in the loop above, so it is not effectively final. Copying it to
        // target lets the click lambda capture it.
        Model.Entry target = featured;
        // With no featured title, the primary button switches to the live screen instead of
        // opening an entry.
        play.setOnClickListener(v -> {
            // Opens the details of the highlighted title.
            if (target == null) navigation.select("live");
            else navigation.open(target);
        });
        TextView movieShelf = action(activity, "MOVIES", false);
        LinearLayout.LayoutParams movieShelfParams =
                new LinearLayout.LayoutParams(dp(activity, 104), dp(activity, 39));
        movieShelfParams.leftMargin = dp(activity, 9);
        actions.addView(movieShelf, movieShelfParams);
        movieShelf.setOnClickListener(v -> navigation.select("movie"));

        space(content, activity, 14);
        LinearLayout shelfRow = horizontal(activity);
        content.addView(shelfRow);
        String[] shelves = {"live", "movie", "series"};
        // One shortcut button per catalogue, labelled with its size, for example "MOVIES   •
        // 42". Each has weight 1, so the three share the row equally. The enhanced-for variable
        // shelf is fresh in each iteration, so each click handler selects its own screen.
        for (String shelf : shelves) {
            int count = shelf.equals("live") ? channels.size() : shelf.equals("movie") ? movies.size() : series.size();
            String name = shelf.equals("live") ? "LIVE TV" : shelf.equals("movie") ? "MOVIES" : "SERIES";
            TextView tile = action(activity, name + "   •   " + count, false);
            tile.setBackground(bg(PANEL, 7, activity));
            tile.setTextColor(TEXT);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, dp(activity, 37), 1);
            params.rightMargin = dp(activity, 10);
            shelfRow.addView(tile, params);
            tile.setOnClickListener(v -> navigation.select(shelf));
        }

        space(content, activity, 16);
        // Shelf order is continue watching, then movies, series and live channels. shelf itself
        // adds nothing for an empty list, so missing shelves take no space.
        if (!recent.isEmpty()) shelf(activity, content, "CONTINUE WATCHING", "Resume titles played on this device", recent, false, navigation);
        shelf(activity, content, "MOVIES", "Films from your connected provider", movies, false, navigation);
        shelf(activity, content, "SERIES", "Seasons and episodes", series, false, navigation);
        shelf(activity, content, "LIVE CHANNELS", "Watch live", channels, true, navigation);
    }

    /**
     * Adds a titled horizontal strip of at most 30 cards. subList returns a view over the caller's
     * list, so the adapter reads the original entries. Live strips are 150 tall and poster strips
     * 258, passed through dp.
     */
    private static void shelf(Activity activity, LinearLayout root, String title, String subtitle,
                              List<Model.Entry> entries, boolean live, Navigation navigation) {
        if (entries.isEmpty()) return;
        root.addView(text(activity, title, 18, TEXT, true));
        root.addView(text(activity, subtitle, 12, MUTED, false));
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setClipToPadding(false);
        recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // horizontal=true makes Cards use fixed card widths, which a horizontal
        // LinearLayoutManager needs because it gives items no cross-axis width to fill.
        recycler.setAdapter(new Cards(activity, entries.subList(0, Math.min(entries.size(), 30)), live, navigation, true));
        root.addView(recycler, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, live ? 150 : 258)));
        space(root, activity, 17);
    }

    /**
     * Builds the catalogue page for "movie" (movies and the movie search and sort fields) or, for
     * any other kind, series. The page has a title bar with Refresh, sort and search buttons, a
     * count, and a grid whose row 0 is the header.
     */
    private static void vod(Activity activity, LinearLayout root, String kind, String category,
                            List<Model.Entry> channels, List<Model.Entry> movies,
                            List<Model.Entry> series, Navigation navigation) {
        boolean vod = kind.equals("movie");
        List<Model.Entry> source = vod ? movies : series;
        String query = vod ? movieSearch : seriesSearch;
        LinearLayout page = vertical(activity);
        page.setPadding(dp(activity, 36), dp(activity, 17), dp(activity, 36), 0);
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = horizontal(activity);
        page.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 44)));
        bar.addView(text(activity, vod ? "Movies" : "Series", 30, TEXT, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        TextView refresh = action(activity, "Refresh", false);
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 41));
        refreshParams.rightMargin = dp(activity, 10);
        bar.addView(refresh, refreshParams);
        refresh.setOnClickListener(v -> navigation.refresh());
        boolean newest = vod ? movieNewest : seriesNewest;
        TextView sort = action(activity, newest ? "New releases" : "Title A–Z", false);
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 41));
        sortParams.rightMargin = dp(activity, 10);
        bar.addView(sort, sortParams);
        // The handler flips the static flag and then re-selects the same screen, so the page is
        // rebuilt. The button label shows the state only as it was at build time.
        sort.setOnClickListener(v -> {
            if (vod) movieNewest = !movieNewest;
            else seriesNewest = !seriesNewest;
            navigation.select(kind);
        });
        // The search button shows the active query in place of SEARCH, so the filter stays visible
        // after the overlay closes.
        TextView search = action(activity, query.isEmpty() ? "⌕  SEARCH" : "⌕  " + query, false);
        bar.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 41)));
        search.setOnClickListener(v -> showTvSearch(activity, root, kind, category, channels, movies, series, navigation, vod, false));

        // Only what BrowseCatalogue.select returns is shown and counted. The grid, hero pick and
        // empty message all work from this list, not from source.
        List<Model.Entry> entries = BrowseCatalogue.select(source, kind, category, query,
                vod ? movieNewest : seriesNewest);
        page.addView(text(activity, entries.size() + " " + (vod ? "films" : "series"), 13, MUTED, false));
        LinearLayout header = vertical(activity);
        // The hero appears only on the unfiltered "All" view with no query and at least one entry.
        // featured is the entry with the largest added value. Strict > keeps the earliest entry on
        // a tie.
        if (category.equals("All") && query.isEmpty() && !entries.isEmpty()) {
            Model.Entry featured = entries.get(0);
            for (Model.Entry entry : entries) {
                if (entry.added > featured.added) featured = entry;
            }
            // Hero height is a quarter of the screen height in dp, clamped to 130..180. For
            // example, 540 gives 135, 1080 gives 270 then 180, and 400 gives 100 then 130.
            int heroHeight = Math.min(180, Math.max(130, activity.getResources()
                    .getConfiguration().screenHeightDp / 4));
            // Without an http(s) backdrop the hero is skipped, and the header starts with the
            // category chips.
            if (featured.backdrop != null && (featured.backdrop.startsWith("https://")
                    || featured.backdrop.startsWith("http://"))) {
                SkylineDiscovery.hero(activity, header, featured, navigation, heroHeight);
            }
        }
        HorizontalScrollView categoryScroll = new HorizontalScrollView(activity);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout categoryRow = horizontal(activity);
        categoryRow.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        categoryScroll.addView(categoryRow);
        header.addView(categoryScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(activity, 54)));
        TextView selectedCategory = null;
        // One chip per group. The chip whose name equals the current category gets the primary
        // style and the tag, and is kept in selectedCategory for the grid's up target and for the
        // scroll below. If no group matches, selectedCategory stays null.
        for (String item : BrowseCatalogue.groups(source, kind)) {
            TextView categoryButton = action(activity, item, item.equals(category));
            if (item.equals(category)) selectedCategory = categoryButton;
            categoryButton.setTextSize(14);
            if (item.equals(category)) categoryButton.setTag("gartedex_tv_active_category");
            LinearLayout.LayoutParams chip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 42));
            chip.rightMargin = dp(activity, 10);
            categoryRow.addView(categoryButton, chip);
            // A chip asks the host to switch category. The static search and sort fields are not
            // touched, so they carry over.
            categoryButton.setOnClickListener(v -> navigation.category(kind, item));
        }
        TvPageFocus.horizontalRail(categoryRow);
        if (selectedCategory != null) {
            TextView centeredCategory = selectedCategory;
            // post defers the scroll until after layout, when getLeft() has a real value. The
            // attached check skips it if the page was replaced in the meantime. The chip is placed
            // about 140 dp from the left edge, and the offset is clamped at 0 for chips near the
            // start.
            categoryScroll.post(() -> {
                if (centeredCategory.isAttachedToWindow()) {
                    categoryScroll.smoothScrollTo(Math.max(0,
                            centeredCategory.getLeft() - dp(activity, 140)), 0);
                }
            });
        }
        // The empty-results message goes inside the header, so it still shows as row 0 when the
        // grid has no cards.
        if (entries.isEmpty()) {
            header.addView(text(activity, "No matching titles in this provider category.", 15, MUTED, false));
        }

        TvGridRecyclerView recycler = new TvGridRecyclerView(activity);
        recycler.useRemoteVerticalNavigation();
        // The header row is not selectable.
        recycler.selectable(position -> position > 0);
        // The key joins scope, kind, category, query and sort flag with colons, for example scope
        // + ":movie:Action::true" for an unsearched newest-first Action list. Any change in filter
        // or sort therefore gives a different key.
        recycler.rememberWithin(activity, DiscoveryState.scope(activity) + ":" + kind
                + ":" + category + ":" + query + ":" + (vod ? movieNewest : seriesNewest));
        recycler.setTag("gartedex_catalogue_grid");
        // Up from the grid goes to the selected chip, or to the search button when no chip
        // matched. Each chip is registered as a point from which down enters the grid.
        recycler.upTo(selectedCategory != null ? selectedCategory : search);
        for (int i = 0; i < categoryRow.getChildCount(); i++) {
            recycler.enterOnDown(categoryRow.getChildAt(i));
        }
        recycler.setClipToPadding(false);
        recycler.setItemAnimator(null);
        recycler.setHasFixedSize(true);
        recycler.setPreserveFocusAfterLayout(true);
        recycler.setPadding(0, dp(activity, 6), 0, dp(activity, 24));
        recycler.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        int width = activity.getResources().getConfiguration().screenWidthDp;
        // Column count depends on screen width in dp: 1400 and above gives 7, 1100 gives 6, 800
        // gives 5, 600 gives 4, and anything narrower gives 3. For example, 960 gives 5. Cards
        // repeats the same thresholds when it sizes images, so the two must change together.
        int columns = width >= 1400 ? 7 : width >= 1100 ? 6 : width >= 800 ? 5 : width >= 600 ? 4 : 3;
        GridLayoutManager layoutManager = new TvGridRecyclerView.FocusLayoutManager(activity, columns);
        // Prefetch and the view cache both cover two rows of cards.
        layoutManager.setInitialPrefetchItemCount(columns * 2);
        layoutManager.setItemPrefetchEnabled(true);
        recycler.setItemViewCacheSize(columns * 2);
        // Position 0 spans every column, so the header is one full-width row. Each card takes a
        // single cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? columns : 1;
            }
        });
        recycler.setLayoutManager(layoutManager);
        // cards is never attached to a RecyclerView. The wrapper adapter below calls it, shifting
        // positions by one past the header.
        Cards cards = new Cards(activity, entries, false, navigation, false);
        // The header becomes an item view of the RecyclerView, so it needs
        // RecyclerView.LayoutParams. Width matches the grid and height wraps its content.
        header.setLayoutParams(new RecyclerView.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // Two view types: 0 is the single header and 1 is a card. Every method maps its position
        // to the entry list by subtracting one.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemViewType(int position) { return position == 0 ? 0 : 1; }
            // Stable IDs: the header gets Long.MIN_VALUE, and each card gets
            // CatalogueLookup.stableId of entry position − 1.
            @Override public long getItemId(int position) {
                // The header row uses a fixed ID.
                return position == 0 ? Long.MIN_VALUE : CatalogueLookup.stableId(entries.get(position - 1));
            }
            @Override public int getItemCount() { return cards.getItemCount() + 1; }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass. It wraps the one
                // existing header view rather than inflating a new one.
                if (viewType == 0) return new RecyclerView.ViewHolder(header) {};
                return cards.onCreateViewHolder(parent, 0);
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The header needs no binding. Card holders are bound with the position shifted
                // back by one.
                if (position > 0) cards.onBindViewHolder((Cards.Holder) holder, position - 1);
            }
            @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof Cards.Holder) cards.onViewRecycled((Cards.Holder) holder);
            }
        };
        // Stable IDs must be enabled before setAdapter, because RecyclerView rejects the change
        // once it has registered an observer on the adapter.
        adapter.setHasStableIds(true);
        recycler.setAdapter(adapter);
        page.addView(recycler, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Opens the search overlay seeded with the current query. Submitting stores the value in the
     * static field for the catalogue, and clearing stores "". Both then re-select kind, so vod
     * rebuilds with the new filter.
     */
    private static void showTvSearch(Activity activity, LinearLayout root, String kind, String category,
                                     List<Model.Entry> channels, List<Model.Entry> movies,
                                     List<Model.Entry> series, Navigation navigation, boolean vod,
                                     boolean liveSearch) {
        SearchOverlay.show(activity, vod ? "movies" : "series",
                vod ? movieSearch : seriesSearch, value -> {
                    if (vod) movieSearch = value; else seriesSearch = value;
                    navigation.select(kind);
                }, () -> {
                    if (vod) movieSearch = ""; else seriesSearch = "";
                    navigation.select(kind);
                });
    }

    public interface EpisodeSelect {
        void choose(int index);
    }

    /**
     * Sends movie details to the mobile builder when mobile screens are enabled, and to the TV
     * builder otherwise, passing every argument through unchanged.
     */
    public static void movieDetails(Activity activity, LinearLayout root, Model.Entry movie, List<Model.Entry> familyHistory, Runnable back, Runnable play, Consumer<Model.Entry> openFamily) {
        if (MobileScreens.enabled(activity)) {
            MobileDetails.movie(activity, root, movie, familyHistory, back, play, openFamily);
            return;
        }
        TvSkyDetails.movie(activity, root, movie, familyHistory, back, play, openFamily);
    }

    /**
     * Convenience overload that calls the full form with refreshing set to false.
     */
    public static void seriesDetails(Activity activity, LinearLayout root, Model.Entry series, List<Model.Episode> episodes, List<Model.Entry> familyHistory, Runnable back, EpisodeSelect play, Consumer<Model.Entry> openFamily) {
        seriesDetails(activity, root, series, episodes, familyHistory, back, play, openFamily, false);
    }

    public static void seriesDetails(Activity activity, LinearLayout root, Model.Entry series,
                                     List<Model.Episode> episodes, List<Model.Entry> familyHistory,
                                     Runnable back, EpisodeSelect play,
                                     Consumer<Model.Entry> openFamily, boolean refreshing) {
        // The mobile builder takes no refreshing argument. Only the TV builder receives it.
        if (MobileScreens.enabled(activity)) {
            MobileDetails.series(activity, root, series, episodes, familyHistory, back, play, openFamily);
            return;
        }
        TvSkyDetails.series(activity, root, series, episodes, familyHistory, back, play, openFamily, refreshing);
    }

    /**
     * Adapter for entry cards: an image above a two-line name and a one-line detail. live switches
     * to a fitted image with a shorter card. horizontal gives fixed card widths for shelves.
     * Without it, cards fill their grid cell.
     */
    private static final class Cards extends RecyclerView.Adapter<Cards.Holder> {
        final Activity activity;
        final List<Model.Entry> items;
        final boolean live, horizontal;
        final Navigation nav;

        Cards(Activity activity, List<Model.Entry> items, boolean live, Navigation nav, boolean horizontal) {
            this.activity = activity;
            this.items = items;
            this.live = live;
            this.nav = nav;
            this.horizontal = horizontal;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout card = vertical(activity);
            card.setFocusable(true);
            card.setClickable(true);
            // Blocking descendants makes the card itself the focus target, so the remote focuses
            // and clicks whole cards.
            card.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            card.setBackground(bg(SkylineTheme.CARD, 9, activity));
            int width = activity.getResources().getConfiguration().screenWidthDp;
            int columns = width >= 1400 ? 7 : width >= 1100 ? 6 : width >= 800 ? 5 : width >= 600 ? 4 : 3;
            // Image height in dp is 70 for live cards and 199 on shelves. In the grid it is (cell
            // width − 10) × 3 / 2, clamped to 180..300, where cell width = (screen width − 72) /
            // columns. For example, 960 gives 5 columns: 888 / 5 = 177, then 167, then 250. 1920
            // gives 7 columns: 264, then 254, then 381, clamped to 300.
            int imageHeight = live ? 70 : horizontal ? 199 : Math.min(300,
                    Math.max(180, (((width - 72) / columns) - 10) * 3 / 2));
            // Grid cards use −1 (match parent) to fill their span. Card height is the image plus
            // 64 for the text rows, or a flat 126 for live cards.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(horizontal ? dp(activity, live ? 165 : 150) : -1, dp(activity, live ? 126 : imageHeight + 64));
            params.setMargins(dp(activity, 4), dp(activity, 3), dp(activity, 6), dp(activity, 6));
            card.setLayoutParams(params);
            ImageView image = new ImageView(activity);
            image.setScaleType(live ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            image.setBackground(bg(SkylineTheme.CARD, 9, activity));
            image.setClipToOutline(true);
            card.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, imageHeight)));
            TextView name = text(activity, "", 13, TEXT, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(dp(activity, 6), dp(activity, 4), dp(activity, 6), 0);
            card.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, live ? 32 : 40)));
            TextView details = text(activity, "", 11, MUTED, false);
            details.setSingleLine(true);
            details.setEllipsize(TextUtils.TruncateAt.END);
            details.setPadding(dp(activity, 6), 0, dp(activity, 6), dp(activity, 3));
            card.addView(details, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 19)));
            // On focus the card swaps its frame colour, updates the theme focus frame, and cancels
            // any running animation, resetting scale to 1. The text colours are the same in both
            // states.
            card.setOnFocusChangeListener((v, focused) -> {
                GradientDrawable frame = bg(focused ? SkylineTheme.CARD_RAISED : SkylineTheme.CARD, 9, activity);
                SkylineTheme.focusFrame(card, focused);
                card.setBackground(frame);
                name.setTextColor(TEXT);
                details.setTextColor(MUTED);
                card.animate().cancel();
                    card.setScaleX(1f);
                    card.setScaleY(1f);
            });
            return new Holder(card, image, name, details);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Model.Entry entry = items.get(position);
            // The card's tag holds the bound entry, so code holding only the view can find the
            // entry.
            holder.card.setTag(entry);
            holder.name.setText(entry.name);
            holder.card.setContentDescription(entry.name);
            String year = entry.year == null ? "" : entry.year.trim();
            // The year, if non-blank, takes priority. Otherwise the category is shown. Null values
            // of either become empty text.
            holder.category.setText(year.isEmpty() ? (entry.category == null ? "" : entry.category) : year);
            String logo = entry.logo == null ? "" : entry.logo;
            // boundArtwork skips a reload when the holder already shows this logo. onViewRecycled
            // resets it to null, so a recycled holder always clears and reloads. A logo that is
            // not http(s) leaves the image empty.
            if (!logo.equals(holder.boundArtwork)) {
                holder.boundArtwork = logo;
                Glide.with(activity).clear(holder.image);
                holder.image.setImageDrawable(null);
                if (logo.startsWith("https://") || logo.startsWith("http://")) {
                    (live ? Glide.with(activity).load(logo) : PosterArtwork.load(activity, logo))
                            .override(live ? 330 : posterWidth(activity), live ? 495 : posterWidth(activity) * 3 / 2)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .dontAnimate()
                            .transform(live ? new FitCenter() : new CenterCrop())
                            .into(holder.image);
                }
            }
            // The listener is set again on every bind, so it captures the entry now in this
            // holder.
            holder.card.setOnClickListener(v -> nav.open(entry));
        }

        @Override
        public void onViewRecycled(Holder holder) {
            holder.boundArtwork = null;
            Glide.with(activity).clear(holder.image);
            super.onViewRecycled(holder);
        }

        /**
         * Decode width for posters: the grid cell width in dp minus 10, passed through dp and
         * clamped to 180..600. For example, 960 gives a cell of 177, so dp(167), and the result is
         * clamped.
         */
        private static int posterWidth(Activity activity) {
            int width = activity.getResources().getConfiguration().screenWidthDp;
            int columns = width >= 1400 ? 7 : width >= 1100 ? 6
                    : width >= 800 ? 5 : width >= 600 ? 4 : 3;
            int cell = (width - 72) / columns;
            return Math.min(600, Math.max(180, dp(activity, cell - 10)));
        }

        /**
         * Holds the card's views. boundArtwork is the logo string last loaded into image, or null
         * after recycling.
         */
        static final class Holder extends RecyclerView.ViewHolder {
            final LinearLayout card;
            final ImageView image;
            final TextView name, category;
            String boundArtwork;

            Holder(LinearLayout card, ImageView image, TextView name, TextView category) {
                super(card);
                this.card = card;
                this.image = image;
                this.name = name;
                this.category = category;
            }
        }
    }

    /**
     * Adapter for a list of channel rows: a number, logo, name, category and a PLAY label. When a
     * row gains focus, its colours invert to an ACCENT background with BG text, and revert when focus
     * leaves.
     */
    private static final class LiveRows extends RecyclerView.Adapter<LiveRows.Holder> {
        final Activity activity;
        final List<Model.Entry> channels;
        final Navigation nav;

        LiveRows(Activity activity, List<Model.Entry> channels, Navigation nav) {
            this.activity = activity;
            this.channels = channels;
            this.nav = nav;
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = horizontal(activity);
            row.setFocusable(true);
            row.setClickable(true);
            row.setPadding(dp(activity, 6), dp(activity, 2), dp(activity, 10), dp(activity, 2));
            row.setBackground(bg(PANEL, 5, activity));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, dp(activity, 48));
            params.setMargins(0, 0, 0, dp(activity, 3));
            row.setLayoutParams(params);
            TextView index = text(activity, "", 12, MUTED, true);
            index.setGravity(Gravity.CENTER);
            row.addView(index, new LinearLayout.LayoutParams(dp(activity, 32), LinearLayout.LayoutParams.MATCH_PARENT));
            ImageView logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(logo, new LinearLayout.LayoutParams(dp(activity, 53), dp(activity, 30)));
            LinearLayout text = vertical(activity);
            text.setPadding(dp(activity, 9), 0, dp(activity, 4), 0);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView name = text(activity, "", 13, TEXT, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(name);
            TextView category = text(activity, "", 10, MUTED, false);
            category.setSingleLine(true);
            text.addView(category);
            TextView play = text(activity, "PLAY  ›", 10, ACCENT, true);
            play.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            row.addView(play, new LinearLayout.LayoutParams(dp(activity, 59), LinearLayout.LayoutParams.MATCH_PARENT));
            row.setOnFocusChangeListener((v, focused) -> {
                row.setBackground(bg(focused ? ACCENT : PANEL, 5, activity));
                name.setTextColor(focused ? BG : TEXT);
                category.setTextColor(focused ? BG : MUTED);
                index.setTextColor(focused ? BG : MUTED);
                play.setTextColor(focused ? BG : ACCENT);
            });
            return new Holder(row, logo, index, name, category);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Model.Entry channel = channels.get(position);
            // The number shown is the 1-based position in this list, not any number the channel
            // itself carries.
            holder.number.setText(String.valueOf(position + 1));
            holder.title.setText(channel.name);
            holder.category.setText(channel.category);
            // The logo is cleared on every bind, before any new load, so a reused row never shows
            // the previous channel's logo. A logo that is not http(s) leaves it blank.
            Glide.with(activity).clear(holder.logo);
            holder.logo.setImageDrawable(null);
            if (channel.logo != null && (channel.logo.startsWith("http://")
                    || channel.logo.startsWith("https://"))) {
                PosterArtwork.load(activity, channel.logo).fitCenter().into(holder.logo);
            }
            // The listener is set again on every bind, so a click opens the channel now bound to
            // this row.
            holder.row.setOnClickListener(v -> nav.open(channel));
        }

        @Override
        public void onViewRecycled(Holder holder) {
            // Cancels any logo load still pending for the row when it leaves the screen.
            Glide.with(activity).clear(holder.logo);
            super.onViewRecycled(holder);
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final LinearLayout row;
            final ImageView logo;
            final TextView number, title, category;

            Holder(LinearLayout row, ImageView logo, TextView number, TextView title, TextView category) {
                super(row);
                this.row = row;
                this.logo = logo;
                this.number = number;
                this.title = title;
                this.category = category;
            }
        }
    }
}
