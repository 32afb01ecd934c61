/*
 * Keeps a cached schedule of sports airings for the visible sports channels and publishes it as
 * immutable Snapshot objects. refresh() runs load() on a single background worker. load() rebuilds
 * the channel set when visibility changes and restores rows from a disk cache. It then fans guide
 * requests (one bulk guide, per-channel short EPGs and an enrichment pass) out to a three-thread
 * pool and consumes their Results from a blocking queue. Each result updates the per-channel
 * programme and classification maps, and publish() builds a new snapshot and posts observer
 * notification to the main looper.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Shared, disk-cached sports schedule for the visible sports channels, published
 * to observers as immutable snapshots.
 */
final class SharedSportsSchedule implements AutoCloseable {
    /** Provider access used by the schedule worker. */
    interface Source {
        /** Scope stored with the disk cache and used in its file name. */
        String scheduleScope();

        /** Short EPG for one provider stream. */
        List<ProviderRepository.Programme> shortEpg(String id) throws Exception;

        /** Bulk guide for the given channels. */
        Map<String, List<ProviderRepository.Programme>> sportsGuide(List<Model.Entry> sports)
                throws Exception;

        /** Bulk guide that may report partial results to the consumer before returning. */
        default Map<String, List<ProviderRepository.Programme>> sportsGuide(
                List<Model.Entry> sports,
                Consumer<Map<String, List<ProviderRepository.Programme>>> partial) throws Exception {
            // The default ignores the partial consumer, so implementations that do not override it
            // only ever deliver the final map.
            return sportsGuide(sports);
        }
    }

    /** An immutable snapshot; observers are notified on the main thread. */
    static final class Snapshot {
        final List<SportsOnNowPolicy.Event> home;
        final List<SportsOnNowPolicy.Event> current;
        final List<SportsOnNowPolicy.Event> upcoming;
        final List<Model.Entry> channels;
        final List<String> footballGroups;
        /**
         * Keys match case-insensitively once the copying constructor has built the index; the
         * first constructor leaves this empty.
         */
        final Map<String, List<SportsOnNowPolicy.Event>> teams;
        final List<FootballFixtures.Match> football;
        final Map<String, List<PpvSportsPolicy.Card>> hubs;
        final List<String> ppvGroups;
        /** True once every queued guide request of the last load has finished. */
        final boolean complete;

        /**
         * Wraps the given lists without copying them, so later changes to those lists would show
         * through; the team, football, hub and PPV fields start empty and are filled by the
         * derived constructors.
         */
        Snapshot(List<SportsOnNowPolicy.Event> home, List<SportsOnNowPolicy.Event> current,
                 List<SportsOnNowPolicy.Event> upcoming, List<Model.Entry> channels,
                 List<String> footballGroups, boolean complete) {
            this.teams = Collections.emptyMap();
            this.football = Collections.emptyList();
            this.hubs = Collections.emptyMap();
            this.ppvGroups = Collections.emptyList();
            this.home = Collections.unmodifiableList(home);
            this.current = Collections.unmodifiableList(current);
            this.upcoming = Collections.unmodifiableList(upcoming);
            this.channels = Collections.unmodifiableList(channels);
            this.footballGroups = Collections.unmodifiableList(footballGroups);
            this.complete = complete;
        }

        /**
         * Replaces only the team index, keeping the base snapshot's football, hubs and PPV groups.
         */
        Snapshot(Snapshot base, Map<String, List<SportsOnNowPolicy.Event>> teams) {
            this(base, teams, base.football);
        }

        Snapshot(Snapshot base, Map<String, List<SportsOnNowPolicy.Event>> teams,
                 List<FootballFixtures.Match> football) {
            this(base, teams, football, base.hubs, base.ppvGroups);
        }

        /**
         * Takes the header lists from base and re-indexes teams into a case-insensitive TreeMap of
         * copied lists, so "arsenal" finds an entry stored as "Arsenal"; keys differing only in
         * case collapse, the later list replacing the earlier. Hubs and football are stored as
         * given.
         */
        Snapshot(Snapshot base, Map<String, List<SportsOnNowPolicy.Event>> teams,
                 List<FootballFixtures.Match> football,
                 Map<String, List<PpvSportsPolicy.Card>> hubs, List<String> ppvGroups) {
            this.hubs = hubs;
            this.ppvGroups = Collections.unmodifiableList(new ArrayList<>(ppvGroups));
            this.football = football;
            this.home = base.home;
            this.current = base.current;
            this.upcoming = base.upcoming;
            this.channels = base.channels;
            this.footballGroups = base.footballGroups;
            this.complete = base.complete;
            Map<String, List<SportsOnNowPolicy.Event>> indexed =
                    new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<SportsOnNowPolicy.Event>> e : teams.entrySet()) {
                indexed.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
            this.teams = Collections.unmodifiableMap(indexed);
        }
    }

    /**
     * Each created thread lowers itself to background priority before running its task, so worker
     * and request threads run below foreground priority.
     */
    private static ThreadFactory background(String name) {
        return runnable -> new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, name);
    }

    private final Context app;
    private final Source source;
    private final List<Model.Entry> catalogue;
    /**
     * Main-thread handler for the refresh tick and observer notifications.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs load() one at a time; the busy flag keeps a second load from being queued behind the
     * first.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor(background("RivalSharedSports"));
    /**
     * Performs the blocking guide calls and enrichment; load() caps its own outstanding tasks at
     * three, matching the pool size.
     */
    private final ExecutorService requests = Executors.newFixedThreadPool(3,
            background("RivalSportsMetadata"));
    /**
     * Insertion-ordered and unsynchronised; the changed runnable reads it on the main thread.
     */
    private final Set<Runnable> observers = new LinkedHashSet<>();
    private final AtomicFile disk;

    /**
     * Starts empty and incomplete so snapshot() has a value before the first load publishes.
     */
    private volatile Snapshot snapshot = new Snapshot(Collections.emptyList(), Collections.emptyList(),
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false);
    /**
     * Volatile because setActive() writes it under the lock while the worker and the main-thread
     * tick read it without one.
     */
    private volatile boolean active = true;
    /**
     * busy and refreshAfterBusy are guarded by this object's monitor; busy is true from refresh()
     * until the worker's finally block.
     */
    private boolean busy;
    private boolean refreshAfterBusy;
    /**
     * elapsedRealtime in milliseconds before which no bulk guide is requested; 0 lets the first
     * load request one.
     */
    private long nextBulk;
    /**
     * elapsedRealtime of the last publish, used by publish() to throttle non-urgent calls.
     */
    private long lastPublish;
    /** Home ordering position of each channel. */
    private final Map<Model.Entry, Integer> homeOrder = new IdentityHashMap<>();
    /** Football fixture labels from the last enrichment. */
    private List<FootballFixtures.Candidate> footballLabels = Collections.emptyList();
    /** PPV catalogue from the last enrichment. */
    private PpvSportsPolicy.Catalogue ppv = new PpvSportsPolicy.Catalogue(Collections.emptyList(),
            Collections.emptyList(), Collections.emptyList());
    /** Visible sports channels. */
    private List<Model.Entry> channels = Collections.emptyList();
    /**
     * Football group names computed by enrich(), at most eight.
     */
    private List<String> groups = Collections.emptyList();
    /** Guide programmes per channel id. */
    private final Map<String, List<ProviderRepository.Programme>> data = new LinkedHashMap<>();
    /**
     * elapsedRealtime in milliseconds of each channel's last bulk or short-EPG result; load()
     * refetches a channel once five minutes have passed.
     */
    private final Map<String, Long> fetched = new HashMap<>();
    /** Programme classifications are retained between short-guide ticks. */
    private final Map<String, List<Prepared>> classified = new LinkedHashMap<>();
    /**
     * Set whenever data changes during a load; the load then ends with one final writeDisk().
     */
    private boolean diskDirty;
    /**
     * Copied into each snapshot as Snapshot.complete; false while due guide requests are pending.
     */
    private boolean complete;
    /**
     * ChannelVisibility revision the channel set was last built for; a mismatch makes load()
     * rebuild channels, home order and the caches.
     */
    private long revision = -1;
    /**
     * Set by readDisk() when it restored deferred rows; load() then rebuilds them with
     * restoreCachedEnrichment().
     */
    private boolean cachedEnrichmentPending;
    /**
     * Volatile so request threads and the worker see close() without taking the lock.
     */
    private volatile boolean closed;

    /**
     * Iterates a copy so an observer may add or remove observers while being notified.
     */
    private final Runnable changed = () -> {
        for (Runnable observer : new ArrayList<>(observers)) observer.run();
    };
    /**
     * Posted after each load; it does nothing once closed or inactive, and refresh() itself skips
     * while a load is running.
     */
    private final Runnable tick = () -> {
        if (!closed && active) refresh();
    };

    /**
     * Adapts a ProviderRepository to Source, forwarding the partial-results overload too so the
     * repository's own version replaces the interface default.
     */
    SharedSportsSchedule(Context context, ProviderRepository source, List<Model.Entry> catalogue) {
        this(context, new Source() {
            @Override public String scheduleScope() {
                return source.scheduleScope();
            }

            @Override public List<ProviderRepository.Programme> shortEpg(String id) throws Exception {
                return source.shortEpg(id);
            }

            @Override public Map<String, List<ProviderRepository.Programme>> sportsGuide(
                    List<Model.Entry> sports) throws Exception {
                return source.sportsGuide(sports);
            }

            @Override public Map<String, List<ProviderRepository.Programme>> sportsGuide(
                    List<Model.Entry> sports,
                    Consumer<Map<String, List<ProviderRepository.Programme>>> partial) throws Exception {
                return source.sportsGuide(sports, partial);
            }
        }, catalogue);
    }

    SharedSportsSchedule(Context context, Source source, List<Model.Entry> catalogue) {
        this.app = context.getApplicationContext();
        this.source = source;
        this.catalogue = catalogue;
        // The scope is part of the file name, so each scope has its own cache file; readDisk()
        // also checks the scope stored inside.
        disk = new AtomicFile(new File(app.getCacheDir(), "sports-schedule-" +
                source.scheduleScope() + ".bin"));
        // Starts the first load at once on the worker thread, since active is initially true.
        refresh();
    }

    /** Latest published snapshot. */
    Snapshot snapshot() {
        return snapshot;
    }

    /** Adds an observer and runs it immediately. */
    void observe(Runnable listener) {
        // The listener runs immediately on the caller's thread, so it sees the current snapshot
        // without waiting for the next publish.
        observers.add(listener);
        listener.run();
    }

    void remove(Runnable listener) {
        observers.remove(listener);
    }

    synchronized void setActive(boolean active) {
        // Repeated calls with the same value do nothing and leave any pending tick in place.
        if (closed || this.active == active) return;
        boolean enteringSports = active && !this.active;
        this.active = active;
        // A scheduled tick is dropped both when leaving and when re-entering; re-entering starts a
        // refresh directly.
        ui.removeCallbacks(tick);
        if (!active || closed) return;
        // If a load is still running, refresh() below returns early; this flag makes the worker
        // post the next tick with no delay instead of 15 seconds.
        if (enteringSports && busy) refreshAfterBusy = true;
        refresh();
    }

    synchronized void refresh() {
        // busy ensures at most one load is queued or running; calls made during a load are
        // dropped, not queued.
        if (closed || !active || busy) return;
        ui.removeCallbacks(tick);
        busy = true;
        work.execute(() -> {
            // next stays 0, so a requested follow-up tick is posted with no delay.
            long next = 0;
            boolean requested;
            try {
                load();
            } finally {
                // Reset under the lock so setActive() sees busy and refreshAfterBusy change
                // together; being in finally, this runs even when load() throws, so busy cannot
                // stay true.
                synchronized (SharedSportsSchedule.this) {
                    busy = false;
                    requested = refreshAfterBusy;
                    refreshAfterBusy = false;
                }
                // The next load follows after 15 seconds, or immediately when setActive() asked
                // for one during this load.
                if (!closed && active) ui.postDelayed(tick, requested ? next : 15_000);
            }
        });
    }

    /** Runs on the work thread: reloads the channel set, fetches guides and publishes snapshots. */
    private void load() {
        // The channel set is rebuilt only when the visibility revision changed since the previous
        // load.
        long currentRevision = ChannelVisibility.revision();
        List<Model.Entry> enrichmentSource = null;
        if (revision != currentRevision) {
            List<Model.Entry> sports = ChannelVisibility.visible(app, catalogue);
            // channels must be assigned before readDisk(), which matches cached rows against the
            // ids in this list.
            channels = SportsChannelSelection.channels(sports);
            enrichmentSource = sports;
            revision = currentRevision;
            // homeOrder is keyed by identity, so positions apply only to the exact Entry objects
            // returned by ChannelOrder.ordered().
            homeOrder.clear();
            int order = 0;
            for (Model.Entry entry : ChannelOrder.ordered(channels)) {
                homeOrder.put(entry, order++);
            }
            // The disk cache is read only while no guide data is held, so cached rows never
            // overwrite fetched ones.
            if (data.isEmpty()) readDisk();
            Set<String> ids = new HashSet<>();
            for (Model.Entry entry : channels) ids.add(entry.id);
            // Drops data, fetch times and classifications of channels no longer visible; newly
            // visible channels are then classified from whatever data they have, possibly none.
            data.keySet().retainAll(ids);
            fetched.keySet().retainAll(ids);
            classified.keySet().retainAll(ids);
            for (Model.Entry entry : channels) {
                if (!classified.containsKey(entry.id)) classify(entry);
            }
        }
        // Publishes right away so observers see restored or pruned data before any network request
        // completes.
        publish(true);
        if (cachedEnrichmentPending) {
            restoreCachedEnrichment();
            publish(true);
        }
        // With no sports channels there is nothing to fetch; enrichment runs inline on this worker
        // thread and the snapshot is marked complete.
        if (channels.isEmpty()) {
            if (enrichmentSource != null) applyEnrichment(enrich(enrichmentSource));
            complete = true;
            publish(true);
            return;
        }

        SystemClock.elapsedRealtime();
        // Monotonic time drives fetch throttling; wall-clock seconds are used only for programme
        // times.
        long monotonic = SystemClock.elapsedRealtime();
        ArrayDeque<Model.Entry> queue = new ArrayDeque<>();
        // Pass 0 queues flagship channels and pass 1 the rest, so flagships are requested first. A
        // channel is due once 300,000 ms have passed since its last fetch; an unfetched channel
        // defaults to -300,000, so at monotonic 10,000 it gives 310,000 and is always due.
        for (int pass = 0; pass < 2; pass++) {
            for (Model.Entry entry : channels) {
                boolean flagship = SportsOnNowPolicy.flagship(entry);
                if (flagship == (pass == 0)
                        && monotonic - fetched.getOrDefault(entry.id, -300_000L) >= 300_000) {
                    queue.add(entry);
                }
            }
        }
        // complete is only reset when some channel is due; otherwise the previous value stays.
        if (!queue.isEmpty()) complete = false;

        // Counts submitted tasks whose final result has not arrived.
        int outstanding = 0;
        int bulkActive = 0;
        // startedThisTick caps short-EPG requests per load at twelve; further due channels wait
        // for a later load.
        int startedThisTick = 0;
        boolean wroteDisk = false;
        // Capacity 256: deliver() blocks while it is full, whereas partial bulk results use
        // offer() and are dropped instead.
        BlockingQueue<Result> results = new LinkedBlockingQueue<>(256);

        /*
         * While the bulk guide is pending, at most two short EPG requests start
         * before the 750 ms grace period ends; afterwards the remaining slots are
         * filled as well.
         */
        Set<String> freshBulkIds = new HashSet<>();
        // End of the grace period, in elapsedRealtime milliseconds.
        long bulkLimitAt = SystemClock.elapsedRealtime() + 750L;
        boolean bulkQueued = false;
        // A bulk guide is requested at most once per load and only after nextBulk has passed; it
        // takes one of the three slots.
        if (monotonic >= nextBulk && active && !closed) {
            bulkQueued = true;
            outstanding++;
            // Pushes the next bulk 30 minutes out in case this one fails; a successful result
            // later shortens it to five minutes.
            nextBulk = monotonic + 1_800_000L;
            requests.execute(() -> {
                Result result;
                try {
                    // Partial maps arrive as partial bulk Results, which do not free the slot;
                    // only the final Result, or the null one after an exception, does.
                    result = new Result(source.sportsGuide(channels,
                            combined -> {
                                if (!closed) results.offer(new Result(combined, true));
                            }));
                } catch (Exception ignored) {
                    result = new Result(null);
                }
                deliver(results, result);
            });
        }
        // Runs until nothing is queued or outstanding, or the schedule is closed.
        while ((!queue.isEmpty() || outstanding > 0) && !closed) {
            /* At most three requests in flight and twelve started per load. */
            while (active && outstanding < 3 && startedThisTick < 12 && !queue.isEmpty()
                    && (!bulkQueued || bulkActive < 2 || SystemClock.elapsedRealtime() >= bulkLimitAt)) {
                // While the bulk guide is pending each start also raises bulkActive, which is
                // never decremented, so it limits starts before the deadline rather than
                // concurrent requests.
                Model.Entry entry = queue.removeFirst();
                outstanding++;
                startedThisTick++;
                if (bulkQueued) bulkActive++;
                requests.execute(() -> {
                    Result result;
                    try {
                        // A failed request yields null programmes, which retainSchedule() treats
                        // like an empty response.
                        result = new Result(entry.id, source.shortEpg(entry.id));
                    } catch (Exception ignored) {
                        result = new Result(entry.id, null);
                    }
                    deliver(results, result);
                });
            }
            // Enrichment is submitted once, on the first pass after a channel rebuild, and holds a
            // slot until its Result arrives.
            if (enrichmentSource != null) {
                List<Model.Entry> channelSnapshot = enrichmentSource;
                enrichmentSource = null;
                outstanding++;
                requests.execute(() -> deliver(results, enrich(channelSnapshot)));
            }
            // Reached when nothing is outstanding and no request may start (twelve already started
            // or the field went inactive), leaving any queued channels for a later load.
            if (outstanding == 0) break;
            Result result;
            try {
                if (bulkQueued) {
                    long remaining = bulkLimitAt - SystemClock.elapsedRealtime();
                    // When no further request could start anyway, blocking for the next result is
                    // enough.
                    if (!active || startedThisTick >= 12 || queue.isEmpty()
                            || outstanding >= 3) {
                        result = results.take();
                    } else {
                        /*
                         * Waits only until the grace period ends, so further
                         * requests can be started before the next delivery.
                         */
                        result = results.poll(Math.max(1L, remaining), TimeUnit.MILLISECONDS);
                    }
                } else {
                    result = results.take();
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
            // A poll timeout returns null; looping again lets the start loop fill slots now that
            // the grace period may have ended.
            if (result == null) continue;
            // A partial bulk result keeps its task counted, since the final result is still to
            // come.
            if (!result.partial) outstanding--;
            if (closed) break;
            // Enrichment results also have bulk set to true, so they must be recognised by labels
            // before the bulk branch.
            if (result.labels != null) {
                applyEnrichment(result);
                publish(true);
                continue;
            }
            if (result.bulk) {
                if (!result.partial) bulkQueued = false;
                // A failed bulk guide leaves nextBulk 30 minutes ahead and the queued short
                // requests in place.
                if (result.combined == null) continue;
                diskDirty = true;
                nextBulk = SystemClock.elapsedRealtime() + 300_000L;
                for (Model.Entry entry : channels) {
                    List<ProviderRepository.Programme> programmes = result.combined.get(entry.id);
                    if (programmes == null) continue;
                    // Bulk rows replace the channel's data as delivered, and classify() looks only
                    // at the first four; the channel also leaves the short-EPG queue and its fetch
                    // time is renewed.
                    data.put(entry.id, programmes);
                    classify(entry);
                    freshBulkIds.add(entry.id);
                    fetched.put(entry.id, SystemClock.elapsedRealtime());
                    queue.remove(entry);
                }
                publish(true);
                // The disk is written early, once per load, as soon as some event is current, so a
                // restart can show it before the load ends.
                if (!wroteDisk && !snapshot.current.isEmpty()) {
                    writeDisk();
                    wroteDisk = true;
                }
                continue;
            }
            // Short-EPG results for a channel already filled by the bulk guide in this load are
            // discarded.
            if (freshBulkIds.contains(result.id)) continue;
            diskDirty = true;
            // Up to four incoming programmes replace the old ones; a failed or empty response
            // keeps the existing unfinished programmes.
            data.put(result.id, retainSchedule(data.get(result.id),
                    result.programmes, System.currentTimeMillis() / 1000L));
            for (Model.Entry entry : channels) {
                if (entry.id.equals(result.id)) {
                    classify(entry);
                    break;
                }
            }
            // The fetch time is renewed even after a failed request, so the channel waits five
            // minutes before the next attempt.
            fetched.put(result.id, SystemClock.elapsedRealtime());
            long nowSeconds = System.currentTimeMillis() / 1000L;
            boolean live = false;
            boolean currentHome = false;
            // A result is urgent only when it brings an airing current now while the snapshot's
            // current list, or for home rows its home list, is still empty; other results publish
            // at most once per 750 ms.
            for (Prepared prepared : classified.getOrDefault(result.id, Collections.emptyList())) {
                if (prepared.event.start <= nowSeconds && nowSeconds < prepared.event.end) {
                    live |= snapshot.current.isEmpty();
                    currentHome |= prepared.home && snapshot.home.isEmpty();
                }
            }
            publish(live || currentHome);
            // Writes once per load after the first current event, and again whenever a result
            // supplied the first home event.
            if ((!wroteDisk && !snapshot.current.isEmpty()) || currentHome) {
                writeDisk();
                wroteDisk = true;
            }
        }
        // False when the loop stopped with channels still queued, for example after twelve starts,
        // or when a close or interrupt left tasks outstanding.
        complete = queue.isEmpty() && outstanding == 0;
        // The final write stores data changes that the early writes did not cover; diskDirty is
        // cleared only here.
        if (diskDirty) {
            writeDisk();
            diskDirty = false;
        }
        // The final urgent publish carries the updated complete flag.
        publish(true);
    }

    /** Builds football labels, the PPV catalogue and up to eight football groups. */
    private static Result enrich(List<Model.Entry> channels) {
        List<FootballFixtures.Candidate> labels =
                FootballFixtures.catalogue(channels);
        PpvSportsPolicy.Catalogue ppv =
                PpvSportsPolicy.catalogue(channels);
        // Groups keep first-seen order and the loop stops at the eighth distinct category, so ten
        // football channels in three categories give three groups.
        Set<String> groups = new LinkedHashSet<>();
        for (Model.Entry entry : channels) {
            if (!SportsOnNowPolicy.eligible(entry) || !SportsOnNowPolicy.footballFeed(entry)) continue;
            groups.add(entry.category);
            if (groups.size() == 8) break;
        }
        return new Result(labels, ppv, new ArrayList<>(groups));
    }

    /** Applies an enrichment result to the shared state. */
    private void applyEnrichment(Result result) {
        // Runs on the worker thread only; the new values take effect at the next publish().
        footballLabels = result.labels;
        ppv = result.ppv;
        groups = result.groups;
    }

    /** Queues a result unless closed. */
    private void deliver(BlockingQueue<Result> results, Result result) {
        try {
            // put() blocks while the queue holds 256 results; after close the result is dropped,
            // and an interrupt from shutdownNow() is restored on the thread.
            if (!closed) results.put(result);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Uses up to four incoming programmes, or keeps unfinished existing ones when the response is empty. */
    private static List<ProviderRepository.Programme> retainSchedule(
            List<ProviderRepository.Programme> existing,
            List<ProviderRepository.Programme> incoming,
            long now) {
        // Example: six incoming programmes keep the first four; with null or empty incoming and
        // existing rows ending at now-10, now+60 and now+120, the last two are kept.
        if (incoming != null && !incoming.isEmpty()) {
            return new ArrayList<>(incoming.subList(0, Math.min(4, incoming.size())));
        }
        List<ProviderRepository.Programme> retained = new ArrayList<>();
        if (existing != null) {
            for (ProviderRepository.Programme programme : existing) {
                // Existing rows are scanned in order and the first four unfinished ones are kept.
                if (programme.end > now && retained.size() < 4) retained.add(programme);
            }
        }
        return retained;
    }

    /** Builds a new snapshot; non-urgent publishes are limited to one per 750 ms. */
    private void publish(boolean urgent) {
        if (closed) return;
        long now = SystemClock.elapsedRealtime();
        // Example: a non-urgent call 400 ms after the last publish returns without building;
        // urgent calls always build and reset the timer.
        if (!urgent && now - lastPublish < 750L) return;
        lastPublish = now;
        long wallNow = System.currentTimeMillis() / 1000L;
        List<FootballFixtures.Candidate> rawFootball = new ArrayList<>();
        List<PpvSportsPolicy.Candidate> rawPpv = new ArrayList<>();
        Map<String, Prepared> currentDistinct = new LinkedHashMap<>();
        Map<String, Prepared> homeDistinct = new LinkedHashMap<>();
        List<Prepared> upcomingCandidates = new ArrayList<>();
        Set<String> upcomingKeys = new HashSet<>();
        for (Model.Entry entry : channels) {
            /* Only the first current airing of each channel counts. */
            boolean seenCurrent = false;
            for (Prepared prepared : classified.getOrDefault(entry.id, Collections.emptyList())) {
                SportsOnNowPolicy.Event event = prepared.event;
                /* Fixture candidates include every retained row, not only current ones. */
                if (prepared.football != null) rawFootball.add(prepared.football);
                if (prepared.combat != null) rawPpv.add(prepared.combat);
                if (event.start <= wallNow && wallNow < event.end && !seenCurrent) {
                    Prepared existing = currentDistinct.get(prepared.key);
                    // When several channels carry the same key, the first channel wins unless a
                    // later one is preferred, and then the last preferred one wins.
                    if (existing == null || prepared.preferred) currentDistinct.put(prepared.key, prepared);
                    if (prepared.home) {
                        Prepared existingHome = homeDistinct.get(prepared.key);
                        if (existingHome == null || prepared.preferred) homeDistinct.put(prepared.key, prepared);
                    }
                    seenCurrent = true;
                } else if (event.start > wallNow && upcomingKeys.add(prepared.key + ':' + event.start)) {
                    upcomingCandidates.add(prepared);
                }
            }
        }
        List<SportsOnNowPolicy.Event> current = new ArrayList<>();
        List<SportsOnNowPolicy.Event> home = new ArrayList<>();
        List<SportsOnNowPolicy.Event> upcoming = new ArrayList<>();
        for (Prepared prepared : currentDistinct.values()) current.add(prepared.event);
        for (Prepared prepared : homeDistinct.values()) home.add(prepared.event);
        // Channels missing from homeOrder sort as position 999, after ordered ones; home is then
        // cut to 80.
        home.sort((a, b) -> Integer.compare(
                homeOrder.getOrDefault(a.channel, 999), homeOrder.getOrDefault(b.channel, 999)));
        if (home.size() > 80) home = new ArrayList<>(home.subList(0, 80));
        // List.sort is stable, so airings with equal starts keep channel order; only the earliest
        // 24 are shown.
        upcomingCandidates.sort((a, b) -> Long.compare(a.event.start, b.event.start));
        for (Prepared prepared : upcomingCandidates) {
            upcoming.add(prepared.event);
            if (upcoming.size() == 24) break;
        }
        Map<String, List<SportsOnNowPolicy.Event>> teamIndex =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The team index covers every current airing and all upcoming candidates, not just the 24
        // shown; candidates are added only when upcoming is non-empty, which holds whenever any
        // exist.
        List<Prepared> matchable = new ArrayList<>(currentDistinct.values());
        matchable.addAll(upcoming.isEmpty() ? Collections.<Prepared>emptyList() : upcomingCandidates);
        for (Prepared prepared : matchable) {
            for (String team : prepared.teams) {
                teamIndex.computeIfAbsent(team, ignored -> new ArrayList<>()).add(prepared.event);
            }
        }
        // Fixtures merge the enrichment labels with the football candidate of every retained row.
        List<FootballFixtures.Match> football =
                FootballFixtures.merge(footballLabels, rawFootball, wallNow);
        // Built in two steps: the header snapshot wraps fresh lists, and the copying constructor
        // adds the team index, fixtures, hubs and PPV groups. The volatile write makes it visible
        // to other threads.
        snapshot = new Snapshot(new Snapshot(home, current, upcoming, new ArrayList<>(channels), new ArrayList<>(groups), complete),
                teamIndex, football, PpvSportsPolicy.hubs(football, ppv, rawPpv, wallNow),
                ppv.groups);
        // Drops a pending notification so a burst of publishes causes one observer pass; none is
        // posted while inactive.
        ui.removeCallbacks(changed);
        if (active) ui.post(changed);
    }

    /** Classifies up to four unfinished programmes of one channel as sports events. */
    private void classify(Model.Entry entry) {
        // Only the first four programmes are examined and ended ones among them are skipped rather
        // than replaced, so two ended rows followed by five future rows yield at most two events.
        long now = System.currentTimeMillis() / 1000L;
        List<Prepared> prepared = new ArrayList<>();
        List<ProviderRepository.Programme> programmes =
                data.getOrDefault(entry.id, Collections.emptyList());
        if (programmes.isEmpty()) {
            // An empty list still marks the channel as classified, so load() does not classify it
            // again.
            classified.put(entry.id, Collections.emptyList());
            return;
        }
        boolean eligible = SportsOnNowPolicy.eligible(entry);
        // Channels whose normalised name matches this value get preferred events, which win
        // duplicate collapses in publish().
        boolean main = "skysportsmainevent".equals(ChannelIdentity.normal(entry.name));
        for (int index = 0; index < Math.min(4, programmes.size()); index++) {
            ProviderRepository.Programme programme = programmes.get(index);
            if (programme.end <= now) continue;
            SportsOnNowPolicy.Event event = SportsOnNowPolicy.event(entry, programme.title,
                    programme.description, programme.start, programme.end, programme.icon,
                    programme.live, Math.max(now, programme.start), true);
            if (event != null) {
                // Title and description together form the metadata from which the football and PPV
                // candidates are derived.
                prepared.add(new Prepared(event, eligible, main,
                        programme.title + ' ' + programme.description));
            }
        }
        classified.put(entry.id, prepared);
    }

    /** Restores the compact schedule record written by writeDisk(). */
    private void readDisk() {
        // Files larger than 2 MiB are skipped without reading.
        if (disk.getBaseFile().length() > 2L * 1024L * 1024L) return;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(disk.openRead()))) {
            int marker = in.readInt();
            // Layout: int marker 3, UTF scope, int count, then per row channel id, title, sport
            // name, key, start, end, combat kind and football league, as writeDisk() writes them.
            // A different marker or scope ignores the file.
            if (marker != 3 || !source.scheduleScope().equals(in.readUTF())) return;
            int count = in.readInt();
            // Counts outside 0 to 512 reject the whole file.
            if (count < 0 || count > 512) return;
            Map<String, Model.Entry> byId = new HashMap<>();
            for (Model.Entry entry : channels) byId.put(entry.id, entry);
            Map<String, Integer> statuses = new HashMap<>();
            // Rows are collected in local maps and merged only after every row has been read, so a
            // rejected or truncated file leaves data and classified unchanged.
            Map<String, List<Prepared>> restored = new LinkedHashMap<>();
            Map<String, List<ProviderRepository.Programme>> restoredData = new LinkedHashMap<>();
            long now = System.currentTimeMillis() / 1000L;
            for (int index = 0; index < count; index++) {
                String channelId = in.readUTF();
                String title = in.readUTF();
                String sportName = in.readUTF();
                String key = in.readUTF();
                long start = in.readLong();
                long end = in.readLong();
                String combatKind = in.readUTF();
                String footballLeague = in.readUTF();
                // An unknown combat kind or an over-long league, id, title or key aborts the whole
                // read, as does an unknown sport name through valueOf's IllegalArgumentException.
                if ((!"".equals(combatKind) && !"boxing".equals(combatKind)
                        && !"ufc".equals(combatKind) && !"f1".equals(combatKind))
                        || footballLeague.length() > 80) return;
                SportsOnNowPolicy.Sport sport = SportsOnNowPolicy.Sport.valueOf(sportName);
                if (channelId.length() > 256 || title.length() > 256 || key.length() > 1024
                        || !key.startsWith(sportName + ':')) return;
                Model.Entry entry = byId.get(channelId);
                // Rows for channels not visible now, already ended, starting 259,200 s (72 hours)
                // or more ahead, or with end not after start are skipped one by one.
                if (entry == null || start <= 0 || end <= now || start >= now + 259_200L || end <= start) {
                    continue;
                }
                List<Prepared> bucket = restored.computeIfAbsent(channelId, ignored -> new ArrayList<>());
                // At most four rows per channel, matching classify().
                if (bucket.size() >= 4) continue;
                Integer status = statuses.get(channelId);
                if (status == null) {
                    // Bit 1 holds eligibility and bit 2 the main-event flag, so an eligible
                    // main-event channel gets 3; computed once per channel.
                    status = (SportsOnNowPolicy.eligible(entry) ? 1 : 0)
                            | ("skysportsmainevent".equals(ChannelIdentity.normal(entry.name)) ? 2 : 0);
                    statuses.put(channelId, status);
                }
                // The restored event has an empty description and is built directly with the
                // stored key.
                SportsOnNowPolicy.Event event = new SportsOnNowPolicy.Event(entry, title,
                        "", sport, start, end, key);
                // Restored rows are deferred: combat kind and league are kept as metadata, and
                // football, PPV and team data wait for restoreCachedEnrichment().
                bucket.add(new Prepared(event, (status & 1) != 0,
                        (status & 2) != 0, combatKind + ' ' + footballLeague, true));
                // A matching programme with description "Live " plus the sport name is recorded,
                // so retainSchedule() can keep the row if a later short request fails.
                restoredData.computeIfAbsent(channelId, ignored -> new ArrayList<>())
                        .add(new ProviderRepository.Programme(title, "Live " + sportName, start,
                                end, "", true));
            }
            data.putAll(restoredData);
            classified.putAll(restored);
            /* Enrichment of the restored rows is deferred to the next load step. */
            cachedEnrichmentPending = !restored.isEmpty();
        } catch (IOException | IllegalArgumentException ignored) {
            /* A missing or corrupt cache is ignored. */
        }
    }

    private void restoreCachedEnrichment() {
        // Cleared first, so an early return on close leaves the remaining rows deferred; later
        // loads do not retry unless readDisk() sets the flag again.
        cachedEnrichmentPending = false;
        for (Map.Entry<String, List<Prepared>> channel : classified.entrySet()) {
            if (closed) return;
            List<Prepared> restored = new ArrayList<>(channel.getValue().size());
            for (Prepared prepared : channel.getValue()) {
                // The four-argument constructor passes deferred as false, so football, PPV and
                // team data are built from the stored metadata and the event.
                if (prepared.deferred) prepared = new Prepared(prepared.event,
                        prepared.home, prepared.preferred, prepared.metadata);
                restored.add(prepared);
            }
            // Replacing the value through the entry keeps the map's iteration order.
            channel.setValue(restored);
        }
    }

    /** Persists the classified rows that have not yet ended. */
    private void writeDisk() {
        if (closed) return;
        FileOutputStream out = null;
        try {
            // AtomicFile writes to a side file; finishWrite() swaps it in and failWrite() discards
            // it, so readers see either the old or the new record.
            out = disk.startWrite();
            DataOutputStream stream =
                    new DataOutputStream(new BufferedOutputStream(out));
            long now = System.currentTimeMillis() / 1000L;
            // The first pass counts rows with the same end > now test the second pass uses, and
            // now is taken once, so the stored count matches the rows written. Both stop at 512,
            // the most rows readDisk() accepts.
            int count = 0, written = 0;
            for (List<Prepared> rows : classified.values()) {
                for (Prepared row : rows) {
                    if (row.event.end > now && count < 512) count++;
                }
            }
            stream.writeInt(3);
            stream.writeUTF(source.scheduleScope());
            stream.writeInt(count);
            for (List<Prepared> rows : classified.values()) {
                for (Prepared row : rows) {
                    SportsOnNowPolicy.Event event = row.event;
                    if (event.end <= now || written++ >= count) continue;
                    // Ids and titles go through SportsXmlGuide.limit with 256 and the league with
                    // 80, the bounds readDisk() checks.
                    stream.writeUTF(SportsXmlGuide.limit(event.channel.id, 256));
                    stream.writeUTF(SportsXmlGuide.limit(event.title, 256));
                    stream.writeUTF(event.sport.name());
                    stream.writeUTF(row.key);
                    stream.writeLong(event.start);
                    stream.writeLong(event.end);
                    // Empty strings mark rows without combat or football data.
                    stream.writeUTF(row.combat == null ? "" : row.combat.kind);
                    stream.writeUTF(row.football == null ? "" :
                            SportsXmlGuide.limit(row.football.league, 80));
                }
            }
            stream.flush();
            disk.finishWrite(out);
        } catch (IOException ignored) {
            if (out != null) disk.failWrite(out);
        }
    }

    @Override
    public synchronized void close() {
        // Flags are set first so the worker, request threads and pending callbacks stop;
        // shutdownNow() then interrupts blocked guide calls and the worker's take() or poll().
        closed = true;
        active = false;
        ui.removeCallbacks(tick);
        ui.removeCallbacks(changed);
        observers.clear();
        work.shutdownNow();
        requests.shutdownNow();
    }

    /** A bulk, single-channel or enrichment result handed to the load loop. */
    private static final class Result {
        /**
         * Channel id of a short-EPG result; empty for bulk and enrichment results.
         */
        final String id;
        final List<ProviderRepository.Programme> programmes;
        final boolean bulk;
        /** More results may follow before this bulk worker reaches its natural end. */
        final boolean partial;
        final Map<String, List<ProviderRepository.Programme>> combined;
        /**
         * Non-null only for enrichment results, which load() checks before the bulk branch.
         */
        List<FootballFixtures.Candidate> labels;
        PpvSportsPolicy.Catalogue ppv;
        List<String> groups;

        Result(List<FootballFixtures.Candidate> labels,
               PpvSportsPolicy.Catalogue ppv, List<String> groups) {
            // Enrichment results go through the bulk constructor with a null map, so bulk is true
            // and partial false.
            this(null);
            this.labels = labels;
            this.ppv = ppv;
            this.groups = groups;
        }

        Result(String id, List<ProviderRepository.Programme> programmes) {
            this.id = id;
            this.programmes = programmes;
            this.bulk = false;
            this.partial = false;
            this.combined = null;
        }

        Result(Map<String, List<ProviderRepository.Programme>> combined) {
            this(combined, false);
        }

        Result(Map<String, List<ProviderRepository.Programme>> combined,
               boolean partial) {
            this.id = "";
            this.programmes = null;
            this.bulk = true;
            this.partial = partial;
            this.combined = combined;
        }
    }

    /** One airing retained between short-EPG ticks plus a stable duplicate-collapse key. */
    private static final class Prepared {
        final SportsOnNowPolicy.Event event;
        /**
         * home marks the channel as eligible for the home list; preferred makes its event win
         * duplicate collapses in publish().
         */
        final boolean home;
        final boolean preferred;
        /** Duplicate-collapse key of the event. */
        final String key;
        /** Programme text kept only for deferred rows, to build them fully later. */
        final String metadata;
        /** Restored from disk; football, PPV and team data are built later. */
        final boolean deferred;
        final FootballFixtures.Candidate football;
        final PpvSportsPolicy.Candidate combat;
        final List<String> teams;

        Prepared(SportsOnNowPolicy.Event event, boolean home, boolean preferred) {
            this(event, home, preferred, "");
        }

        Prepared(SportsOnNowPolicy.Event event, boolean home, boolean preferred, String metadata) {
            this(event, home, preferred, metadata, false);
        }

        Prepared(SportsOnNowPolicy.Event event, boolean home, boolean preferred,
                 String metadata, boolean deferred) {
            this.event = event;
            this.home = home;
            this.preferred = preferred;
            // Computed once here so publish() and writeDisk() reuse the same key.
            this.key = event.key();
            // metadata is retained only for deferred rows; non-deferred rows use it right away
            // below.
            this.metadata = deferred ? metadata : "";
            this.deferred = deferred;
            this.football = deferred ? null : FootballFixtures.event(event, metadata);
            this.combat = deferred ? null : PpvSportsPolicy.programme(event, metadata);
            this.teams = deferred ? Collections.emptyList() : SportsDiscoveryPolicy.teams(event.title,
                    event.sport.name());
        }
    }
}
