/*
 * Supplies per-channel programme listings from one downloaded XMLTV guide, which is fetched over
 * HTTP, cached as a gzip file in the app cache directory and parsed into an XmlTvSchedule. A
 * static cache holds one parsed schedule for every instance for six hours, and a shared future
 * makes sure at most one load runs at a time, on a background thread. Each instance keeps a page
 * counter: beginPage and pause increment it. get queues requests per region group until the load
 * completes on the main looper, and deliver drops any request whose page is no longer current.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

/**
 * Only channels resolved to the UK get listings, and every other region receives an empty list.
 * The instance maps are unsynchronised and load completions are posted to the main looper, so get,
 * beginPage, pause and close are meant to run on that thread.
 */
final class TvScheduleSource implements AutoCloseable {
    private static final String UK_URL = "https://acmetv.example/downloads/ultra/guide-uk.xml.gz";
    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000), used both for the in-memory
     * shared schedule and for the age of the cache file.
     */
    private static final long FRESH = 6 * 60 * 60 * 1000L;
    /**
     * One daemon thread at minimum priority runs every guide load, so downloads never overlap and
     * never keep the process alive on their own.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "AcmeSharedTvGuide");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * LOAD_LOCK guards every write to the static fields below; shared and sharedUntil are volatile
     * so get and logo can read them without the lock.
     */
    private static final Object LOAD_LOCK = new Object();
    private static volatile XmlTvSchedule shared;
    private static volatile long sharedUntil;
    /**
     * The in-flight load, reused by every caller until the worker clears it; failedUntil then
     * holds off new attempts for 60 seconds after a failure.
     */
    private static java.util.concurrent.CompletableFuture<XmlTvSchedule> sharedLoad;
    private static long failedUntil;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final File directory;
    /**
     * Per-instance copy of the last result for each group and its expiry in epoch milliseconds;
     * after a failed load the expiry may exist with no schedule, which makes get answer with an
     * empty list until it passes.
     */
    private final Map<String, XmlTvSchedule> ready = new HashMap<>();
    private final Map<String, Long> expires = new HashMap<>();
    /**
     * Requests queued per group while a load is outstanding; loading records groups whose
     * completion handler has not yet run.
     */
    private final Map<String, List<Request>> waiting = new HashMap<>();
    private final Set<String> loading = new HashSet<>();
    private volatile boolean active;
    private volatile boolean closed;
    /**
     * Incremented by beginPage and pause; each Request captures it, so deliver drops results for
     * an earlier page.
     */
    private int page;

    private static final class Request {
        final int page;
        final String epg;
        final String name;
        final Consumer<List<ProviderRepository.Programme>> callback;

        Request(int page, Model.Entry entry, Consumer<List<ProviderRepository.Programme>> callback) {
            this.page = page;
            epg = entry.epgId;
            name = entry.name;
            this.callback = callback;
        }
    }

    TvScheduleSource(Context context) {
        directory = new File(context.getCacheDir(), "tv-schedules-v1");
    }

    /**
     * Starts a new page, so earlier requests are no longer delivered and the queues are emptied; a
     * load still in flight completes anyway and serves whatever the new queue for its group holds.
     */
    void beginPage() {
        page++;
        active = true;
        waiting.clear();
    }

    /**
     * Maps an entry to a load group: the country from ChannelIdentity wins, otherwise an EPG id
     * ending in .uk or .us decides. For example, an empty country with epgId news.UK lower-cases
     * to news.uk and yields UK1, while US or anything else yields an empty group.
     */
    private static String region(Model.Entry entry) {
        String detected = ChannelIdentity.country(entry.category, entry.name);
        if (detected.isEmpty() && entry.epgId != null) {
            String id = entry.epgId.toLowerCase(java.util.Locale.ROOT);
            if (id.endsWith(".uk")) detected = "UK";
            else if (id.endsWith(".us")) detected = "US";
        }
        return "UK".equals(detected) ? "UK1" : "";
    }

    /**
     * Answers in one of five ways: an immediate empty list when closed, inactive or outside a
     * group; synchronously from the static schedule while it is fresh; synchronously from this
     * instance's copy while its expiry holds; by joining the group's queue; or by opening a queue
     * and starting the shared load.
     */
    void get(Model.Entry entry, Consumer<List<ProviderRepository.Programme>> callback) {
        String group = region(entry);
        if (closed || !active || group.isEmpty()) {
            callback.accept(Collections.emptyList());
            return;
        }
        long now = System.currentTimeMillis();
        XmlTvSchedule currentShared = shared;
        if (currentShared != null && now < sharedUntil) {
            deliver(new Request(page, entry, callback), currentShared);
            return;
        }
        XmlTvSchedule current = ready.get(group);
        long expiry = expires.getOrDefault(group, 0L);
        // current may be null when the expiry came from a failed load, and deliver turns that into
        // an empty list.
        if (now < expiry) {
            deliver(new Request(page, entry, callback), current);
            return;
        }
        List<Request> queue = waiting.get(group);
        if (queue != null) {
            // A queue holds at most 128 requests; later ones are answered at once with an empty
            // list.
            if (queue.size() < 128) queue.add(new Request(page, entry, callback));
            else callback.accept(Collections.emptyList());
            return;
        }
        waiting.put(group, new ArrayList<>(Collections.singletonList(new Request(page, entry, callback))));
        // If a completion for this group is still pending because beginPage cleared its queue,
        // that completion picks up the new queue, so no second load starts.
        if (!loading.add(group)) return;
        java.util.concurrent.CompletableFuture<XmlTvSchedule> result = sharedLoad();
        // The result comes back on the main looper so the maps are only touched there; the worker
        // swallows exceptions and completes with null, so a null schedule is how failure arrives.
        result.whenComplete((loaded, failure) -> ui.post(() -> {
            loading.remove(group);
            List<Request> requests = waiting.remove(group);
            // If the source was paused or closed meanwhile, the queued requests are dropped
            // without any callback.
            if (closed || !active) return;
            if (loaded != null) {
                ready.put(group, loaded);
                // Reuses the static expiry, so this copy lapses together with the shared schedule.
                expires.put(group, sharedUntil);
            } else {
                // A failed load is retried no sooner than one minute later; until then the
                // previous copy for the group, if any, is served.
                expires.put(group, System.currentTimeMillis() + 60_000L);
            }
            if (requests != null) for (Request request : requests) {
                deliver(request, loaded != null ? loaded : ready.get(group));
            }
        }));
    }

    /**
     * Returns the static schedule while it is fresh, joins an in-flight load, returns a completed
     * null future during the one-minute failure backoff, or else starts a load on WORK. The lock
     * makes these checks and the setting of sharedLoad atomic across instances.
     */
    private java.util.concurrent.CompletableFuture<XmlTvSchedule> sharedLoad() {
        synchronized (LOAD_LOCK) {
            long now = System.currentTimeMillis();
            if (shared != null && now < sharedUntil) return java.util.concurrent.CompletableFuture.completedFuture(shared);
            if (sharedLoad != null) return sharedLoad;
            if (now < failedUntil) return java.util.concurrent.CompletableFuture.completedFuture(null);
            java.util.concurrent.CompletableFuture<XmlTvSchedule> future = new java.util.concurrent.CompletableFuture<>();
            sharedLoad = future;
            WORK.execute(() -> {
                XmlTvSchedule loaded = null;
                try {
                    loaded = load("UK1");
                } catch (Exception ignored) {
                }
                // The result is published and sharedLoad is cleared under the lock before the
                // future completes, so a caller that arrives later sees the fresh schedule or the
                // backoff rather than a finished future.
                synchronized (LOAD_LOCK) {
                    if (loaded != null) {
                        shared = loaded;
                        sharedUntil = System.currentTimeMillis() + FRESH;
                    } else {
                        failedUntil = System.currentTimeMillis() + 60_000L;
                    }
                    sharedLoad = null;
                }
                future.complete(loaded);
            });
            return future;
        }
    }

    /**
     * Keeps only events whose end, in epoch seconds, is after now, so running and future
     * programmes are included; requests from an older page, or made after close, get no callback
     * at all.
     */
    private void deliver(Request request, XmlTvSchedule schedule) {
        if (request.page != page || closed) return;
        List<ProviderRepository.Programme> programmes = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000L;
        if (schedule != null) for (XmlTvSchedule.Event event : schedule.find(request.epg, request.name)) {
            if (event.end > now) programmes.add(new ProviderRepository.Programme(
                    event.title, event.description, event.start, event.end, event.icon, false));
        }
        request.callback.accept(Collections.unmodifiableList(programmes));
    }

    /**
     * Only the static schedule is consulted, so before the first successful load the result is an
     * empty string.
     */
    String logo(Model.Entry entry) {
        XmlTvSchedule current = shared;
        return current == null ? "" : current.logo(entry.epgId, entry.name);
    }

    /**
     * The cache file is gzip-compressed XMLTV; the current time in seconds is passed to the
     * parser.
     */
    private XmlTvSchedule read(File file) throws Exception {
        try (InputStream raw = new FileInputStream(file); InputStream input = new GZIPInputStream(new BufferedInputStream(raw))) {
            return XmlTvSchedule.read(input, System.currentTimeMillis() / 1000L);
        }
    }

    /**
     * Prefers a cache file younger than six hours that is not dated in the future; if reading it
     * fails, a fresh download follows.
     */
    private XmlTvSchedule load(String group) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Guide cache unavailable");
        File file = new File(directory, group + ".xml.gz");
        long now = System.currentTimeMillis();
        if (file.isFile() && now >= file.lastModified() && now - file.lastModified() < FRESH) {
            try {
                return read(file);
            } catch (Exception ignored) {
            }
        }
        // Downloads into a temporary file in the cache directory, so only a body that was fully
        // read and parsed is renamed over the cache file.
        File temporary = File.createTempFile(group + "-", ".pending", directory);
        HttpURLConnection connection = (HttpURLConnection) new URL(UK_URL).openConnection();
        connection.setConnectTimeout(3_000);
        connection.setReadTimeout(2_000);
        // Redirects are not followed, so a redirect response fails the 200 check below; identity
        // encoding asks for the body unchanged, and it is later read through GZIPInputStream.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "AcmeTV-TVGuide/1.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Guide source unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
                byte[] buffer = new byte[16_384];
                int total = 0;
                // 20,000,000,000 ns is a 20-second budget for the whole body, on top of the
                // 2-second per-read timeout; the byte cap 12,582,912 is 12 × 1024 × 1024, or 12
                // MiB.
                long limit = 20_000_000_000L;
                long deadline = System.nanoTime() + limit;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > 12_582_912 || System.nanoTime() > deadline
                            || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Guide download limit");
                    }
                    output.write(buffer, 0, count);
                }
            }
            XmlTvSchedule loaded = read(temporary);
            // A parsed guide with an empty programmes collection is rejected, so it cannot
            // overwrite a usable cache file.
            if (loaded.programmes.isEmpty()) throw new IOException("No current schedule supplied");
            if (!temporary.renameTo(file)) throw new IOException("Unable to commit guide cache");
            return loaded;
        } catch (Exception exception) {
            // Fall back to the last cached guide, even if it is stale.
            if (file.isFile()) return read(file);
            throw exception;
        } finally {
            connection.disconnect();
            // After a successful rename the temporary path no longer exists, so this removes only
            // failed or uncommitted downloads.
            if (temporary.isFile()) temporary.delete();
        }
    }

    /**
     * Invalidates every earlier request through page, refuses new lookups until beginPage and
     * forgets this instance's copies; the static schedule stays for other instances and later
     * pages.
     */
    void pause() {
        page++;
        active = false;
        waiting.clear();
        ready.clear();
        expires.clear();
    }

    @Override
    public void close() {
        // closed is set first, so a completion or deliver that runs afterwards drops its requests.
        closed = true;
        pause();
        ready.clear();
    }
}
