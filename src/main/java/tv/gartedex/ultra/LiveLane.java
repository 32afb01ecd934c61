/*
 * Adds a "Live TV" heading and a horizontal RecyclerView rail of channel cards to a vertical
 * LinearLayout. prepare runs a channel list through ChannelVisibility.visible and
 * LiveHomeSelection.select and caches the result under a lock. The cache key is the input list's
 * identity, held weakly, plus ChannelVisibility.revision(). shelf shows a matching cached
 * selection at once; on a miss it renders an empty rail, runs prepare on a background worker and
 * posts the result back to the main thread. recentShelf shows its list unchanged, with no
 * background work.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LiveLane {
    private LiveLane() {
    }
    private static int dp(Activity activity, int value) { return Ui.dp(activity, value); }

    /**
     * This key part is compared by identity rather than equals. It is held weakly, so the cache
     * does not keep an old list reachable, and once that list is collected it matches no non-null
     * list.
     */
    private static WeakReference<List<Model.Entry>> source = new WeakReference<>(null);
    /**
     * Last selection, shared across threads and only read or written under the LiveLane.class
     * lock. Callers receive this very list, so shelf copies it before anything mutates it.
     */
    private static List<Model.Entry> selected = Collections.emptyList();
    private static long revision = -1L;
    // Single worker; only the newest pending selection is kept.
    private static final ExecutorService SELECT = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * On a key match this returns the cached list. Otherwise it selects outside the lock, so two
     * callers that miss together both compute and the later write wins.
     */
    static List<Model.Entry> prepare(Context c, List<Model.Entry> entries) {
        // The revision is read before selecting. If visibility changes during selection, the older
        // revision is stored, and the next call carrying the new revision misses and recomputes.
        long rv = ChannelVisibility.revision();
        synchronized (LiveLane.class) {
            if (source.get() == entries && revision == rv) return selected;
        }
        List<Model.Entry> fresh = LiveHomeSelection.select(ChannelVisibility.visible(c, entries));
        synchronized (LiveLane.class) {
            source = new WeakReference<>(entries);
            revision = rv;
            selected = fresh;
            return selected;
        }
    }

    public static void append(Activity activity, LinearLayout screen, List<Model.Entry> entries,
                              PremiumScreens.Navigation nav, boolean narrow) {
        // A null or empty list adds nothing, not even the heading.
        if (entries == null || entries.isEmpty()) return;
        TextView title = Ui.text(activity, "Live TV", narrow ? 19 : 21, 0xFFF6F6FA, true);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 31));
        p.topMargin = dp(activity, 9);
        screen.addView(title, p);
        shelf(activity, screen, entries, nav, narrow);
    }

    /**
     * shown must be a private mutable list because the background result is later written into it.
     * On a cache miss it stays empty, and renderShelf then starts the worker.
     */
    static void shelf(Activity activity, LinearLayout screen, List<Model.Entry> entries,
                      PremiumScreens.Navigation nav, boolean narrow) {
        List<Model.Entry> shown = new java.util.ArrayList<>();
        long rv = ChannelVisibility.revision();
        synchronized (LiveLane.class) {
            if (source.get() == entries && revision == rv) shown.addAll(selected);
        }
        renderShelf(activity, screen, entries, nav, narrow, shown, true, rv);
    }

    /** Renders the given entries in their original order, without background selection. */
    static void recentShelf(Activity activity, LinearLayout screen, List<Model.Entry> entries,
                            PremiumScreens.Navigation nav) {
        // Because offload is false, an empty list gives a rail that is never filled, and the
        // narrow sizes are never used.
        renderShelf(activity, screen, entries, nav, false,
                new java.util.ArrayList<Model.Entry>(entries),
                false, ChannelVisibility.revision());
    }

    private static void renderShelf(Activity activity, LinearLayout screen, List<Model.Entry> entries,
                                    PremiumScreens.Navigation nav, boolean narrow,
                                    List<Model.Entry> shown, boolean offload, long requestRevision) {
        // The rail is one card tall plus 9. For example, when not narrow it is 135 + 9 = 144,
        // before dp.
        int cardW = narrow ? 224 : 240;
        int cardH = narrow ? 126 : 135;
        RecyclerView rail = new HomeRowRecyclerView(activity);
        rail.setContentDescription("Live TV channels");
        LinearLayoutManager lm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        lm.setInitialPrefetchItemCount(2);
        rail.setLayoutManager(lm);
        rail.setClipToPadding(false);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setNestedScrollingEnabled(false);
        rail.setFocusable(false);
        rail.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rail.setItemAnimator(null);
        rail.setHasFixedSize(true);
        if (narrow) rail.setPadding(dp(activity, 17), 0, dp(activity, 17), 0);
        int cardsHeight = cardH + 9;
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return shown.size(); }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                ChannelCard card = new ChannelCard(activity, cardW, cardH, narrow);
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(dp(activity, cardW), dp(activity, cardH));
                lp.rightMargin = dp(activity, narrow ? 12 : 14);
                card.setLayoutParams(lp);
                return new RecyclerView.ViewHolder(card){};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Model.Entry channel = shown.get(position);
                ((ChannelCard) holder.itemView).bind(channel, () -> nav.open(channel));
            }
            @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((ChannelCard) holder.itemView).logo.recycle(activity);
                super.onViewRecycled(holder);
            }
        };
        rail.setAdapter(adapter);
        screen.addView(rail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, cardsHeight)));
        // A cache miss leaves shown empty, and so does an empty cached selection. In that second
        // case prepare returns at once from its cache.
        if (offload && shown.isEmpty()) {
            Context appContext = activity.getApplicationContext();
            // The worker has one thread, a one-slot queue and DiscardOldestPolicy. If a task is
            // submitted while one runs and another waits, the waiting task is dropped and its rail
            // is never filled.
            SELECT.execute(() -> {
                List<Model.Entry> fresh = prepare(appContext, entries);
                rail.post(() -> {
                    // The result is dropped if the rail is detached, the activity is ending, or
                    // visibility changed since shelf read requestRevision.
                    if (!rail.isAttachedToWindow() || activity.isDestroyed() || activity.isFinishing()
                            || requestRevision != ChannelVisibility.revision()) return;
                    // This runs on the main thread through post, so shown only ever changes there.
                    // The whole list is replaced, hence notifyDataSetChanged.
                    shown.clear();
                    shown.addAll(fresh);
                    adapter.notifyDataSetChanged();
                });
            });
        }
    }

    private static final class ChannelCard extends FrameLayout {
        final ChannelLogo logo;
        final TextView name;
        final Activity host;
        ChannelCard(Activity activity, int cardW, int cardH, boolean narrow) {
            super(activity); host = activity;
            setFocusable(true); setClickable(true); setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF193B91, 0xFF182D86});
            bg.setCornerRadius(dp(activity, 11)); setBackground(bg); setClipToOutline(true);
            logo = new ChannelLogo(activity); logo.setBackgroundColor(Color.TRANSPARENT); logo.setClipToOutline(false);
            // The logo box is 76% by 59% of the card, rounded to whole numbers. For example, 240 x
            // 135 gives round(182.4) = 182 by round(79.65) = 80.
            LayoutParams lp = new LayoutParams(dp(activity, Math.round(cardW * 0.76f)), dp(activity, Math.round(cardH * 0.59f)), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = dp(activity, 10); addView(logo, lp);
            View bottom = new View(activity); bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, 0xFF182D86}));
            addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, dp(activity, 38), Gravity.BOTTOM));
            name = Ui.text(activity, "", narrow ? 13 : 14, 0xFFF6F6FA, true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(dp(activity, 12), 0, dp(activity, 12), 0); name.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams nlp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(activity, 28), Gravity.BOTTOM); nlp.bottomMargin = dp(activity, 5); addView(name, nlp);
            // Focus toggles the theme frame and scales the card to 1.022 over 100 ms. Cancelling
            // first stops a running animation from overriding a quick focus change.
            setOnFocusChangeListener((v, has) -> { SkylineTheme.focusFrame(this, has); animate().cancel(); animate().scaleX(has ? 1.022f : 1f).scaleY(has ? 1.022f : 1f).setDuration(100).start(); });
        }
        /**
         * This runs on every bind, replacing the text, descriptions, logo and click listener, so a
         * recycled card opens its new channel.
         */
        void bind(Model.Entry channel, Runnable open) {
            String display = LiveHomeChannels.title(channel);
            name.setText(display); setContentDescription("Watch " + display);
            logo.setContentDescription("Channel logo for " + display); logo.bind(host, channel); setOnClickListener(v -> open.run());
        }
    }
}
