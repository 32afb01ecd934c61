/*
 * Serves programme lists per id from an access-ordered cache of at most 192 entries, or joins all
 * callers for one id onto a single `Job` that runs `Fetcher` on a small bounded pool. `beginPage`
 * or `retirePage` must come first; their returned epoch is passed to `get`, and only listeners
 * tagged with the current epoch are ever called back. Fetch results return through the `callbacks`
 * executor to `complete`, which merges them with the cached items, caps them at four and stores
 * them with a TTL. `clear` bumps `generation`, so jobs started before it finish without touching
 * the cache.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Bounded EPG request cache; stale callbacks cannot mutate the current page. */
final class GuideRequestCache<T> implements AutoCloseable {
    interface Fetcher<T> { List<T> fetch(String id) throws Exception; }

    private final Executor callbacks;
    private final LongSupplier clock;
    private final BiFunction<List<T>, List<T>, List<T>> merge;
    private final ThreadPoolExecutor pool;
    /**
     * Access order plus `removeEldestEntry` evicts the least recently read or written id once size
     * passes 192.
     */
    private final LinkedHashMap<String, Entry<T>> cache = new LinkedHashMap<>(256, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Entry<T>> eldest) { return size() > 192; }
    };
    private final Map<String, Job> pending = new HashMap<>();
    /**
     * `emptyTtl` applies to successful empty fetches, `errorTtl` to failed ones.
     */
    private final long emptyTtl, errorTtl;
    private volatile Object source;
    private Fetcher<T> fetcher;
    private volatile int epoch, generation;
    private volatile boolean closed;

    GuideRequestCache(Executor callbacks, LongSupplier clock, BiFunction<List<T>, List<T>, List<T>> merge) {
        // Defaults: 3 workers, 16 queued tasks, 45 s for empty results, 15 s after errors.
        this(callbacks, clock, merge, 3, 16, 45_000L, 15_000L);
    }

    GuideRequestCache(Executor callbacks, LongSupplier clock, BiFunction<List<T>, List<T>, List<T>> merge,
                      int workers, int queue, long emptyTtl, long errorTtl) {
        this.callbacks = callbacks; this.clock = clock; this.merge = merge;
        this.emptyTtl = emptyTtl; this.errorTtl = errorTtl;
        // Fixed-size pool with a bounded queue; once the queue is full, `execute` throws
        // `RejectedExecutionException`, which `submit` handles.
        pool = new ThreadPoolExecutor(workers, workers, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queue), runnable -> {
                    Thread thread = new Thread(runnable, "RivalGuideMetadata");
                    thread.setPriority(Thread.NORM_PRIORITY - 1); thread.setDaemon(true); return thread;
                });
    }

    int beginPage(Object source, Fetcher<T> fetcher) {
        // Compared by identity: any new source object wipes the cache and pending jobs.
        if (this.source != source) { clear(); this.source = source; }
        this.fetcher = fetcher; return retirePage();
    }

    /**
     * Unstarted jobs are dropped with their queued tasks. Running jobs lose their listeners, so
     * their results are still cached but reach no one.
     */
    int retirePage() { int value = ++epoch; pool.getQueue().clear();
        pending.entrySet().removeIf(item -> !item.getValue().started);
        for (Job job : pending.values()) job.listeners.clear(); return value; }

    void get(int page, String id, long maxAge, Consumer<List<T>> result) {
        if (closed || source == null || fetcher == null || page != epoch) { result.accept(Collections.emptyList()); return; }
        long now = clock.getAsLong(); Entry<T> entry = cache.get(id);
        // Negative entries are served until `expires`; positive ones must also be younger than
        // this caller's `maxAge`. A positive entry cached at 0 with expiry 60000 is refetched by a
        // call at 40000 with maxAge 30000.
        if (entry != null && now < entry.expires && (!entry.positive || now - entry.at < maxAge)) {
            result.accept(entry.items); return;
        }
        Job job = pending.get(id);
        if (job == null) {
            Job created = new Job(id, maxAge); pending.put(id, created);
            created.listeners.add(new Listener(page, result)); submit(created); return;
        }
        // The running job adopts this page and the smallest requested TTL. Listeners from other
        // pages are removed, and past eight listeners the oldest is dropped without a callback.
        job.page = page; job.ttl = Math.min(job.ttl, maxAge); job.listeners.removeIf(item -> item.page != page);
        if (job.listeners.size() >= 8) job.listeners.remove(0);
        job.listeners.add(new Listener(page, result));
    }

    /**
     * Backdating `at` past `maxAge`, with `expires` set to now, makes the entry never fresh. `get`
     * still refetches, but `complete` merges onto these items and `peek` returns them. An existing
     * entry is never overwritten.
     */
    void seedStale(String id, List<T> items, long maxAge) {
        if (closed || id == null || items == null || items.isEmpty() || cache.containsKey(id)) return;
        long now = clock.getAsLong();
        List<T> retained = Collections.unmodifiableList(new ArrayList<>(items.subList(0, Math.min(4, items.size()))));
        cache.put(id, new Entry<>(retained, now - maxAge - 1, now, true));
    }

    private final class Listener { final int page; final Consumer<List<T>> callback; Listener(int page, Consumer<List<T>> callback) { this.page = page; this.callback = callback; } }
    private final class Job {
        final String id; long ttl; final Object owner; final Fetcher<T> fetch; final int cacheGeneration; volatile int page;
        volatile boolean started;
        final List<Listener> listeners = new ArrayList<>();
        Job(String id, long ttl) { this.id = id; this.ttl = ttl; owner = source; fetch = fetcher; cacheGeneration = generation; page = epoch; }
    }

    private void submit(Job job) {
        // Reset because `complete` may resubmit the same job.
        job.started = false;
        try {
            pool.execute(() -> {
                job.started = true;
                // A job whose page retired before a worker reached it skips the fetch and reports
                // back with `requeue` set.
                if (closed || job.owner != source || job.page != epoch) {
                    callbacks.execute(() -> complete(job, null, false, true)); return;
                }
                List<T> loaded = null; boolean ok = true;
                try { loaded = job.fetch.fetch(job.id); } catch (Exception error) { ok = false; }
                List<T> result = loaded; boolean success = ok;
                callbacks.execute(() -> complete(job, result, success, false));
            });
        } catch (RejectedExecutionException error) {
            // On rejection the job is removed and current-page listeners get the cached items or
            // an empty list; nothing is stored.
            if (pending.get(job.id) == job) pending.remove(job.id);
            Entry<T> stale = cache.get(job.id); List<T> items = stale == null ? Collections.emptyList() : stale.items;
            for (Listener listener : job.listeners) if (listener.page == epoch) listener.callback.accept(items);
            job.listeners.clear();
        }
    }

    private void complete(Job job, List<T> loaded, boolean ok, boolean requeue) {
        // Drops completions after close, after the job was replaced in `pending` or cleared, or
        // after a source change or `clear`.
        if (closed || pending.get(job.id) != job || job.owner != source || job.cacheGeneration != generation) return;
        // A skipped job is resubmitted only if a later `get` moved it onto the current page and it
        // still has listeners. Otherwise it delivers `merge(base, null)` without caching.
        if (requeue && job.page == epoch && !job.listeners.isEmpty()) { submit(job); return; }
        pending.remove(job.id);
        Entry<T> previous = cache.get(job.id); List<T> base = previous == null ? Collections.emptyList() : previous.items;
        List<T> merged;
        try { merged = merge.apply(base, loaded); } catch (RuntimeException error) { merged = Collections.emptyList(); }
        if (merged == null) merged = Collections.emptyList();
        merged = Collections.unmodifiableList(new ArrayList<>(merged.subList(0, Math.min(4, merged.size()))));
        if (!requeue) {
            // With defaults, a failed fetch at now=1000 expires at 16000; a non-empty result uses
            // the job's smallest `maxAge`.
            long now = clock.getAsLong(); boolean positive = ok && loaded != null && !loaded.isEmpty();
            cache.put(job.id, new Entry<>(merged, now, now + (positive ? job.ttl : (ok ? emptyTtl : errorTtl)), positive));
        }
        for (Listener listener : job.listeners) if (listener.page == epoch) listener.callback.accept(merged);
        job.listeners.clear();
    }

    List<T> peek(String id) { Entry<T> entry = cache.get(id); return entry == null ? Collections.emptyList() : entry.items; }
    /**
     * Running fetches continue, but the `generation` bump makes their completions return early.
     */
    void clear() { generation++; epoch++; cache.clear(); pending.clear(); pool.getQueue().clear(); }

    /**
     * `shutdownNow` interrupts running workers; `closed` makes `get` answer with an empty list.
     */
    @Override public void close() { closed = true; clear(); pool.shutdownNow(); }

    private static final class Entry<T> {
        final List<T> items; final long at, expires; final boolean positive;
        Entry(List<T> items, long at, long expires, boolean positive) {
            this.items = items; this.at = at; this.expires = expires; this.positive = positive;
        }
    }
}
