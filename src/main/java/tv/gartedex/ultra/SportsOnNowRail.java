/*
 * Builds an "On Now" horizontal rail of live sports events inside a LinearLayout, or hands the
 * whole job to the shared schedule views when navigation supplies one. A single background thread
 * chooses the channels. The main thread then adds a RecyclerView whose items come from a Refresh
 * loop. That loop fetches guide data per channel through the navigation and keeps a programme map
 * keyed by channel id. It runs event selection on a second single thread and applies the live
 * subset on the main thread. Two static snapshots, one for home and one for the dedicated screen,
 * let a rebuild for the same source list show cards at once; the loop runs while the body is
 * attached.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SportsOnNowRail {
    /**
     * Result of the last applied selection. The source list is compared by identity and held
     * weakly. The channel list starts empty, so the fast path in append needs at least one earlier
     * apply.
     */
    private static final class Snapshot {
        WeakReference<List<Model.Entry>> snapshotSource = new WeakReference<>(null);
        List<SportsOnNowPolicy.Event> snapshotEvents = Collections.emptyList();
        List<Model.Entry> snapshotChannels = Collections.emptyList();
        long snapshotVisibilityRevision = -1L;
        Map<String, List<ProviderRepository.Programme>> snapshotProgrammes = Collections.emptyMap();
    }

    /**
     * HOME serves append and SPORT serves appendDedicated, so the two screens never overwrite each
     * other's cache.
     */
    private static final Snapshot HOME = new Snapshot();
    private static final Snapshot SPORT = new Snapshot();
    /**
     * One thread with a one-slot queue and DiscardOldestPolicy. While a selection runs, a newer
     * request replaces any waiting one, so only the newest rebuild gets selected. The placeholder
     * of a dropped request stays GONE.
     */
    private static final ExecutorService SELECT = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "RivalSportsSelect");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * One thread with a queue of two and the default abort policy. A job that finds the queue full
     * throws RejectedExecutionException, which filter catches and retries.
     */
    private static final ThreadPoolExecutor EVENTS = new ThreadPoolExecutor(
            1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(2), runnable -> {
        return new Thread(() -> {
            // The priority is set inside the new thread because Process.setThreadPriority applies
            // to the calling thread.
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, "RivalSportsEvents");
    });

    private SportsOnNowRail() {
    }

    static void append(Activity activity, LinearLayout body,
            List<Model.Entry> source, PremiumScreens.Navigation navigation) {
        append(activity, body, source, navigation, false);
    }

    static void appendDedicated(Activity activity, LinearLayout body,
            List<Model.Entry> source, PremiumScreens.Navigation navigation) {
        append(activity, body, source, navigation, true);
    }

    /**
     * The hidden placeholder is added at once, so the rail keeps its place among body's children
     * even though its content arrives later from the background thread.
     */
    private static void append(Activity activity, LinearLayout body,
            List<Model.Entry> source, PremiumScreens.Navigation navigation,
            boolean dedicated) {
        SharedSportsSchedule sportsSchedule = navigation.sports();
        if (sportsSchedule != null) {
            SportsScheduleViews.current(
                    activity, body, navigation, sportsSchedule, dedicated);
            return;
        }

        Snapshot snapshot = dedicated ? SPORT : HOME;
        LinearLayout placeholder = Ui.vertical(activity);
        placeholder.setFocusable(false);
        placeholder.setVisibility(View.GONE);
        body.addView(placeholder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Context applicationContext = activity.getApplicationContext();
        // The revision is read before selection starts, so the snapshot stored later records the
        // visibility state the channels were chosen under.
        long visibilityRevision = tv.gartedex.ultra.ChannelVisibility.revision();
        // Fast path: the same list object, the same visibility revision and cached channels mean
        // the background selection is skipped and the cached channels are built directly.
        if (snapshot.snapshotSource.get() == source
                && snapshot.snapshotVisibilityRevision == visibilityRevision
                && !snapshot.snapshotChannels.isEmpty()) {
            placeholder.setVisibility(View.VISIBLE);
            build(activity, placeholder, source, snapshot.snapshotChannels,
                    visibilityRevision, navigation, snapshot, dedicated);
            return;
        }
        // Visibility filtering and channel choice run off the main thread. The dedicated screen
        // uses SportsChannelSelection; home uses SportsOnNowPolicy.
        SELECT.execute(() -> {
            List<Model.Entry> visibleSource =
                    tv.gartedex.ultra.ChannelVisibility.visible(applicationContext, source);
            List<Model.Entry> selected = dedicated
                    ? SportsChannelSelection.channels(visibleSource)
                    : SportsOnNowPolicy.channels(visibleSource);
            body.post(() -> {
                // The activity may have finished, or the placeholder may have been detached, while
                // the selection ran. An empty selection leaves the placeholder GONE.
                if (activity.isFinishing() || activity.isDestroyed()
                        || !placeholder.isAttachedToWindow()
                        || selected.isEmpty()) {
                    return;
                }
                placeholder.setVisibility(View.VISIBLE);
                build(activity, placeholder, source, selected,
                        visibilityRevision, navigation, snapshot, dedicated);
            });
        });
    }

    private static void build(Activity activity, LinearLayout body,
            List<Model.Entry> source, List<Model.Entry> channels,
            long visibilityRevision, PremiumScreens.Navigation navigation,
         Snapshot snapshot,
            boolean dedicated) {
        boolean mobile = MobileScreens.enabled(activity);
        // Card size in dp is 224×126 on mobile and 240×135 otherwise; the row is 9 dp taller than
        // a card.
        int width = mobile ? 224 : 240;
        int height = mobile ? 126 : 135;
        LinearLayout rail = Ui.vertical(activity);
        // The rail stays hidden until at least one event is live.
        rail.setVisibility(View.GONE);
        rail.setFocusable(false);
        body.addView(rail, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = Ui.text(activity, "On Now",
                mobile ? 19 : 20, 0xFFF6F6FA, true);
        title.setPadding(Ui.dp(activity, mobile ? 20 : 0), Ui.dp(activity, 10),
                0, Ui.dp(activity, 9));
        rail.addView(title);

        HomeRowRecyclerView row = new HomeRowRecyclerView(activity);
        row.setContentDescription("On Now");
        row.setFocusable(false);
        row.setClipToPadding(false);
        row.setHorizontalScrollBarEnabled(false);
        row.setNestedScrollingEnabled(false);
        // Without an item animator, notifyDataSetChanged swaps the cards without animating them.
        row.setItemAnimator(null);
        row.setHasFixedSize(true);
        if (mobile) {
            row.setPadding(Ui.dp(activity, 17), 0, Ui.dp(activity, 17), 0);
        }
        LinearLayoutManager manager = new LinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false);
        manager.setInitialPrefetchItemCount(2);
        row.setLayoutManager(manager);
        rail.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, height + 9)));

        // visible backs the adapter. It is changed only here during seeding and in apply.
        List<SportsOnNowPolicy.Event> visible = new ArrayList<>();
        List<Model.Entry> refreshOrder = new ArrayList<>();
        Map<String, List<ProviderRepository.Programme>> initialProgrammes =
                new LinkedHashMap<>();
        // Seeding happens only when the snapshot was made from this exact source list. The
        // identity set keeps cached events whose channel object is one of the selected ones,
        // regardless of equals.
        if (snapshot.snapshotSource.get() == source) {
            Set<Model.Entry> selectedChannels =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            selectedChannels.addAll(channels);
            // Only events live now are seeded. For example, start 1000 and end 2000 show at now
            // 1500, but are dropped at now 2000 because the end is exclusive.
            long now = System.currentTimeMillis() / 1000L;
            for (SportsOnNowPolicy.Event cached : snapshot.snapshotEvents) {
                if (!selectedChannels.contains(cached.channel)) {
                    continue;
                }
                // Channels with cached events are fetched first, in cached order; the loop below
                // appends the rest without duplicates.
                if (!refreshOrder.contains(cached.channel)) {
                    refreshOrder.add(cached.channel);
                }
                if (cached.start <= now && now < cached.end) {
                    visible.add(cached);
                }
            }
            for (Model.Entry channel : channels) {
                List<ProviderRepository.Programme> cached =
                        snapshot.snapshotProgrammes.get(channel.id);
                if (cached != null) {
                    initialProgrammes.put(channel.id, cached);
                }
            }
        }
        for (Model.Entry channel : channels) {
            if (!refreshOrder.contains(channel)) {
                refreshOrder.add(channel);
            }
        }
        rail.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);

        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() {
                return visible.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(
                    ViewGroup parent, int viewType) {
                LandscapeMediaCard card = new LandscapeMediaCard(
                        activity, width, height);
                // Each card is fixed at width×height dp, and its right margin forms the gap
                // between cards.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        Ui.dp(activity, width), Ui.dp(activity, height));
                params.rightMargin = Ui.dp(activity, mobile ? 12 : 14);
                card.setLayoutParams(params);
                return new RecyclerView.ViewHolder(card) {};
            }

            @Override public void onBindViewHolder(
                    RecyclerView.ViewHolder holder, int position) {
                SportsOnNowPolicy.Event item = visible.get(position);
                ((LandscapeMediaCard) holder.itemView).bindLive(
                        item, System.currentTimeMillis() / 1000L,
                        () -> navigation.open(item.channel));
            }

            @Override public void onViewRecycled(
                    RecyclerView.ViewHolder holder) {
                ((LandscapeMediaCard) holder.itemView).release();
                super.onViewRecycled(holder);
            }
        };
        row.setAdapter(adapter);

        Handler handler = new Handler(Looper.getMainLooper());
        // Main-thread refresh loop. run is the periodic tick, pump sends guide requests, publish
        // debounces filter, filter submits selection, and apply installs the result. dirty means
        // the programmes changed since the last filter, scheduled means filterKick is posted, and
        // filtering means a selection job is outstanding.
        final class Refresh implements Runnable {
            final Map<String, List<ProviderRepository.Programme>> programmes =
                    new LinkedHashMap<>(initialProgrammes);
            final ArrayDeque<Model.Entry> pending = new ArrayDeque<>();
            boolean active;
            boolean pumping;
            boolean dirty;
            boolean scheduled;
            /**
             * Without seeded cards, the first filter runs after 16 ms instead of 180 ms, so the
             * rail fills quickly.
             */
            boolean firstPublish = visible.isEmpty();
            boolean filtering;
            long nextFetch;
            /**
             * requestEpoch invalidates guide callbacks sent before a stop; generation invalidates
             * selection results.
             */
            int requestEpoch;
            int generation;
            int inFlight;
            long selectionAt;
            long lastSelectionAt;
            Future<?> filterJob;
            final Runnable filterKick = this::filter;

            /**
             * Changes coalesce. While a filter is scheduled or running, only dirty is set, and
             * apply publishes again afterwards. Three guide responses arriving within 180 ms
             * therefore lead to a single filter.
             */
            void publish() {
                dirty = true;
                if (!active || scheduled || filtering) {
                    return;
                }
                scheduled = true;
                handler.postDelayed(filterKick,
                        firstPublish ? 16L : 180L);
                firstPublish = false;
            }

            void filter() {
                scheduled = false;
                // On an early return, dirty stays true, so the next tick calls publish again.
                if (!active || !body.isAttachedToWindow() || activity.isFinishing()
                        || activity.isDestroyed() || !activity.hasWindowFocus()) {
                    return;
                }
                dirty = false;
                filtering = true;
                // Stop or a newer filter increments generation, and apply then drops this token's
                // result.
                int token = ++generation;
                List<SportsEventSelection.Candidate> candidates =
                        new ArrayList<>();
                for (Model.Entry channel : channels) {
                    List<ProviderRepository.Programme> entries =
                            programmes.get(channel.id);
                    if (entries == null) {
                        continue;
                    }
                    // At most the first four programmes of each channel are candidates. A channel
                    // with ten entries contributes four.
                    int limit = Math.min(4, entries.size());
                    for (int index = 0; index < limit; index++) {
                        ProviderRepository.Programme entry = entries.get(index);
                        candidates.add(new SportsEventSelection.Candidate(
                                channel, entry.title, entry.description,
                                entry.start, entry.end, entry.icon, entry.live));
                    }
                }
                // selectionAt becomes lastSelectionAt once applied. run uses it to find programme
                // starts or ends crossed since then.
                selectionAt = System.currentTimeMillis() / 1000L;
                try {
                    filterJob = EVENTS.submit(() -> {
                        List<SportsOnNowPolicy.Event> selected;
                        try {
                            selected = SportsEventSelection.select(
                                    candidates, System.currentTimeMillis() / 1000L,
                                    dedicated);
                        } catch (RuntimeException ignored) {
                            selected = Collections.emptyList();
                        }
                        final List<SportsOnNowPolicy.Event> result = selected;
                        handler.post(() -> apply(result, token));
                    });
                } catch (RejectedExecutionException ignored) {
                    filtering = false;
                    dirty = true;
                    scheduled = true;
                    handler.postDelayed(filterKick, 250L);
                }
            }

            void apply(List<SportsOnNowPolicy.Event> events, int token) {
                if (!active || token != generation || !body.isAttachedToWindow()
                        || activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                // Without window focus the result is discarded, but dirty is set so a later tick
                // filters again.
                if (!activity.hasWindowFocus()) {
                    filtering = false;
                    dirty = true;
                    return;
                }
                // The adapter must not be notified during layout, so apply retries every 16 ms
                // until layout is done.
                if (row.isComputingLayout()) {
                    handler.postDelayed(() -> apply(events, token), 16L);
                    return;
                }
                filtering = false;
                long now = System.currentTimeMillis() / 1000L;
                lastSelectionAt = selectionAt;
                List<SportsOnNowPolicy.Event> filtered =
                        new ArrayList<>();
                // Time passed while the job ran, so events are checked against the current second
                // again.
                for (SportsOnNowPolicy.Event item : events) {
                    if (item.start <= now && now < item.end) {
                        filtered.add(item);
                    }
                }
                // The lists match only when each position has the same channel object, title,
                // start, end and icon. Then notifyDataSetChanged is skipped and the cards are not
                // rebound.
                boolean sameItems = filtered.size() == visible.size();
                for (int index = 0; sameItems && index < filtered.size(); index++) {
                    SportsOnNowPolicy.Event event = filtered.get(index);
                    SportsOnNowPolicy.Event current = visible.get(index);
                    sameItems = event.channel == current.channel
                            && event.title.equals(current.title)
                            && event.start == current.start
                            && event.end == current.end
                            && event.icon.equals(current.icon);
                }
                if (!sameItems) {
                    visible.clear();
                    visible.addAll(filtered);
                    adapter.notifyDataSetChanged();
                }
                rail.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
                // Every applied result refreshes the snapshot, so a later append or build for the
                // same source can show these cards immediately.
                snapshot.snapshotSource = new WeakReference<>(source);
                snapshot.snapshotEvents = new ArrayList<>(visible);
                snapshot.snapshotChannels = new ArrayList<>(channels);
                snapshot.snapshotVisibilityRevision = visibilityRevision;
                snapshot.snapshotProgrammes = new LinkedHashMap<>(programmes);
                // Cards that are already bound only advance their progress to the current second.
                for (int index = 0; index < row.getChildCount(); index++) {
                    if (row.getChildAt(index) instanceof LandscapeMediaCard) {
                        ((LandscapeMediaCard) row.getChildAt(index))
                                .updateLiveProgress(now);
                    }
                }
                // Programmes arrived while the job ran, so another filter is scheduled.
                if (dirty) {
                    publish();
                }
            }

            /**
             * Rebinds every item after a re-attach, because detach released the cards. It waits
             * out layout passes the same way apply does.
             */
            void restoreCards() {
                if (!active || !body.isAttachedToWindow()) {
                    return;
                }
                if (row.isComputingLayout()) {
                    handler.postDelayed(this::restoreCards, 16L);
                    return;
                }
                adapter.notifyDataSetChanged();
            }

            /**
             * Bumping generation and requestEpoch turns outstanding selection results and guide
             * callbacks into no-ops. Posted apply retries are not removed, but their token no
             * longer matches. cancel(false) does not interrupt a running job, and remove frees a
             * queued job's slot in EVENTS.
             */
            void stop() {
                active = false;
                generation++;
                requestEpoch++;
                inFlight = 0;
                pending.clear();
                nextFetch = 0L;
                dirty = false;
                scheduled = false;
                filtering = false;
                handler.removeCallbacks(this);
                handler.removeCallbacks(filterKick);
                if (filterJob != null) {
                    filterJob.cancel(false);
                    if (filterJob instanceof Runnable) {
                        EVENTS.remove((Runnable) filterJob);
                    }
                    filterJob = null;
                }
            }

            /**
             * pumping guards against re-entry if a guide callback calls pump while this loop is
             * still sending requests.
             */
            void pump() {
                if (pumping) {
                    return;
                }
                pumping = true;
                try {
                    // Up to three guide requests run at once on the dedicated screen, and one on
                    // home.
                    int limit = dedicated ? 3 : 1;
                    while (active && body.isAttachedToWindow()
                            && activity.hasWindowFocus()
                            && inFlight < limit && !pending.isEmpty()) {
                        Model.Entry channel = pending.removeFirst();
                        inFlight++;
                        int epoch = requestEpoch;
                        navigation.guide(channel, guide -> {
                            // A stale callback does not decrement inFlight, because stop already
                            // reset it to zero.
                            if (epoch != requestEpoch) {
                                return;
                            }
                            inFlight--;
                            if (!active || !body.isAttachedToWindow()) {
                                return;
                            }
                            // The channel's list is replaced by what GuideProgrammeSnapshot.update
                            // returns from the previous list, the new guide and the current
                            // second.
                            programmes.put(channel.id,
                                    GuideProgrammeSnapshot.update(
                                            programmes.get(channel.id), guide,
                                            System.currentTimeMillis() / 1000L));
                            publish();
                            pump();
                        });
                    }
                } finally {
                    pumping = false;
                }
            }

            @Override public void run() {
                if (!active || !body.isAttachedToWindow() || activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                if (activity.hasWindowFocus()) {
                    long now = System.currentTimeMillis() / 1000L;
                    // A boundary means the live set may have changed. Example: lastSelectionAt
                    // 1000 and now 1015 with a programme starting at 1010 counts as a boundary.
                    boolean boundary = visible.isEmpty() || lastSelectionAt == 0L;
                    for (List<ProviderRepository.Programme> entries :
                            programmes.values()) {
                        for (ProviderRepository.Programme entry : entries) {
                            if (entry.start > lastSelectionAt && entry.start <= now
                                    || entry.end > lastSelectionAt
                                    && entry.end <= now) {
                                boundary = true;
                            }
                        }
                    }
                    // With no boundary and no new data, the tick only advances progress on the
                    // bound cards.
                    if (!boundary && !dirty) {
                        for (int index = 0; index < row.getChildCount(); index++) {
                            if (row.getChildAt(index) instanceof LandscapeMediaCard) {
                                ((LandscapeMediaCard) row.getChildAt(index))
                                        .updateLiveProgress(now);
                            }
                        }
                    } else {
                        publish();
                    }
                    // elapsedRealtime ignores wall-clock changes. Every 60 seconds all channels
                    // are queued again, but only after the previous round has fully drained.
                    long elapsedNow = SystemClock.elapsedRealtime();
                    if (elapsedNow >= nextFetch && pending.isEmpty() && inFlight == 0) {
                        pending.addAll(refreshOrder);
                        nextFetch = elapsedNow + 60_000L;
                    }
                    pump();
                }
                // The tick repeats every 250 ms until the first fetch round sets nextFetch, then
                // every 15 seconds. Without focus, an unfetched loop keeps polling at 250 ms.
                handler.postDelayed(this, nextFetch == 0L ? 250L : 15_000L);
            }
        }

        Refresh refresh = new Refresh();
        // Regaining focus replaces any pending tick with an immediate one.
        ViewTreeObserver.OnWindowFocusChangeListener focusListener =
                    hasFocus -> {
                        if (hasFocus && refresh.active) {
                            handler.removeCallbacks(refresh);
                            handler.post(refresh);
                        }
                    };
        // The loop runs only while attached. Attach starts a tick and restores cards; detach stops
        // the loop before releasing the visible cards.
        body.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        body.getViewTreeObserver()
                                .addOnWindowFocusChangeListener(focusListener);
                        refresh.active = true;
                        handler.post(refresh);
                        handler.post(refresh::restoreCards);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        if (body.getViewTreeObserver().isAlive()) {
                            body.getViewTreeObserver().removeOnWindowFocusChangeListener(
                                focusListener);
                        }
                        refresh.stop();
                        for (int index = 0; index < row.getChildCount(); index++) {
                            if (row.getChildAt(index) instanceof LandscapeMediaCard) {
                                ((LandscapeMediaCard) row.getChildAt(index)).release();
                            }
                        }
                    }
                });
        // The attach callback will not fire for an attach that already happened, so the loop is
        // started here directly.
        if (body.isAttachedToWindow()) {
            body.getViewTreeObserver()
                    .addOnWindowFocusChangeListener(focusListener);
            refresh.active = true;
            handler.post(refresh);
        }
    }
}
