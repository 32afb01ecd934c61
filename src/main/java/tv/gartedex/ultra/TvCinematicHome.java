/*
 * Builds the TV home screen into a caller-supplied vertical root. A navigation bar comes first,
 * then a full-height ScrollView pulled up under that bar. The scroll content starts with a stage
 * frame, filled by SkyHomeStage and a row of category tiles, followed by a lower column with a
 * sports rail and a "Continue Watching" rail. The stage and scroll heights start from display
 * metrics and are corrected to the root's measured height by one shared runnable, fired on attach,
 * on root and scroll layout changes, and once through post. Horizontal RecyclerView rails show at
 * most 35 cards each. Every click goes to a PremiumScreens.Navigation callback.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Full-screen sky-stage home screen for Android TV. */
public final class TvCinematicHome {
    /**
     * Opaque ARGB colors (alpha byte 0xff); RAIL and BG form the side rail's gradient, while WHITE
     * and MUTED mark selected versus unselected text.
     */
    private static final int BG = 0xff101952;
    private static final int RAIL = 0xff182d86;
    private static final int CARD = 0xff182d86;
    private static final int BORDER = 0xff354d8a;
    private static final int WHITE = 0xfff6f6fa;
    private static final int MUTED = 0xffbfc5d0;
    private static final int ACCENT = 0xfff2f3f8;

    private TvCinematicHome() {
    }

    /**
     * Converts density-independent pixels to pixels for this activity through Ui.dp.
     */
    private static int dp(Activity activity, int dp) {
        return Ui.dp(activity, dp);
    }

    private static boolean image(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://"));
    }

    /**
     * Maps null to "" so keys built by concatenation never contain the text "null".
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static LinearLayout col(Activity activity) {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Children are centered vertically so icons and labels inside a fixed-height row line up.
     */
    private static LinearLayout row(Activity activity) {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * The size is passed to setTextSize, which treats it as scaled pixels; the bold flag picks a
     * typeface from SkylineTheme rather than a style bit.
     */
    private static TextView text(Activity activity, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(SkylineTheme.font(bold));
        return view;
    }

    /**
     * Left-to-right two-stop gradient with a dp corner radius; used as the highlight for selected
     * or focused side-rail items.
     */
    private static GradientDrawable highlight(Activity activity, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff254879, 0xff4b829f});
        drawable.setCornerRadius(dp(activity, radius));
        return drawable;
    }

    /**
     * Solid rounded fill; the radius is given in dp and converted here.
     */
    private static GradientDrawable shape(Activity activity, int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radius));
        return drawable;
    }

    /**
     * Vertical spacer: a 1px-wide empty view whose height is the given dp, meant for vertical
     * LinearLayouts.
     */
    private static void gap(Activity activity, LinearLayout parent, int height) {
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(activity, height)));
    }

    /**
     * Clears the root and rebuilds the whole home screen; the three lists must be non-null, and an
     * empty list only drops its section.
     */
    public static void render(Activity activity, LinearLayout root, List<Model.Entry> sports, List<Model.Entry> live,
            List<Model.Entry> vod, PremiumScreens.Navigation navigation) {
        root.removeAllViews();
        root.setBackgroundColor(0xff070b3b);
        header(activity, root, navigation, "home");
        // The bar is read back as child 0 of the just-cleared root, so the attach call above must
        // add it as the first child.
        View header = root.getChildAt(0);
        // Elevation keeps the bar drawn above the scroll view, which is pulled up to overlap it.
        header.setElevation(dp(activity, 8));
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xff070b3b);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setFillViewport(true);
        scroll.setSmoothScrollingEnabled(true);
        // The ScrollView takes no focus itself, and descendants are offered focus first. D-pad
        // focus therefore lands on tiles and cards, and the ScrollView scrolls to keep them
        // visible.
        scroll.setFocusable(false);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Starts as the full display height in pixels; alignStage later replaces it with the
        // root's measured height.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDisplayMetrics().heightPixels);
        // The negative margin equals the header height plus 2dp. For example, a 120px bar at
        // density 2 gives -124px. This needs a fixed pixel height on the header; a WRAP_CONTENT
        // value of -2 would yield a small positive margin instead.
        scrollParams.topMargin = -header.getLayoutParams().height - dp(activity, 2);
        root.addView(scroll, scrollParams);
        LinearLayout content = col(activity);
        content.setBackgroundColor(0xff070b3b);
        content.setPadding(0, 0, 0, 0);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Computed once and shared by the stage and the Continue Watching rail, so both show the
        // same entries.
        List<Model.Entry> history = WatchHistory.recent(activity, live, vod);
        FrameLayout stageFrame = new FrameLayout(activity);
        // Initial stage height is one screen in dp converted to pixels, so the stage fills the
        // first viewport before alignStage runs.
        content.addView(stageFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, activity.getResources().getConfiguration().screenHeightDp)));
        stageFrame.setClipChildren(false);
        LinearLayout stageContent = col(activity);
        // Bottom padding is 4.7% of the screen height in dp, with a floor of 18dp. For 1080px at
        // density 2 that is 540dp, and 540*47/1000 gives 25dp. For 720px it is 360dp, which gives
        // 16dp and is raised to 18dp.
        stageContent.setPadding(0, 0, 0, dp(activity, Math.max(18,
                Math.round(activity.getResources().getDisplayMetrics().heightPixels
                        / activity.getResources().getDisplayMetrics().density) * 47 / 1000)));
        stageFrame.addView(stageContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The stage appends into stageContent before the category block is added, so the tiles end
        // up below whatever it creates.
        SkyHomeStage.append(activity, stageFrame, stageContent, live, vod, history, navigation);
        LinearLayout categories = col(activity);
        // String tag on the tile block; any lookup by tag must use exactly this value.
        categories.setTag("gartedex_home_categories");
        // Side padding is 5% of the screen width in dp, with a floor of 24dp; a 960dp screen gets
        // 48dp.
        int tilePadding = dp(activity, Math.max(24, activity.getResources().getConfiguration().screenWidthDp / 20));
        // Top padding is 3% of the screen height in dp, with a floor of 12dp; 540dp gives 16dp.
        categories.setPadding(tilePadding, dp(activity, Math.max(12,
                Math.round(activity.getResources().getDisplayMetrics().heightPixels
                        / activity.getResources().getDisplayMetrics().density) * 30 / 1000)),
                tilePadding, 0);
        // Zero height with weight 15 makes the tile block share the stage column's leftover height
        // with any weighted views SkyHomeStage added.
        stageContent.addView(categories, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 15f));
        categoryTiles(activity, categories, navigation);
        // Once the root is measured, this sets both the scroll view and the stage frame to the
        // root's height. The stage then fills exactly one viewport below the overlapping bar. The
        // inequality checks stop requestLayout from re-triggering these layout listeners
        // endlessly.
        Runnable alignStage = () -> {
            int rootHeight = root.getHeight();
            if (rootHeight > 0 && scroll.getLayoutParams().height != rootHeight) {
                scroll.getLayoutParams().height = rootHeight;
                scroll.requestLayout();
            }
            if (rootHeight > 0 && stageFrame.getLayoutParams().height != rootHeight) {
                stageFrame.getLayoutParams().height = rootHeight;
                stageFrame.requestLayout();
            }
        };
        View.OnLayoutChangeListener rootListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> alignStage.run();
        // The root listener is added on attach and removed on detach, along with any pending
        // posted run. A long-lived root then keeps no callback into the removed screen.
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                root.addOnLayoutChangeListener(rootListener);
                alignStage.run();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                root.removeOnLayoutChangeListener(rootListener);
                scroll.removeCallbacks(alignStage);
            }
        });
        // The scroll view was attached by addView before this listener existed, so its attach
        // callback will not fire for this attach; registering here covers that case.
        if (scroll.isAttachedToWindow()) {
            root.addOnLayoutChangeListener(rootListener);
        }
        // The scroll view's own relayouts also re-run the height check.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> alignStage.run());
        // Posting runs the check after the current layout pass, when the root has a real height.
        scroll.post(alignStage);
        LinearLayout lower = col(activity);
        // Uses the same 5%-of-width side padding as the category tiles, plus 64dp of bottom room
        // below the last rail.
        lower.setPadding(dp(activity, Math.max(24, activity.getResources().getConfiguration().screenWidthDp / 20)),
                0, dp(activity, Math.max(24, activity.getResources().getConfiguration().screenWidthDp / 20)), dp(activity, 64));
        content.addView(lower, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each section is added only when it has entries. The Continue Watching rail shows
        // progress, and a null "all" means it has no See all link.
        if (!sports.isEmpty()) {
            SportsOnNowRail.append(activity, lower, sports, navigation);
        }
        if (!history.isEmpty()) {
            landscape(activity, lower, "Continue Watching", history, navigation, true, null);
        }
        moveNavigationToBottom(root);
        // The placeholder shows only when all three source lists are empty, and it is appended
        // after any rails.
        if (sports.isEmpty() && live.isEmpty() && vod.isEmpty()) {
            TextView empty = text(activity, "Your content will appear after your service loads.", 15, MUTED, false);
            lower.addView(empty);
        }
    }

    /**
     * The header is delegated entirely to TvBottomNavigation with the given active id.
     */
    static void header(Activity activity, LinearLayout root, PremiumScreens.Navigation navigation, String active) {
        TvBottomNavigation.attach(activity, root, navigation, active);
    }

    /**
     * Appends a 152dp-wide full-height side menu to the root, containing a brand line, a tagline,
     * five items, a flexible spacer and a version stamp at the bottom.
     */
    static void rail(Activity activity, LinearLayout root, PremiumScreens.Navigation navigation, String active) {
        LinearLayout side = col(activity);
        side.setPadding(dp(activity, 11), dp(activity, 16), dp(activity, 9), dp(activity, 12));
        side.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff14243f, RAIL, BG}));
        root.addView(side, new LinearLayout.LayoutParams(dp(activity, 152), LinearLayout.LayoutParams.MATCH_PARENT));
        TextView brand = text(activity, "GarteDex", 22, WHITE, true);
        brand.setLetterSpacing(-0.02f);
        side.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 32)));
        TextView tagline = text(activity, "U L T R A", 10, ACCENT, true);
        tagline.setLetterSpacing(0.05f);
        side.addView(tagline);
        gap(activity, side, 18);
        // Parallel arrays: the loop runs over names.length, so icons and ids must have the same
        // length and order.
        String[] names = {"Home", "Live TV", "Movies", "Series", "Settings"};
        String[] icons = {"\u2302", "\u25a3", "\u25a4", "\u25a5", "\u2699"};
        String[] ids = {"home", "live", "movie", "series", "account"};
        for (int i = 0; i < names.length; i++) {
            String id = ids[i];
            // An item is marked selected when its id equals the active id. An active value of
            // "account" highlights the Settings entry.
            boolean selected = id.equals(active);
            LinearLayout item = row(activity);
            item.setPadding(dp(activity, 11), 0, dp(activity, 8), 0);
            item.setBackground(selected ? highlight(activity, 8)
                    : shape(activity, 0x16151f, 8, 0));
            item.setFocusable(true);
            item.setClickable(true);
            item.setId(View.generateViewId());
            item.setContentDescription(names[i]);
            TextView mark = text(activity, icons[i], 21, selected ? ACCENT : MUTED, false);
            mark.setGravity(Gravity.CENTER);
            item.addView(mark, new LinearLayout.LayoutParams(dp(activity, 28), LinearLayout.LayoutParams.MATCH_PARENT));
            TextView label = text(activity, names[i], 14, selected ? WHITE : MUTED, selected);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            labelParams.leftMargin = dp(activity, 9);
            item.addView(label, labelParams);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 46));
            itemParams.bottomMargin = dp(activity, 6);
            side.addView(item, itemParams);
            // The highlight shows when the item is focused or selected, so the selected item keeps
            // its gradient after focus leaves. After any focus change, its icon switches from ACCENT
            // to WHITE.
            item.setOnFocusChangeListener((view, hasFocus) -> {
                item.setBackground(hasFocus || selected ? highlight(activity, 8)
                        : shape(activity, 0x16151f, 8, 0));
                mark.setTextColor(hasFocus || selected ? WHITE : MUTED);
                label.setTextColor(hasFocus || selected ? WHITE : MUTED);
                SkylineTheme.focusMotion(item, hasFocus);
            });
            // The "account" id opens the account screen; every other id goes to select.
            item.setOnClickListener(view -> {
                if (id.equals("account")) {
                    navigation.account();
                } else {
                    navigation.select(id);
                }
            });
            // Only the first item asks for focus, after a post, and only while the activity is
            // alive and nothing else in the root holds focus.
            if (i == 0) {
                item.post(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed() && !root.hasFocus()) item.requestFocus();
                });
            }
        }
        // A weight-1 spacer pushes the version stamp to the bottom of the column.
        side.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1f));
        // Stays 0 if the package lookup throws. On API 28 and above the long version code is cast
        // to int, keeping only its low 32 bits.
        int version = 0;
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) { }
        TextView stamp = text(activity, "v" + version, 11, 0xff9299ad, false);
        stamp.setContentDescription("GarteDex build " + version);
        side.addView(stamp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 24)));
    }

    /**
     * Buttons come from Ui.button with a primary or secondary style.
     */
    private static TextView action(Activity activity, String label, boolean primary) {
        return Ui.button(activity, label, primary);
    }

    /**
     * Discovery content is delegated to SkylineDiscovery with all three lists.
     */
    private static void discovery(Activity activity, LinearLayout root, List<Model.Entry> sports,
                                  List<Model.Entry> live, List<Model.Entry> vod, PremiumScreens.Navigation navigation) {
        SkylineDiscovery.append(activity, root, sports, live, vod, navigation);
    }

    /**
     * Adds one row of five equal-width tiles, each with an accent strip and a centered label. A
     * click selects its id, and explicit left/right focus links chain the tiles together.
     */
    private static void categoryTiles(Activity activity, LinearLayout root, PremiumScreens.Navigation navigation) {
        LinearLayout row = row(activity);
        String[] names = {"TV Guide", "TV Shows", "Movies", "Sport", "My Library"};
        String[] ids = {"live", "series", "movie", "sport", "library"};
        // Accent colors by index, parallel to names and ids.
        int[] accents = {0xffe87328, 0xffd62935, 0xffc51d6c, 0xff7440a8, 0xff267acd};
        for (int i = 0; i < names.length; i++) {
            String id = ids[i];
            LinearLayout tile = col(activity);
            tile.setFocusable(true);
            tile.setClickable(true);
            tile.setId(View.generateViewId());
            tile.setContentDescription(names[i]);
            GradientDrawable solid = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xb31c215e, 0xb013174c});
            solid.setCornerRadius(dp(activity, 4));
            tile.setBackground(solid);
            // Clipping to the rounded outline trims the accent strip at the top corners.
            tile.setClipToOutline(true);
            tile.setElevation(0f);
            View stroke = new View(activity);
            stroke.setBackgroundColor(accents[i]);
            tile.addView(stroke, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 3)));
            // Label size is the screen width in dp divided by 70, clamped to 14 through 18. At
            // 960dp, 13 is raised to 14; at 1280dp the result is 18.
            TextView label = text(activity, names[i],
                    Math.max(14, Math.min(18, activity.getResources().getConfiguration().screenWidthDp / 70)),
                    WHITE, false);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
            tile.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // Zero width with weight 1 gives every tile an equal share. Gaps are 1.2% of the width
            // with a floor of 10dp, so 960dp gives 11dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            if (i > 0) params.leftMargin = dp(activity, Math.max(10,
                    activity.getResources().getConfiguration().screenWidthDp * 12 / 1000));
            row.addView(tile, params);
            tile.setOnClickListener(view -> navigation.select(id));
            tile.setOnFocusChangeListener((view, focused) -> {
                SkylineTheme.focusFrame(tile, focused);
                SkylineTheme.focusMotion(tile, focused);
            });
            // Index i-1 is the previous tile because the row holds only tiles. The paired ids keep
            // left and right D-pad moves within the row.
            if (i > 0) {
                View previous = row.getChildAt(i - 1);
                previous.setNextFocusRightId(tile.getId());
                tile.setNextFocusLeftId(previous.getId());
            }
        }
        // Zero height with weight 1 fills the category column below its top padding.
        root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }
    /**
     * Adds a 13dp gap and a 31dp title row. The title takes the remaining width, and a See all
     * link appears only when a non-null action is given.
     */
    private static void heading(Activity activity, LinearLayout root, String title, Runnable more) {
        gap(activity, root, 13);
        LinearLayout row = row(activity);
        root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 31)));
        row.addView(text(activity, title, 21, WHITE, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        if (more != null) {
            TextView seeAll = text(activity, "See all   \u203a", 12, MUTED, false);
            seeAll.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            seeAll.setFocusable(true);
            seeAll.setClickable(true);
            row.addView(seeAll, new LinearLayout.LayoutParams(dp(activity, 76), LinearLayout.LayoutParams.MATCH_PARENT));
            seeAll.setOnClickListener(view -> more.run());
        }
    }

    /**
     * Reads a long from private preferences under "type:id.suffix", with null type or id becoming
     * empty. For example, type "movie", id "42" and suffix "pos" give "movie:42.pos". A missing
     * key returns 0.
     */
    private static long progress(Activity activity, Model.Entry entry, String suffix) {
        return activity.getSharedPreferences("gartedex_watch_progress", Activity.MODE_PRIVATE)
                .getLong(safe(entry.type) + ":" + safe(entry.id) + "." + suffix, 0L);
    }

    private static void landscape(Activity activity, LinearLayout root, String title, List<Model.Entry> items,
                                  PremiumScreens.Navigation navigation, boolean showProgress, String all) {
        // An empty list adds nothing, not even a heading.
        if (items.isEmpty()) {
            return;
        }
        heading(activity, root, title, all == null ? null : () -> navigation.select(all));
        RecyclerView rail = new HomeRowRecyclerView(activity);
        rail.setContentDescription(title);
        rail.setClipToPadding(false);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setNestedScrollingEnabled(false);
        rail.setFocusable(false);
        rail.setItemAnimator(null);
        rail.setHasFixedSize(true);
        LinearLayoutManager layout = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        // Prefetches three cards ahead during horizontal scrolling.
        layout.setInitialPrefetchItemCount(3);
        rail.setLayoutManager(layout);
        rail.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // At most 35 cards, so items.get never goes past index 34.
                return Math.min(items.size(), 35);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Cards are 240x135dp with a 14dp right gap; the 144dp rail height leaves 9dp
                // below them.
                LandscapeMediaCard card = new LandscapeMediaCard(activity, 240, 135);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(dp(activity, 240), dp(activity, 135));
                params.rightMargin = dp(activity, 14);
                card.setLayoutParams(params);
                return new RecyclerView.ViewHolder(card) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Model.Entry item = items.get(position);
                LandscapeMediaCard card = (LandscapeMediaCard) holder.itemView;
                // Progress rails resume playback; other rails open the entry.
                card.bind(item, showProgress, () -> {
                    if (showProgress) {
                        navigation.resume(item);
                    } else {
                        navigation.open(item);
                    }
                }, navigation);
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((LandscapeMediaCard) holder.itemView).release();
                super.onViewRecycled(holder);
            }
        });
        // The rail is a fixed 144dp tall, full width.
        root.addView(rail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 144)));
    }

    /**
     * Builds a titled poster rail; See all selects "movie" when the type is exactly "movie", and
     * "series" for anything else.
     */
    private static void posters(Activity activity, LinearLayout root, String title, List<Model.Entry> items,
                                PremiumScreens.Navigation navigation, String type) {
        if (items.isEmpty()) {
            return;
        }
        heading(activity, root, title, () -> navigation.select(type.equals("movie") ? "movie" : "series"));
        RecyclerView rail = new HomeRowRecyclerView(activity);
        rail.setClipToPadding(false);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setNestedScrollingEnabled(false);
        rail.setFocusable(false);
        rail.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rail.setContentDescription(title);
        rail.setItemAnimator(null);
        rail.setHasFixedSize(true);
        rail.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return Math.min(items.size(), 35);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Poster cards are 132x256dp with a 14dp gap, inside a 264dp-tall rail.
                PosterMediaCard card = new PosterMediaCard(activity, 132);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(dp(activity, 132), dp(activity, 256));
                params.rightMargin = dp(activity, 14);
                card.setLayoutParams(params);
                return new RecyclerView.ViewHolder(card) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Model.Entry item = items.get(position);
                ((PosterMediaCard) holder.itemView).bind(item, () -> navigation.open(item));
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((PosterMediaCard) holder.itemView).release();
                super.onViewRecycled(holder);
            }
        });
        root.addView(rail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 264)));
    }

    static void moveNavigationToBottom(LinearLayout root) {
    }
}
