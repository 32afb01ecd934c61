/*
 * Builds the mobile home screen inside a caller-supplied vertical root: a header, a scrolling
 * column of horizontal rails, then the bottom navigation, all rebuilt from scratch on each render
 * call. The content column holds, in order, a "Continue Watching" rail (only when the watch
 * history yields entries), a sports rail and a "Live TV" shelf (both only when there are
 * channels), or a placeholder message when all three lists are empty. Each rail is a horizontal
 * RecyclerView with an anonymous adapter that shows at most 30 cards and releases each card when
 * it is recycled. Taps on cards and "View all" links go back through the shared Navigation object.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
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

/** Mobile cinema home screen built from RecyclerView rails. */
public final class MobileCinemaHome {
    private static final int BG = 0xff101952;
    private static final int SURFACE = 0xff193b91;
    private static final int WHITE = 0xfff6f6fa;
    private static final int ACCENT = 0xfff2f3f8;
    private static final int MUTED = 0xffbfc5d0;

    private MobileCinemaHome() {}

    /**
     * Every size in this class goes through this helper, so the raw numbers below are
     * density-independent pixels rather than screen pixels.
     */
    private static int dp(Activity a, int v) { return Ui.dp(a, v); }
    private static LinearLayout vertical(Activity a) { LinearLayout v = new LinearLayout(a); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private static LinearLayout horizontal(Activity a) { LinearLayout h = new LinearLayout(a); h.setGravity(Gravity.CENTER_VERTICAL); return h; }
    /**
     * The size is in sp, the typeface comes from SkylineTheme.font(bold), and the text starts
     * vertically centred; several callers then replace the gravity.
     */
    private static TextView label(Activity a, String text, int sp, int color, boolean bold) { TextView t = new TextView(a); t.setText(text); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL); t.setTypeface(SkylineTheme.font(bold)); return t; }
    private static GradientDrawable fill(Activity a, int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(a, radius)); return d;
    }
    private static boolean url(String raw) { return raw != null && (raw.startsWith("https://") || raw.startsWith("http://")); }
    private static String value(String raw) { return raw == null ? "" : raw; }

    /**
     * Spacing is a blank 1px-wide View whose height is the requested dp value.
     */
    private static void gap(Activity a, LinearLayout parent, int height) {
        parent.addView(new View(a), new LinearLayout.LayoutParams(1, dp(a, height)));
    }

    /**
     * Removing all views first lets repeated calls rebuild the screen without stacking duplicate
     * headers or rails.
     */
    public static void render(Activity activity, LinearLayout root, List<Model.Entry> channels,
                              List<Model.Entry> movies, List<Model.Entry> series, PremiumScreens.Navigation nav) {
        root.removeAllViews(); root.setBackground(SkylineTheme.backdrop());
        MobileChrome.header(activity, root, nav);
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.setFillViewport(false); scroll.setClipToPadding(false);
        // A zero height with weight 1 makes the scroll area take
        // whatever height is left between the header and the navigation added last.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));
        // The column matches the width and wraps its height so the ScrollView can scroll it; the
        // 24dp bottom padding leaves room after the last rail.
        LinearLayout content = vertical(activity); content.setPadding(0,0,0,dp(activity,24)); scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        // Only movies and series feed the history lookup; channels are never passed in.
        List<Model.Entry> continueItems = WatchHistory.recent(activity, movies, series);
        if (!continueItems.isEmpty())
            landscapeRail(activity, content, "Continue Watching", continueItems, nav, true, null);
        // Both channel sections share the same guard, so the sports rail always sits directly
        // above the Live TV shelf.
        if (!channels.isEmpty()) SportsOnNowRail.append(activity, content, channels, nav);
        if (!channels.isEmpty()) channelRail(activity, content, channels, nav);
        // The message appears only when every list is empty; with movies but no channels and no
        // history, the column stays empty.
        if (channels.isEmpty() && movies.isEmpty() && series.isEmpty()) {
            TextView blank = label(activity, "Your content will appear once the provider finishes loading.", 14, MUTED, false);
            blank.setPadding(dp(activity,20), dp(activity,25), dp(activity,20), dp(activity,25)); content.addView(blank);
        }
        // Added to root after the scroll view, so the navigation sits below it; "home" is the
        // identifier passed for this screen.
        MobileChrome.navigation(activity, root, "home", nav);
    }

    private static void discovery(Activity a, LinearLayout parent, List<Model.Entry> channels,
                                  List<Model.Entry> movies, List<Model.Entry> series, PremiumScreens.Navigation nav) {
        SkylineDiscovery.append(a, parent, channels, movies, series, nav);
    }

    /**
     * The title gets weight 1 in a 39dp row, which pushes the optional link to the right edge; a
     * null runnable leaves the row with the title only.
     */
    private static void heading(Activity a, LinearLayout parent, String title, Runnable all) {
        LinearLayout row = horizontal(a); row.setPadding(dp(a,17),0,dp(a,17),0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a,39));
        parent.addView(row, params);
        row.addView(label(a,title,18,WHITE,true), new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        if (all != null) {
            TextView link = label(a, "View all  ›", 12, MUTED, false); link.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            link.setFocusable(true); link.setOnClickListener(v -> all.run()); row.addView(link);
        }
    }

    /**
     * resume picks the tap action (nav.resume versus nav.open) and is also passed to the card; all
     * is a section key for nav.select, and null hides the "View all" link.
     */
    private static void landscapeRail(Activity a, LinearLayout parent, String title, List<Model.Entry> items,
                                      PremiumScreens.Navigation nav, boolean resume, String all) {
        gap(a, parent, 9); heading(a,parent,title,all == null ? null : () -> nav.select(all));
        RecyclerView rail = new HomeRowRecyclerView(a); rail.setContentDescription(title); rail.setLayoutManager(new LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false));
        // Nested scrolling is turned off so vertical drags go to the outer ScrollView rather than
        // being taken by the horizontal rail.
        rail.setClipToPadding(false); rail.setHorizontalScrollBarEnabled(false); rail.setNestedScrollingEnabled(false);
        // Fixed size matches the fixed rail height set when the rail is added, and a null animator
        // shows rebinds without item animations.
        rail.setItemAnimator(null); rail.setHasFixedSize(true);
        rail.setPadding(dp(a,17),0,dp(a,17),0);
        rail.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The count caps the rail: with 45 entries, only positions 0 to 29 are ever bound.
            @Override public int getItemCount() { return Math.min(items.size(), 30); }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LandscapeMediaCard card = new LandscapeMediaCard(a, 224, 126);
                // Each card is 224x126dp with a 12dp right margin; the 17dp rail padding plus
                // setClipToPadding(false) lets cards scroll under the edge padding.
                RecyclerView.LayoutParams p = new RecyclerView.LayoutParams(dp(a,224), dp(a,126)); p.rightMargin = dp(a,12); card.setLayoutParams(p);
                return new RecyclerView.ViewHolder(card) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Model.Entry item = items.get(position); LandscapeMediaCard card = (LandscapeMediaCard) holder.itemView;
                card.bind(item, resume, () -> { if (resume) nav.resume(item); else nav.open(item); }, nav);
            }
            // The card is released before super so anything it holds is freed before the holder
            // goes back to the pool for reuse.
            @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((LandscapeMediaCard) holder.itemView).release(); super.onViewRecycled(holder);
            }
        });
        // 144-9 gives a 135dp rail, 9dp taller than the 126dp card.
        parent.addView(rail,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,144-9)));
    }

    /**
     * Unlike the landscape rail, the heading here always shows a link, which selects the given
     * section.
     */
    private static void posterRail(Activity a, LinearLayout parent, String title, List<Model.Entry> items,
                                   PremiumScreens.Navigation nav, String section) {
        gap(a, parent, 9); heading(a,parent,title,() -> nav.select(section));
        RecyclerView rail = new HomeRowRecyclerView(a); rail.setContentDescription(title); rail.setLayoutManager(new LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false));
        rail.setClipToPadding(false); rail.setHorizontalScrollBarEnabled(false); rail.setNestedScrollingEnabled(false);
        rail.setItemAnimator(null); rail.setHasFixedSize(true);
        rail.setPadding(dp(a,17),0,dp(a,17),0);
        rail.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return Math.min(items.size(), 30); }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Poster cards are 148dp wide and 280dp tall, with the same 12dp right margin.
                PosterMediaCard card = new PosterMediaCard(a, 148); RecyclerView.LayoutParams p = new RecyclerView.LayoutParams(dp(a,148), dp(a,280)); p.rightMargin = dp(a,12); card.setLayoutParams(p);
                return new RecyclerView.ViewHolder(card) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Model.Entry item = items.get(position); PosterMediaCard card = (PosterMediaCard) holder.itemView; card.bind(item, () -> nav.open(item));
            }
            @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((PosterMediaCard) holder.itemView).release(); super.onViewRecycled(holder);
            }
        });
        // 280+8 makes the rail 288dp, 8dp taller than a poster card.
        parent.addView(rail,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,280+8)));
    }

    /**
     * The 7dp gap and "Live TV" heading (which selects "live") come before the shelf; the shelf
     * itself is built by LiveLane.shelf with its final flag set to true.
     */
    private static void channelRail(Activity a, LinearLayout parent, List<Model.Entry> channels,
                                    PremiumScreens.Navigation nav) {
        gap(a, parent, 7); heading(a,parent,"Live TV",() -> nav.select("live"));
        LiveLane.shelf(a, parent, channels, nav, true);
    }

    /**
     * Four equal-weight tabs fill a 60dp bar; the tab labels, glyphs and target keys are matched
     * by index across the three arrays.
     */
    private static void navBar(Activity a, LinearLayout parent, PremiumScreens.Navigation nav) {
        LinearLayout bar = horizontal(a); bar.setBackgroundColor(0xff14243f); bar.setPadding(dp(a,7),dp(a,3),dp(a,7),dp(a,3));
        parent.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,60)));
        String[] names = {"Home","Live","Movies","Series"}; String[] glyph = {"⌂","▣","▤","▥"}; String[] target={"home","live","movie","series"};
        for (int i=0;i<4;i++) {
            // current is true only for index 0, so Home is always the highlighted tab with the
            // brighter fill and bold white label.
            final String go = target[i]; final boolean current = i==0; LinearLayout tab = vertical(a); tab.setGravity(Gravity.CENTER);
            tab.setBackground(fill(a, current ? 0xff254879 : 0xff14243f, 5)); tab.setFocusable(true); tab.setClickable(true);
            TextView g=label(a,glyph[i],20,current?WHITE:MUTED,false); g.setGravity(Gravity.CENTER); tab.addView(g);
            TextView text=label(a,names[i],11,current?WHITE:MUTED,current); text.setGravity(Gravity.CENTER); tab.addView(text);
            bar.addView(tab,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1)); tab.setOnClickListener(v -> nav.select(go));
        }
    }
}
