/*
 * Builds the live TV guide screen inside a caller's root layout. render layers programme artwork
 * and two gradient fades beneath a page column, and renderPage fills that column with category
 * tabs, a programme details panel, a 90-minute timeline header, a date rail and a RecyclerView of
 * channel rows. The local GuideAdapter owns schedule loading: rows that bind or gain focus call
 * fetch, and finished schedules go into an LRU cache that the banner, row painting, day tabs and
 * left/right navigation all read. Mutable page state sits in one-element arrays that lambdas and
 * the adapter share. Detaching views stops the clock, closes the schedule source and clears
 * artwork.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The live TV guide: a category rail, programme details with artwork,
 * a timeline header and a grid of channels with their programmes.
 * Schedules are fetched per channel through one queue of at most three
 * requests at a time; the selected channel goes to the front.
 */
public final class SkylineTimelineGuide {
    /**
     * Width of the visible timeline in seconds (90 minutes = 5400). The three half-hour marks
     * divide it, and every cell position and the now-line are fractions of it.
     */
    private static final long WINDOW = 90 * 60;
    private SkylineTimelineGuide() {
    }
    private static int dpToPixels(Activity activity, int value) { return Ui.dp(activity, value); }
    private static LinearLayout row(Activity activity) { return Ui.horizontal(activity); }
    private static LinearLayout col(Activity activity) { return Ui.vertical(activity); }
    private static TextView text(Activity activity, String value, int sp, int color, boolean bold) {
        return Ui.text(activity, value, sp, color, bold);
    }
    private static String safe(String value) { return value == null ? "" : value; }
    private static String time(Activity activity, long seconds) {
        return DateFormat.getTimeFormat(activity).format(new Date(seconds * 1000));
    }
    private static GradientDrawable fill(Activity activity, int color, int dp) {
        return SkylineTheme.tile(color, dpToPixels(activity, dp));
    }
    /**
     * Returns the first programme whose half-open interval [start, end) contains now, or null for
     * a null list or no match. For example, a programme from 1000 to 2800 matches now = 2799 but
     * not now = 2800. The lists stored in the cache are sorted by start, so this is the earliest
     * match.
     */
    private static ProviderRepository.Programme programmeAt(List<ProviderRepository.Programme> items, long now) {
        if (items == null) return null;
        for (ProviderRepository.Programme item : items) {
            if (item.start <= now && now < item.end) return item;
        }
        return null;
    }

    /**
     * Clears root and stacks the artwork, a left-to-right fade and a top-to-bottom fade, with the
     * page column on top. renderPage receives the ImageView so the banner can show programme art
     * behind the whole page.
     */
    static void render(Activity activity, LinearLayout root, String active, List<Model.Entry> live, List<Model.Entry> movies, List<Model.Entry> series, PremiumScreens.Navigation nav) {
        root.removeAllViews();
        root.setBackground(SkylineTheme.backdrop());
        FrameLayout cinema = new FrameLayout(activity);
        cinema.setTag("gartedex_guide_scene");
        // Zero height with weight 1 lets the scene take all of root's remaining height.
        root.addView(cinema, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ImageView programArt = new ImageView(activity);
        programArt.setTag("gartedex_guide_artwork");
        programArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cinema.addView(programArt, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View guideFade = new View(activity); guideFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xf507104d, 0xc007104d, 0x3007104d})); cinema.addView(guideFade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View bottomFade = new View(activity);
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x20081050, 0xd0081050, 0xf4081050}));
        cinema.addView(bottomFade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout page = col(activity);
        cinema.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        renderPage(activity, page, active, live, movies, series, nav, programArt);
    }

    private static void renderPage(Activity activity, LinearLayout root, String active, List<Model.Entry> live, List<Model.Entry> movies, List<Model.Entry> series, PremiumScreens.Navigation nav, ImageView guideArtwork) {
        TvCinematicHome.header(activity, root, nav, "live");
        // Horizontal margin in dp for the date rail and the grid: a twentieth of the screen width,
        // at least 24. For example, a 960dp screen gives 48.
        int rail = Math.max(24, activity.getResources().getConfiguration().screenWidthDp / 20);
        // Screen height converted from pixels to dp. The details panel is sized from it below.
        int guideScreenHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density);
        TvScheduleSource scheduleSource = new TvScheduleSource(activity);
        // Schedule work and artwork stop when the page leaves the window.
        scheduleSource.beginPage();
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attachedView) { }
            @Override public void onViewDetachedFromWindow(View detachedView) {
                scheduleSource.close();
                Glide.with(guideArtwork).clear(guideArtwork);
            }
        });
        // Every visible live channel, whatever the category. It is used only to build the tab
        // list, so the same tabs appear on every category page.
        List<Model.Entry> source = ChannelVisibility.visible(activity, live);
        // For Favourites, the "All" selection is taken and then narrowed to the favourite channels
        // on the next line.
        List<Model.Entry> visibleChannels = ChannelVisibility.visible(
                activity, BrowseCatalogue.select(live, "live", "Favourites".equals(active) ? "All" : active, "", true));
        List<Model.Entry> channels = "Favourites".equals(active) ? ChannelFavourites.filter(activity, visibleChannels) : visibleChannels;
        // Page creation time in epoch seconds. It is never updated, so the now-line, the "Today"
        // label and the lower limit for left-key navigation all stay at this instant.
        long initialNow = System.currentTimeMillis() / 1000;
        // windowStart[0] is the left edge of the timeline, floored to a half hour (1800 s), so 10:47
        // becomes 10:30. selectedTime[0] is the instant whose programme the banner shows and the
        // focused row highlights.
        long[] windowStart = {initialNow / 1800 * 1800};
        long[] selectedTime = {initialNow};
        // Access-ordered LRU of channel schedules, capped at 192 channels.
        Map<String, List<ProviderRepository.Programme>> cache = new LinkedHashMap<String, List<ProviderRepository.Programme>>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, List<ProviderRepository.Programme>> eldest) {
                return size() > 192;
            }
        };
        // Ids that are queued or in flight. fetch uses the return value of add as its duplicate
        // guard, and updateBanner uses membership to choose between the "Loading" and
        // "unavailable" messages.
        Set<String> loading = new HashSet<>();
        // The channel the banner describes. Row focus, chooseDay and the initial setup at the end
        // of renderPage set it.
        Model.Entry[] selected = new Model.Entry[1];
        // Channel column width in dp: a fifth of the screen width, clamped to 150–220 (960dp gives
        // 192). The day label and each row's channel cell share this width, so the timeline marks
        // line up above the programme strips.
        int channelWidth = Math.max(150, Math.min(220, activity.getResources().getConfiguration().screenWidthDp / 5));
        LinearLayout header = row(activity); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dpToPixels(activity, 36), dpToPixels(activity, 4), dpToPixels(activity, 36), dpToPixels(activity, 4));
        TextView epg = text(activity, "Live TV", 23, 0xfff6f6fa, true); epg.setGravity(Gravity.CENTER_VERTICAL); header.addView(epg, new LinearLayout.LayoutParams(dpToPixels(activity, 175), LinearLayout.LayoutParams.MATCH_PARENT));
        HorizontalScrollView localCategoryScroll = new HorizontalScrollView(activity); localCategoryScroll.setHorizontalScrollBarEnabled(false); localCategoryScroll.setFocusable(false); localCategoryScroll.setBackground(fill(activity, 0x501a2454, 24));
        LinearLayout tabs = row(activity); tabs.setPadding(dpToPixels(activity, 12), 0, dpToPixels(activity, 12), 0); tabs.setGravity(Gravity.CENTER); localCategoryScroll.addView(tabs, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)); header.addView(localCategoryScroll, new LinearLayout.LayoutParams(0, dpToPixels(activity, 40), 1));
        TextView clock = text(activity, time(activity, System.currentTimeMillis() / 1000), 17, 0xfff6f6fa, false); clock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); header.addView(clock, new LinearLayout.LayoutParams(dpToPixels(activity, 150), LinearLayout.LayoutParams.MATCH_PARENT)); root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(activity, 53)));
        // The clock refreshes every 30 seconds while the header is
        // attached and stops when it leaves the window.
        Runnable clockTick = new Runnable() {
            @Override public void run() {
                // A tick that was already posted before detach ends here instead of scheduling
                // another.
                if (!header.isAttachedToWindow()) return;
                clock.setText(time(activity, System.currentTimeMillis() / 1000));
                header.postDelayed(this, 30_000);
            }
        };
        header.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Attaching starts the tick chain. Detaching removes the pending tick.
            @Override public void onViewAttachedToWindow(View v) { clockTick.run(); }
            @Override public void onViewDetachedFromWindow(View v) { header.removeCallbacks(clockTick); }
        });
        // A header added to a root already in the window was attached before the listener.
        if (header.isAttachedToWindow()) clockTick.run();
        TextView selectedTab = null;
        // Category tabs in the order CategoryOrder gives them.
        java.util.LinkedHashSet<String> liveCategories = new java.util.LinkedHashSet<>();
        liveCategories.add("All"); liveCategories.add("Favourites");
        // A channel with a null or empty category is listed as "Other". The set keeps the
        // first-seen order and drops duplicates before CategoryOrder orders it.
        for (Model.Entry channel : source) liveCategories.add(safe(channel.category).isEmpty() ? "Other" : channel.category);
        for (String category : CategoryOrder.ordered(liveCategories, "live")) {
            boolean selectedCategory = category.equals(active);
            // "All" is shown as "All channels". The active category gets bright, bold text.
            TextView tab = text(activity, "All".equals(category) ? "All channels" : category, 14, selectedCategory ? 0xfff6f6fa : 0xffbfc5d0, selectedCategory);
            tab.setGravity(Gravity.CENTER); tab.setSingleLine(true); tab.setEllipsize(TextUtils.TruncateAt.END); tab.setPadding(dpToPixels(activity, 14), 0, dpToPixels(activity, 14), 0); tab.setFocusable(true); tab.setClickable(true); tab.setId(View.generateViewId());
            tab.setBackground(fill(activity, selectedCategory ? 0xff254879 : 0x00000000, 17));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPixels(activity, 31)); tabParams.rightMargin = dpToPixels(activity, 5); tabs.addView(tab, tabParams);
            if (selectedCategory) { tab.setTag("gartedex_tv_active_category"); selectedTab = tab; }
            // The focus colour takes precedence. Without focus, the active tab returns to its
            // highlight and the other tabs return to transparent.
            tab.setOnFocusChangeListener((v, gained) -> tab.setBackground(fill(activity, gained ? 0xff4b829f : selectedCategory ? 0xff254879 : 0x00000000, 17)));
            // Choosing a tab does not refilter here; it asks nav to open that category page.
            tab.setOnClickListener(v -> nav.category("live", category));
        }
        TvPageFocus.horizontalRail(tabs);
        if (selectedTab != null) {
            final TextView scrollTo = selectedTab;
            // Posted so that getLeft holds a laid-out value. The scroll puts the active tab about
            // 140dp from the left edge and is never negative.
            selectedTab.post(() -> { if (localCategoryScroll.isAttachedToWindow()) localCategoryScroll.scrollTo(Math.max(0, scrollTo.getLeft() - dpToPixels(activity, 140)), 0); });
        }
        TextView currentTab = selectedTab;
        FrameLayout bannerHost = new FrameLayout(activity); bannerHost.setBackgroundColor(0x00000000);
        // The panel gets whatever height remains after 14% of the screen (at least 64dp) and a
        // further 361dp, clamped to 96–225dp. For example, a 540dp screen reserves 75, leaving 540
        // − 75 − 361 = 104dp; that is under 135, so the description is hidden.
        int reservedHeight = Math.max(64, guideScreenHeight * 14 / 100); int bannerHeightDp = Math.min(225, Math.max(96, guideScreenHeight - reservedHeight - 361));
        // Programme details; the artwork is cleared whenever this leaves the window.
        bannerHost.setTag("gartedex_guide_details"); root.addView(bannerHost, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(activity, bannerHeightDp)));
        LinearLayout bannerContent = row(activity); bannerContent.setPadding(dpToPixels(activity, 36), dpToPixels(activity, 8), dpToPixels(activity, 36), dpToPixels(activity, 15));
        bannerHost.addView(bannerContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // URL currently bound to the artwork view. updateBanner reloads only when the URL differs,
        // and the detach listener resets it so that a later update loads the artwork again.
        String[] loadedArtwork = {""};
        bannerHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { Glide.with(guideArtwork).clear(guideArtwork); loadedArtwork[0] = ""; }
        });
        LinearLayout infoColumn = col(activity); infoColumn.setGravity(Gravity.CENTER_VERTICAL); bannerContent.addView(infoColumn, textColumnParams);
        // An invisible spacer weighted 0.55 against the text column's 1. The text therefore takes
        // about 65% of the width and leaves the right side over the artwork open.
        View artwork = new View(activity); LinearLayout.LayoutParams artworkParams = new LinearLayout.LayoutParams(0, 1, 0.55f); bannerContent.addView(artwork, artworkParams);
        // The logo, channel, title, description and time all stack in infoColumn.
        GuideLogo heroLogo = new GuideLogo(activity, scheduleSource); heroLogo.setBackgroundColor(0x00000000); infoColumn.addView(heroLogo, new LinearLayout.LayoutParams(dpToPixels(activity, 67), dpToPixels(activity, 31)));
        TextView bannerChannel = text(activity, "TV Guide", 11, 0xffb9c1da, false); infoColumn.addView(bannerChannel);
        TextView bannerTitle = text(activity, "Choose a programme", 27, 0xfff6f6fa, false); bannerTitle.setMaxLines(1); bannerTitle.setTextSize(Math.max(21, Math.min(28, activity.getResources().getConfiguration().screenWidthDp / 45))); bannerTitle.setEllipsize(TextUtils.TruncateAt.END); infoColumn.addView(bannerTitle);
        // maxLines is set twice with the same value. Below 135dp of panel height there is no room
        // for the description, so it is hidden.
        TextView bannerDescription = text(activity, "", Math.max(13, Math.min(17, activity.getResources().getConfiguration().screenWidthDp / 75)), 0xfff6f6fa, false); bannerDescription.setMaxLines(2); bannerDescription.setEllipsize(TextUtils.TruncateAt.END); infoColumn.addView(bannerDescription, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); bannerDescription.setMaxLines(2); if (bannerHeightDp < 135) bannerDescription.setVisibility(View.GONE);
        TextView bannerTime = text(activity, "", 13, 0xffdee2f0, false); infoColumn.addView(bannerTime);
        LinearLayout timelineBar = row(activity); timelineBar.setTag("gartedex_guide_timeline");
        timelineBar.setPadding(dpToPixels(activity, 36), 0, dpToPixels(activity, 36), 0); root.addView(timelineBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(activity, 32)));
        // Given the channel column's width so the marks that follow start exactly above the
        // programme strips.
        TextView dayLabel = text(activity, "Today   ▦", 13, 0xfff6f6fa, false); dayLabel.setPadding(dpToPixels(activity, 12), 0, 0, 0); dayLabel.setBackground(fill(activity, 0xff193b91, 0));
        timelineBar.addView(dayLabel, new LinearLayout.LayoutParams(dpToPixels(activity, channelWidth), LinearLayout.LayoutParams.MATCH_PARENT));
        FrameLayout marks = new FrameLayout(activity); timelineBar.addView(marks, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)); LinearLayout markRow = row(activity); marks.addView(markRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A 2dp bar along the bottom of the marks area. Its width is set from the left edge to the
        // page creation time.
        View currentMarker = new View(activity); currentMarker.setBackgroundColor(0xff25cbef); marks.addView(currentMarker, new FrameLayout.LayoutParams(1, dpToPixels(activity, 2), Gravity.BOTTOM));
        // The width is the elapsed fraction of the window at initialNow, clamped to 0..1. For
        // example, with the window at 10:30 and the page built at 10:47, 17/90 ≈ 0.19 of the
        // width. A window that starts after initialNow gives 0.
        Runnable updateNowLine = () -> {
            FrameLayout.LayoutParams markerParams = (FrameLayout.LayoutParams) currentMarker.getLayoutParams();
            int markerWidth = (int) (marks.getWidth() * Math.max(0, Math.min(1, (initialNow - windowStart[0]) / (double) WINDOW)));
            // Skip the layout request when the width has not changed.
            if (markerParams.width != markerWidth) { markerParams.width = markerWidth; currentMarker.setLayoutParams(markerParams); }
        };
        // Rerun on every layout, because the marks frame has no width until it is measured.
        marks.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateNowLine.run());
        TextView[] markLabels = new TextView[3];
        // Three labels for now, +30 and +60 minutes, each weighted to a third of the width, which
        // matches 1800 s out of WINDOW.
        for (int i = 0; i < 3; i++) { (markLabels[i] = text(activity, time(activity, windowStart[0] + i * 1800), 13, 0xffdee2f0, false)).setPadding(dpToPixels(activity, 10), 0, 0, 0); markRow.addView(markLabels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)); }
        // The date rail starts hidden,
        // and updateDays shows it only when more than one day is available.
        HorizontalScrollView dateTabs = new HorizontalScrollView(activity); dateTabs.setFocusable(false); dateTabs.setHorizontalScrollBarEnabled(false); dateTabs.setVisibility(View.GONE); LinearLayout dateRow = row(activity); dateRow.setPadding(dpToPixels(activity, rail), 0, dpToPixels(activity, rail), 0); dateTabs.addView(dateRow); root.addView(dateTabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(activity, 35)));
        TvGridRecyclerView recyclerView = new TvGridRecyclerView(activity); recyclerView.setTag("gartedex_guide_grid");
        recyclerView.setLayoutManager(new TvGridRecyclerView.FocusLayoutManager(activity, RecyclerView.VERTICAL));
        // No item animations: refreshed rows change in place.
        recyclerView.setItemAnimator(null);
        // The remembered-state key includes the active category, so each category page keeps its
        // own entry.
        recyclerView.useRemoteVerticalNavigation(); recyclerView.rememberWithin(activity, DiscoveryState.scope(activity) + ":guide:" + active); recyclerView.setHasFixedSize(true);
        for (int i = 0; i < tabs.getChildCount(); i++) recyclerView.enterOnDown(tabs.getChildAt(i));
        recyclerView.setItemViewCacheSize(7); recyclerView.setPreserveFocusAfterLayout(true);
        // rowHeight holds the row height in pixels. It starts at 38dp, and the layout listener below
        // replaces it with a height that fits seven rows.
        int[] rowHeight = {dpToPixels(activity, 38)}; recyclerView.setClipToPadding(false);
        LinearLayout.LayoutParams guideGridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1); guideGridParams.setMargins(dpToPixels(activity, rail), dpToPixels(activity, 2), dpToPixels(activity, rail), dpToPixels(activity, 5)); root.addView(recyclerView, guideGridParams);
        // With no channels the adapter is never set and the grid stays empty. Focus goes to the
        // active tab when there is one.
        if (channels.isEmpty()) { bannerTitle.setText("No channels in this category"); if (currentTab != null) currentTab.requestFocus(); return; }
        // Shows the selected channel's programme at selectedTime from the cache. The displayed
        // length is in minutes and at least 1, so a 30-second programme shows "1 min".
        Runnable updateBanner = () -> {
            Model.Entry entry = selected[0];
            if (entry == null) return;
            bannerChannel.setText(ChannelDisplay.clean(safe(entry.name)));
            ProviderRepository.Programme programme = programmeAt(cache.get(safe(entry.id)), selectedTime[0]);
            bannerTitle.setText(programme == null ? loading.contains(safe(entry.id)) ? "Loading programme information…" : "Programme information unavailable" : programme.title);
            bannerDescription.setText(programme == null ? "No programme supplied for this time." : safe(programme.description));
            String artworkUrl = "";
            bannerTime.setText(programme == null ? "" : time(activity, programme.start) + " – " + time(activity, programme.end) + "   ·   " + Math.max(1, (programme.end - programme.start) / 60) + " min");
            if (programme != null && ProviderRepository.validArtwork(programme.icon)) artworkUrl = programme.icon;
            // Artwork changes only when the URL changes. An empty URL clears the view. Loading
            // happens only while the panel is attached, decoding at 960×540 in RGB_565, but the
            // URL is recorded either way.
            if (!artworkUrl.equals(loadedArtwork[0])) {
                loadedArtwork[0] = artworkUrl; Glide.with(guideArtwork).clear(guideArtwork);
                if (!artworkUrl.isEmpty() && bannerHost.isAttachedToWindow()) Glide.with(guideArtwork).load(artworkUrl).override(960, 540).centerCrop().format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565).dontAnimate().into(guideArtwork);
            }
        };
        // Declared locally so it shares the page state above. A new instance is made on every
        // render.
        class GuideAdapter extends RecyclerView.Adapter<GuideRowHolder> {
            // Every guide fetch goes through this queue; only pump()
            // starts requests.
            final ArrayDeque<Model.Entry> wanted = new ArrayDeque<>();
            /**
             * inFlight counts requests started and not yet completed. fetching blocks re-entry,
             * because complete may run inside scheduleSource.get and call pump again.
             */
            int inFlight = 0; boolean fetching = false;
            // Date-tab rebuilds are debounced, and the tabs are only
            // rebuilt when the set of days changed.
            boolean dayRefresh; List<Long> days = Collections.emptyList();
            /**
             * Paired with setHasStableIds below, so each row keeps an identity derived from its
             * channel.
             */
            @Override public long getItemId(int position) { return CatalogueLookup.stableId(channels.get(position)); }
            /**
             * Many schedule completions within 180 ms lead to a single updateDays call, and none
             * after the grid detaches.
             */
            void scheduleDays() { if (dayRefresh) return; dayRefresh = true; recyclerView.postDelayed(() -> { dayRefresh = false; if (recyclerView.isAttachedToWindow()) updateDays(); }, 180); }
            /**
             * Compares a day start with the day of initialNow and the day after it. Any other day
             * is formatted as weekday, day of month and short month.
             */
            String dayLabel(long start) {
                TimeZone zone = TimeZone.getDefault(); long today = GuideDays.start(initialNow, zone);
                if (start == today) return "Today"; if (start == GuideDays.next(today, zone)) return "Tomorrow";
                return DateFormat.format("EEE d MMM", start * 1000).toString();
            }
            void updateDays() {
                // Each cached programme is passed as {start, end}.
                ArrayList<long[]> pairs = new ArrayList<>();
                for (List<ProviderRepository.Programme> entries : cache.values()) for (ProviderRepository.Programme p : entries) pairs.add(new long[]{p.start, p.end});
                // GuideDays derives the list of guide days from every cached programme interval,
                // relative to the current time.
                List<Long> next = GuideDays.available(pairs, System.currentTimeMillis() / 1000, TimeZone.getDefault());
                // Rebuild only when the set of days changed.
                if (days.equals(next)) return;
                // Remember which date had focus so its new tab can
                // take focus back.
                Long focusedDate = null;
                // Indexes into the old list, which matches dateRow's children because both were
                // built in the same order.
                for (int si = 0; si < dateRow.getChildCount(); si++) if (dateRow.getChildAt(si).hasFocus()) focusedDate = days.get(si);
                days = next;
                dateRow.removeAllViews();
                // A single day needs no choice, so the rail is shown only for two or more days.
                dateTabs.setVisibility(days.size() > 1 ? View.VISIBLE : View.GONE);
                for (Long day : days) {
                    TextView dayView = Ui.button(activity, dayLabel(day), false);
                    dayView.setTextSize(12); dayView.setPadding(dpToPixels(activity, 12), 0, dpToPixels(activity, 12), 0);
                    dayView.setContentDescription("Guide day: " + dayLabel(day)); dayView.setId(View.generateViewId());
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPixels(activity, 27)); buttonParams.rightMargin = dpToPixels(activity, 8); dateRow.addView(dayView, buttonParams);
                    dayView.setOnClickListener(v -> chooseDay(day));
                    // The tab for the previously focused date takes focus back after the rebuild.
                    if (focusedDate != null && focusedDate.longValue() == day.longValue()) dayView.requestFocus();
                }
                TvPageFocus.horizontalRail(dateRow);
                // Re-link focus between the first row and the rails.
                RecyclerView.ViewHolder topHolder = recyclerView.findViewHolderForAdapterPosition(0); if (topHolder != null) wireDays(topHolder.itemView);
            }
            void wireDays(View firstRow) {
                // Up from the first row leads to the first date tab when the date rail is showing,
                // otherwise to the active category tab.
                View entry = dateTabs.getVisibility() == View.VISIBLE && dateRow.getChildCount() > 0 ? dateRow.getChildAt(0) : currentTab;
                if (entry != null) { firstRow.setNextFocusUpId(entry.getId()); recyclerView.upTo(entry); }
                // Category tabs go down to the date rail when it is the entry point, otherwise
                // straight to the grid. Date tabs go down to the grid and up to the active
                // category tab.
                for (int i = 0; i < tabs.getChildCount(); i++) tabs.getChildAt(i).setNextFocusDownId(entry != null && entry != currentTab ? entry.getId() : recyclerView.getId());
                for (int i = 0; i < dateRow.getChildCount(); i++) { dateRow.getChildAt(i).setNextFocusDownId(recyclerView.getId()); if (currentTab != null) dateRow.getChildAt(i).setNextFocusUpId(currentTab.getId()); }
            }
            /**
             * Looks at the selected channel first, then the others in list order, and picks the
             * first cached programme that starts before the next day and ends after both dayStart
             * and the current time. Channels without a cache entry are skipped. With no match,
             * nothing changes.
             */
            void chooseDay(long dayStart) {
                TimeZone zone = TimeZone.getDefault(); long nextDay = GuideDays.next(dayStart, zone); long current = System.currentTimeMillis() / 1000;
                ArrayList<Model.Entry> candidates = new ArrayList<>(); if (selected[0] != null) candidates.add(selected[0]); for (Model.Entry channel : channels) if (channel != selected[0]) candidates.add(channel);
                Model.Entry target = null; ProviderRepository.Programme targetProgramme = null;
                for (Model.Entry candidate : candidates) {
                    List<ProviderRepository.Programme> programmes = cache.get(safe(candidate.id)); if (programmes == null) continue;
                    for (ProviderRepository.Programme programme : programmes) if (programme.start < nextDay && programme.end > Math.max(dayStart, current)) { target = candidate; targetProgramme = programme; break; }
                    if (target != null) break;
                }
                // The selection becomes the latest of the current time, the day start and the
                // programme start, and the window snaps to that half hour. For example, a tomorrow
                // programme at 06:00 gives a window of 06:00–07:30.
                if (target == null) return; selected[0] = target; selectedTime[0] = Math.max(current, Math.max(dayStart, targetProgramme.start)); windowStart[0] = selectedTime[0] / 1800 * 1800;
                for (int i = 0; i < markLabels.length; i++) markLabels[i].setText(time(activity, windowStart[0] + i * 1800)); dayLabel.setText(dayLabel(dayStart)); updateNowLine.run(); heroLogo.bind(activity, target); updateBanner.run(); paintVisible();
                // Focus moves after the layout pass, to the row of the chosen channel.
                int position = channels.indexOf(target); recyclerView.post(() -> recyclerView.focusPosition(position));
            }
            @Override public int getItemCount() { return channels.size(); }
            /**
             * Builds one row: a fixed-width channel cell (logo and number) and a strip that takes
             * the rest of the width for programme cells. The height comes from rowHeight at creation
             * time.
             */
            @Override public GuideRowHolder onCreateViewHolder(ViewGroup parent, int type) {
                LinearLayout line = row(activity);
                line.setId(View.generateViewId());
                line.setFocusable(true);
                line.setClickable(true);
                // Only the row takes focus; its cells never do.
                line.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                ViewGroup.MarginLayoutParams lineParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeight[0]); lineParams.bottomMargin = dpToPixels(activity, 2); line.setLayoutParams(lineParams);
                LinearLayout channelView = row(activity); channelView.setPadding(dpToPixels(activity, 9), 0, dpToPixels(activity, 10), 0); channelView.setBackground(fill(activity, 0xa3323b7a, 3));
                line.addView(channelView, new LinearLayout.LayoutParams(dpToPixels(activity, channelWidth), LinearLayout.LayoutParams.MATCH_PARENT));
                GuideLogo logo = new GuideLogo(activity, scheduleSource);
                logo.setBackgroundColor(0x00000000);
                channelView.addView(logo, new LinearLayout.LayoutParams(dpToPixels(activity, 66), dpToPixels(activity, 32)));
                TextView number = text(activity, "", 15, 0xfff6f6fa, false); number.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); channelView.addView(number, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                FrameLayout strip = new FrameLayout(activity); line.addView(strip, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                GuideRowHolder holder = new GuideRowHolder(line, logo, number, strip);
                // Cell positions are fractions of the strip width, so the row repaints whenever
                // that width changes, including the first layout from zero.
                strip.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (right - left != oldRight - oldLeft) paint(holder); });
                return holder;
            }
            @Override public void onBindViewHolder(GuideRowHolder holder, int position) {
                // bound tells paint and paintChannel which channel this holder shows. Recycling
                // clears it.
                Model.Entry channel = channels.get(position); holder.line.setTag(channel); holder.bound = channel;
                holder.logo.bind(activity, channel); holder.number.setText(channel.channelNumber > 0 ? String.valueOf(channel.channelNumber) : "");
                holder.line.setOnClickListener(v -> nav.open(channel));
                // A long press toggles the favourite and shows a toast. On the Favourites page the
                // category is reopened, so the list reflects the change.
                holder.line.setOnLongClickListener(v -> { holder.longOkHandled = true; ChannelFavourites.toggle(activity, channel); android.widget.Toast.makeText(activity, ChannelFavourites.contains(activity, channel) ? "Added to favourites" : "Removed from favourites", android.widget.Toast.LENGTH_SHORT).show(); if ("Favourites".equals(active)) nav.category("live", active); return true; });
                // Gaining focus selects this channel, refreshes the banner and requests its
                // schedule. The row repaints on both gain and loss, because the cell highlight
                // depends on focus.
                holder.line.setOnFocusChangeListener((v, gained) -> { if (gained) { selected[0] = channel; heroLogo.bind(activity, channel); updateBanner.run(); fetch(channel); } paint(holder); });
                holder.line.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        // One long click per press: repeats of a held
                        // key are swallowed.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // The first DOWN of each press clears the flag. Consuming the UP after
                            // a handled long press keeps the view's ordinary click, which opens
                            // the channel, from firing as well.
                            if (event.getRepeatCount() == 0) holder.longOkHandled = false;
                            else if (event.isLongPress()) { if (!holder.longOkHandled) v.performLongClick(); v.cancelLongPress(); v.setPressed(false); return true; }
                        } else if (event.getAction() == KeyEvent.ACTION_UP && holder.longOkHandled) { holder.longOkHandled = false; v.cancelLongPress(); v.setPressed(false); return true; }
                        return false;
                    }
                    // DOWN returns false so the grid's own navigation moves focus. The matching UP
                    // is consumed.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) return event.getAction() != KeyEvent.ACTION_DOWN;
                    if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                    // Only DOWN events, repeats included, step through programmes. Other actions
                    // are swallowed.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    // Left and right move through this channel's cached schedule.
                    List<ProviderRepository.Programme> programmes = cache.get(safe(channel.id));
                    if (programmes == null || programmes.isEmpty()) return true;
                    // The reference point is the current programme's start, or selectedTime when
                    // nothing is airing. Right picks the first programme starting after it. Left
                    // keeps the last one ending at or before it that still ends after initialNow;
                    // because the list is sorted, that is the nearest earlier programme.
                    ProviderRepository.Programme current = programmeAt(programmes, selectedTime[0]), target = null;
                    for (ProviderRepository.Programme programme : programmes) { if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && programme.start > (current == null ? selectedTime[0] : current.start)) { target = programme; break; } if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && programme.end <= (current == null ? selectedTime[0] : current.start) && programme.end > initialNow) target = programme; }
                    // Right with no target does nothing. Left with no target returns the selection
                    // and window to the page creation time if the selection is later. A target
                    // already running at initialNow resolves to initialNow, not its start.
                    if (target == null) { if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT || selectedTime[0] <= initialNow) return true; selectedTime[0] = initialNow; windowStart[0] = initialNow / 1800 * 1800; } else selectedTime[0] = Math.max(initialNow, target.start);
                    // The window moves only when the selection leaves [windowStart,
                    // windowStart + 5400), and then it snaps to the selection's half hour. For
                    // example, a 10:30 window with a selection at 12:15 moves to 12:00.
                    if (selectedTime[0] < windowStart[0] || selectedTime[0] >= windowStart[0] + WINDOW) windowStart[0] = selectedTime[0] / 1800 * 1800;
                    for (int i = 0; i < markLabels.length; i++) markLabels[i].setText(time(activity, windowStart[0] + i * 1800));
                    // "Today" only when the window start falls on the same calendar date as the
                    // page creation time.
                    dayLabel.setText(DateFormat.format("yyyyMMdd", new Date(windowStart[0] * 1000)).equals(DateFormat.format("yyyyMMdd", new Date(initialNow * 1000))) ? "Today" : DateFormat.format("EEE d MMM", new Date(windowStart[0] * 1000)));
                    updateNowLine.run(); updateBanner.run(); paintVisible();
                    return true;
                });
                // A bound row also requests its channel's schedule.
                if (position == 0) wireDays(holder.line); paint(holder); fetch(channel);
            }
            void fetch(Model.Entry channel) {
                // Does nothing while the grid is detached, when the channel is already cached, or
                // when it is already queued or loading.
                String id = safe(channel.id); if (!recyclerView.isAttachedToWindow() || cache.containsKey(id) || !loading.add(id)) return;
                // A full queue drops its oldest job and releases that
                // channel's loading mark. The current selection goes to
                // the front of the queue, and stays there when the job
                // behind it is dropped.
                if (wanted.size() >= 12) { Model.Entry first = wanted.removeFirst(), dropped = first; if (first == selected[0]) { dropped = wanted.removeFirst(); wanted.addFirst(first); } loading.remove(safe(dropped.id)); }
                if (selected[0] == channel) wanted.addFirst(channel); else wanted.addLast(channel);
                pump();
            }
            void pump() {
                if (fetching) return; fetching = true;
                try {
                    while (inFlight < 3 && !wanted.isEmpty() && recyclerView.isAttachedToWindow()) {
                        // finished makes sure the request releases its slot and loading mark once,
                        // even if complete runs again.
                        Model.Entry channel = wanted.remove(); String id = safe(channel.id); inFlight++; boolean[] finished = {false}, quick = {false};
                        java.util.function.Consumer<List<ProviderRepository.Programme>> complete = entries -> {
                            if (!finished[0]) { finished[0] = true; inFlight--; loading.remove(id); }
                            // After detach the queue is dropped and the result is not stored.
                            if (!recyclerView.isAttachedToWindow()) { wanted.clear(); return; }
                            // Invalid programmes are dropped, and an
                            // empty result never replaces a known
                            // schedule.
                            List<ProviderRepository.Programme> safeEntries = new ArrayList<>(); if (entries != null) for (ProviderRepository.Programme value : entries) if (value.start > 0 && value.end > value.start) safeEntries.add(value);
                            // pump still runs here, so the slot freed by this request can start
                            // the next one.
                            if (safeEntries.isEmpty() && cache.containsKey(id) && !cache.get(id).isEmpty()) { pump(); return; }
                            // Sorted by start, because programmeAt, paint, chooseDay and the
                            // left/right keys all walk the list in order.
                            safeEntries.sort(Comparator.comparingLong(value -> value.start)); cache.put(id, safeEntries);
                            // Refresh the date tabs and the visible
                            // rows of this channel.
                            scheduleDays();
                            paintChannel(id);
                            // The banner changes only if this channel is still the selection.
                            if (selected[0] == channel) { heroLogo.bind(activity, channel); updateBanner.run(); }
                            pump();
                        };
                        // The schedule source answers first; the
                        // navigation's guide is asked only when it
                        // returned nothing.
                        scheduleSource.get(channel, entries -> { if (!entries.isEmpty()) { quick[0] = true; complete.accept(entries); } });
                        // quick is checked straight after get: a non-empty answer delivered during
                        // get skips nav.guide entirely, and later nav answers are ignored once
                        // quick is set.
                        if (!quick[0]) nav.guide(channel, entries -> { if (!quick[0]) complete.accept(entries); });
                    }
                } finally { fetching = false; }
            }
            /**
             * Only attached rows are touched. Any row bound to the id gets its logo rebound and
             * its cells repainted.
             */
            void paintChannel(String id) { for (int i = 0; i < recyclerView.getChildCount(); i++) { RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i)); if (holder instanceof GuideRowHolder) { GuideRowHolder row = (GuideRowHolder) holder; if (row.bound != null && id.equals(safe(row.bound.id))) { row.logo.bind(activity, row.bound); paint(row); } } } }
            /**
             * Used after the window or selection changes, since every visible row depends on
             * windowStart[0] and selectedTime[0].
             */
            void paintVisible() { for (int i = 0; i < recyclerView.getChildCount(); i++) { RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i)); if (holder instanceof GuideRowHolder) paint((GuideRowHolder) holder); } }
            // Lays out the row's programme cells for the current time
            // window, reusing the cell views the row already has.
            void paint(GuideRowHolder holder) {
                // Nothing can be placed before the strip has a width. usedCells restarts so that
                // cells are reused from the first one.
                if (holder.bound == null || holder.strip.getWidth() <= 0) return; holder.usedCells = 0;
                List<ProviderRepository.Programme> programmes = cache.get(safe(holder.bound.id));
                int width = holder.strip.getWidth(); long cursor = windowStart[0];
                if (programmes != null) for (ProviderRepository.Programme programme : programmes) {
                    // Each programme is clipped to the window and never starts before the cursor,
                    // so overlaps are trimmed and gaps become blank cells. For example, in a
                    // 10:30–12:00 window, programmes 10:00–11:00 and 11:15–13:00 give cells
                    // 10:30–11:00, a blank 11:00–11:15, and 11:15–12:00.
                    long start = Math.max(cursor, Math.max(windowStart[0], programme.start)), end = Math.min(windowStart[0] + WINDOW, programme.end); if (end <= start) continue;
                    if (start > cursor) addCell(holder, "", cursor, start, width, false);
                    // Highlighted only while this row has focus and the programme contains
                    // selectedTime.
                    addCell(holder, programme.title, start, end, width, holder.line.hasFocus() && programme.start <= selectedTime[0] && selectedTime[0] < programme.end); cursor = end;
                }
                // Fills the rest of the window: "Loading…" when the channel has no cache entry,
                // "No guide data" when its schedule runs out.
                if (cursor < windowStart[0] + WINDOW) addCell(holder, programmes == null ? "Loading…" : "No guide data", cursor, windowStart[0] + WINDOW, width, false);
                // Pooled cells left over from an earlier, busier paint are hidden.
                for (int i = holder.usedCells; i < holder.cells.size(); i++) holder.cells.get(i).setVisibility(View.GONE);
                // The spoken description names the channel, its number when positive, and the
                // programme at selectedTime with its times.
                ProviderRepository.Programme current = programmeAt(programmes, selectedTime[0]); holder.line.setContentDescription(ChannelDisplay.clean(safe(holder.bound.name)) + (holder.bound.channelNumber > 0 ? ", " + holder.bound.channelNumber : "") + (current == null ? ", No guide data" : ", " + current.title + ", " + time(activity, current.start) + " to " + time(activity, current.end)));
            }
            void addCell(GuideRowHolder holder, String title, long start, long end, int width, boolean focused) {
                // Pixel edges as window fractions, using long arithmetic. For example, width 900
                // with a start 15 minutes in gives 900 × 900 / 5400 = 150.
                int left = (int) ((start - windowStart[0]) * width / WINDOW), right = (int) ((end - windowStart[0]) * width / WINDOW); TextView cell;
                if (holder.usedCells < holder.cells.size()) cell = holder.cells.get(holder.usedCells);
                else {
                    cell = text(activity, "", Math.max(14, Math.min(18, activity.getResources().getConfiguration().screenWidthDp / 75)), 0xfff6f6fa, false); cell.setSingleLine(true); cell.setEllipsize(TextUtils.TruncateAt.END); cell.setPadding(dpToPixels(activity, 10), 0, dpToPixels(activity, 5), 0); holder.cells.add(cell);
                    holder.strip.addView(cell, new FrameLayout.LayoutParams(1, FrameLayout.LayoutParams.MATCH_PARENT));
                }
                holder.usedCells++; cell.setVisibility(View.VISIBLE); cell.setText(title);
                // The tag records which background the cell has, so the drawable is rebuilt only
                // when the focus state flips.
                if (!Boolean.valueOf(focused).equals(cell.getTag())) { GradientDrawable cellBackground = focused ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xc0929bb2, 0xba626d91}) : fill(activity, 0x9a303d81, 3); if (focused) { cellBackground.setCornerRadius(dpToPixels(activity, 4)); cellBackground.setStroke(dpToPixels(activity, 2), 0xffe4e7ef); } cell.setBackground(cellBackground); cell.setTag(Boolean.valueOf(focused)); }
                // One dp is taken off each cell to leave a visible gap between neighbours, with a
                // minimum width of 1 pixel.
                FrameLayout.LayoutParams cellParams = (FrameLayout.LayoutParams) cell.getLayoutParams(); int cellWidth = Math.max(1, right - left - dpToPixels(activity, 1));
                // Skip the layout request when the cell has not moved.
                if (cellParams.width != cellWidth || cellParams.leftMargin != left) { cellParams.width = cellWidth; cellParams.leftMargin = left; cell.setLayoutParams(cellParams); }
            }
            /**
             * Clearing bound makes paint skip the holder until it is bound again.
             */
            @Override public void onViewRecycled(GuideRowHolder holder) { holder.logo.recycle(activity); holder.bound = null; super.onViewRecycled(holder); }
        }
        GuideAdapter adapter = new GuideAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // Sizes rows so seven fit the grid: its height minus the top padding, the larger of the
        // bottom padding and the stable bottom inset, 20dp, and seven 2dp margins, divided by 7.
        // For example, 420 px at density 1 gives (420 − 20 − 14) / 7 = 55.
        recyclerView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            WindowInsets windowInsets = recyclerView.getRootWindowInsets();
            int bottomInset = Math.max(recyclerView.getPaddingBottom(), windowInsets == null ? 0 : windowInsets.getStableInsetBottom());
            int newRowHeight = Math.max(1, (bottom - top - recyclerView.getPaddingTop() - bottomInset - dpToPixels(activity, 20) - dpToPixels(activity, 2) * 7) / 7);
            if (newRowHeight == rowHeight[0]) return;
            rowHeight[0] = newRowHeight;
            // Apply the new height to the rows already laid out,
            // skipping those that have it.
            recyclerView.post(() -> {
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View rowView = recyclerView.getChildAt(i); ViewGroup.LayoutParams rowLayout = rowView.getLayoutParams();
                    if (rowLayout.height != newRowHeight) {
                        rowLayout.height = newRowHeight; rowView.setLayoutParams(rowLayout);
                    }
                }
            });
        });
        // The first channel is selected before any row has focus, so the banner has content right
        // away.
        heroLogo.bind(activity, selected[0] = channels.get(0));
        updateBanner.run();
        // Runs after the first layout. Resetting loadedArtwork forces an artwork load now that the
        // panel is attached. The first five channels are fetched, and the first row takes focus
        // unless something in root already has it.
        recyclerView.post(() -> { if (!recyclerView.isAttachedToWindow()) return; loadedArtwork[0] = ""; updateBanner.run(); for (int i = 0; i < Math.min(5, channels.size()); i++) adapter.fetch(channels.get(i)); RecyclerView.ViewHolder first = recyclerView.findViewHolderForAdapterPosition(0); if (first != null && !root.hasFocus()) first.itemView.requestFocus(); });
    }

    /**
     * A channel logo: the ChannelLogo fallback underneath, with an image loaded from the schedule
     * source's logo URL on top. shown holds the URL last loaded.
     */
    static final class GuideLogo extends FrameLayout {
        String shown = "";
        final ChannelLogo fallback;
        final ImageView image;
        final TvScheduleSource source;
        GuideLogo(Activity activity, TvScheduleSource source) {
            super(activity);
            this.source = source;
            fallback = new ChannelLogo(activity);
            fallback.setBackgroundColor(0x00000000); addView(fallback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2));
            addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        /**
         * Resetting shown means the next bind always loads its logo.
         */
        void recycle(Activity activity) { shown = ""; fallback.recycle(activity); Glide.with(image).clear(image); image.setImageDrawable(null); }
        void bind(Activity activity, Model.Entry entry) {
            // The fallback is rebound every time, but the image reloads only when the URL changes.
            // An empty URL leaves the image empty, so the fallback shows through.
            fallback.bind(activity, entry); String logoUrl = source.logo(entry);
            if (!logoUrl.equals(shown)) {
                shown = logoUrl; Glide.with(image).clear(image); image.setImageDrawable(null);
                if (!logoUrl.isEmpty()) Glide.with(image).load(logoUrl).override(192, 128).fitCenter().dontAnimate().into(image);
            }
        }
    }
}
