/*
 * Builds a titled horizontal rail of sports event cards inside a host layout, showing either
 * events airing now or events that have not started yet. The rail method creates the title, an
 * optional status line and a RecyclerView whose adapter reads a local list. A Runnable observer
 * fills that list from a SharedSportsSchedule snapshot, keeping only visible channels and the
 * right time window, and replaces the list only when its contents differ. The observer runs once
 * at build time. While the block is attached, it is registered with the shared schedule and
 * reposts itself every 15 seconds; on detach it is unregistered and the cards are released.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Reusable horizontal rails for Home and the dedicated Live sports subview. */
final class SportsScheduleViews {
    /**
     * Adds an "On Now" rail. forceVisible makes the rail read snapshot.current rather than
     * snapshot.home and keeps the block and its status line shown even when nothing is airing.
     */
    static void current(Activity activity, LinearLayout host, PremiumScreens.Navigation nav,
                        SharedSportsSchedule shared, boolean forceVisible) {
        rail(activity, host, nav, shared, forceVisible, false);
    }

    /**
     * Adds a "Coming up" rail that is always visible and lists events whose start is still in the
     * future; tapping a card switches navigation to the live section and that channel's category.
     */
    static void upcoming(Activity activity, LinearLayout host, PremiumScreens.Navigation nav,
                         SharedSportsSchedule shared, LinearLayout home) {
        rail(activity, host, nav, shared, true, true);
    }

    private static void rail(Activity activity, LinearLayout host, PremiumScreens.Navigation nav,
                             SharedSportsSchedule shared, boolean forceVisible, boolean upcomingMode) {
        boolean compact = MobileScreens.enabled(activity);
        int width = compact ? 224 : Math.max(180, ((activity.getResources().getConfiguration().screenWidthDp - 114) / 4));
        int height = width * 9 / 16;
        LinearLayout block = Ui.vertical(activity);
        block.setFocusable(false);
        host.addView(block, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = Ui.text(activity, upcomingMode ? "Coming up" : "On Now",
                compact ? 19 : 20, 0xFFF6F6FA, true);
        title.setPadding(Ui.dp(activity, compact ? 20 : 0),
                Ui.dp(activity, upcomingMode ? 16 : 10), 0, Ui.dp(activity, upcomingMode ? 12 : 9));
        block.addView(title);
        TextView status = Ui.text(activity, "Checking upcoming events…", 14, 0xFFBFC5D0, false);
        // The placeholder status text is replaced on the first observer pass; only forced or
        // upcoming rails get a status line at all.
        if (upcomingMode || forceVisible) block.addView(status);

        HomeRowRecyclerView rail = new HomeRowRecyclerView(activity);
        rail.setContentDescription(upcomingMode ? "Upcoming sport" : "Sports: On Now");
        rail.setFocusable(false);
        rail.setPreserveFocusAfterLayout(true);
        rail.setClipToPadding(false);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setNestedScrollingEnabled(false);
        // With no item animator, whole-list replacements redraw at once instead of animating each
        // card.
        rail.setItemAnimator(null);
        rail.setHasFixedSize(true);
        if (compact) rail.setPadding(Ui.dp(activity, 17), 0, Ui.dp(activity, 17), 0);
        LinearLayoutManager linear = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        linear.setInitialPrefetchItemCount(2);
        rail.setLayoutManager(linear);
        // The extra 9dp above the card height leaves room below the cards inside the rail.
        block.addView(rail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, height + 9)));

        // Backing list for the adapter; only the observer's run method replaces its contents,
        // always on the main thread.
        List<SportsOnNowPolicy.Event> visible = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return visible.size(); }
            // Derives a stable id by hashing the event key plus its start time with 64-bit FNV-1a,
            // so the same event keeps its id across refreshes; setHasStableIds relies on this.
            @Override public long getItemId(int position) {
                SportsOnNowPolicy.Event event = visible.get(position);
                String key = event.key() + '\n' + event.start;
                long hash = 0xcbf29ce484222325L;
                for (int index = 0; index < key.length(); index++) {
                    hash = (hash ^ key.charAt(index)) * 0x100000001b3L;
                }
                return hash;
            }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LandscapeMediaCard card = new LandscapeMediaCard(activity, width, height);
                // Card sizes are given in dp here, while the card itself receives the raw width
                // and height.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(Ui.dp(activity, width), Ui.dp(activity, height));
                params.rightMargin = Ui.dp(activity, compact ? 12 : 14);
                card.setLayoutParams(params);
                return new RecyclerView.ViewHolder(card) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                SportsOnNowPolicy.Event event = visible.get(position);
                if (upcomingMode) {
                    ((LandscapeMediaCard) holder.itemView).bindUpcoming(event, () -> {
                        // Tapping an upcoming card first selects the live section, then narrows it
                        // to the event channel's category.
                        nav.select("live");
                        nav.category("live", event.channel.category);
                    });
                } else {
                    ((LandscapeMediaCard) holder.itemView).bindLive(event, System.currentTimeMillis() / 1000L,
                            () -> nav.open(event.channel));
                }
            }
            @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((LandscapeMediaCard) holder.itemView).release();
                // Calls release on the card before the holder is reused for another event.
                super.onViewRecycled(holder);
            }
        };
        adapter.setHasStableIds(true);
        rail.setAdapter(adapter);
        // Main-looper handler used for the 16 ms layout retry and the 15-second refresh.
        Handler handler = new Handler(Looper.getMainLooper());
        class Observer implements Runnable {
            /**
             * Set only while the block is attached; it gates whether a run schedules the next
             * refresh.
             */
            boolean attached;
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // RecyclerView rejects adapter changes during a layout pass, so the update is
                // retried about one frame later.
                if (rail.isComputingLayout()) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 16L);
                    return;
                }
                SharedSportsSchedule.Snapshot snapshot = shared.snapshot();
                List<SportsOnNowPolicy.Event> source = upcomingMode ? snapshot.upcoming
                        : (forceVisible ? snapshot.current : snapshot.home);
                // Channels are matched by reference identity, consistent with the == channel
                // comparison used below.
                Set<Object> sourceChannels = Collections.newSetFromMap(new IdentityHashMap<>());
                sourceChannels.addAll(ChannelVisibility.visible(activity.getApplicationContext(), snapshot.channels));
                List<SportsOnNowPolicy.Event> next = new ArrayList<>();
                long now = System.currentTimeMillis() / 1000L;
                for (SportsOnNowPolicy.Event event : source) {
                    // Upcoming mode keeps events with start > now; live modes keep start <= now <
                    // end. For example, with now=1000, an event running from 900 to 1000 is
                    // dropped.
                    if (sourceChannels.contains(event.channel)
                            && (upcomingMode ? event.start > now : event.start <= now && now < event.end)) next.add(event);
                }
                // Element-wise comparison avoids calling notifyDataSetChanged, which would rebind
                // every card, when a refresh yields the same events.
                boolean same = next.size() == visible.size();
                for (int index = 0; same && index < next.size(); index++) {
                    SportsOnNowPolicy.Event a = next.get(index), b = visible.get(index);
                    same = a.channel == b.channel && a.start == b.start && a.end == b.end
                            && a.title.equals(b.title) && a.icon.equals(b.icon);
                }
                if (!same) {
                    visible.clear();
                    visible.addAll(next);
                    adapter.notifyDataSetChanged();
                }
                // Only the plain home "On Now" rail hides its whole block when empty; forced and
                // upcoming rails stay visible to show the status line.
                block.setVisibility(upcomingMode || forceVisible || !visible.isEmpty() ? View.VISIBLE : View.GONE);
                rail.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
                if (upcomingMode || forceVisible) {
                    status.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
                    // snapshot.complete chooses between a final "none" message and a loading
                    // message.
                    status.setText(snapshot.complete
                            ? (upcomingMode ? "No upcoming events in the available guide." : "No verified live sport in the available guide.")
                            : (upcomingMode ? "Loading scheduled events…" : "Loading live sports guide…"));
                }
                // Progress on the bound cards is updated on every pass, even when the list itself
                // did not change.
                for (int child = 0; child < rail.getChildCount(); child++) {
                    if (rail.getChildAt(child) instanceof LandscapeMediaCard) {
                        ((LandscapeMediaCard) rail.getChildAt(child)).updateLiveProgress(now);
                    }
                }
                // Removing callbacks before reposting keeps at most one refresh pending. A run
                // while detached schedules nothing.
                handler.removeCallbacks(this);
                if (attached) handler.postDelayed(this, 15_000L);
            }
        }
        Observer observer = new Observer();
        // The first pass fills the list synchronously, before the block is attached.
        observer.run();
        block.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                observer.attached = true;
                shared.observe(observer);
                // Rebinds the cards, since detaching released them.
                adapter.notifyDataSetChanged();
            }
            @Override public void onViewDetachedFromWindow(View view) {
                observer.attached = false;
                shared.remove(observer);
                handler.removeCallbacks(observer);
                for (int child = 0; child < rail.getChildCount(); child++) {
                    if (rail.getChildAt(child) instanceof LandscapeMediaCard) {
                        ((LandscapeMediaCard) rail.getChildAt(child)).release();
                    }
                }
            }
        });
        // A listener added after attachment is not called for the current attachment, so
        // registration happens here directly.
        if (block.isAttachedToWindow()) { observer.attached = true; shared.observe(observer); }
    }

    private static void observe(View view, SharedSportsSchedule shared, Runnable update) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) { shared.observe(update); }
            @Override public void onViewDetachedFromWindow(View attached) { shared.remove(update); }
        });
        if (view.isAttachedToWindow()) shared.observe(update); else update.run();
    }
}
