/*
 * Keeps up to four programmes per channel for at most 192 channels, per account, in an
 * access-ordered map that is lazily loaded from one JSON string in shared preferences. `put`
 * validates and stores a snapshot, then debounces a write 400 ms later on one shared background
 * thread. `persist` copies the map under the lock and serializes outside it. It writes only if
 * `revision` has not moved since the copy. `get` hides snapshots older than six hours and
 * programmes that have already ended. Snapshot times are milliseconds; programme start and end are
 * compared as seconds.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account-scoped EPG snapshots persisted in shared preferences. */
final class GuideSnapshotCache {
    /**
     * Six hours, checked both on load and on each `get`.
     */
    private static final long MAX_AGE_MS = 6L * 60L * 60L * 1000L;
    private static final int MAX_CHANNELS = 192;
    /**
     * One thread shared by every instance serializes all writes; remove-on-cancel keeps cancelled
     * debounce tasks out of its queue.
     */
    private static final ScheduledThreadPoolExecutor DISK =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "RivalGuideSnapshot");
                thread.setDaemon(true); thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
    static { DISK.setRemoveOnCancelPolicy(true); }

    private final SharedPreferences preferences;
    private final String key;
    private final LinkedHashMap<String, Snapshot> snapshots = new LinkedHashMap<>(32, .75f, true);
    /**
     * Set before parsing begins, so a corrupt store is not parsed again.
     */
    private boolean loaded;
    /**
     * Bumped on every change; `persist` writes only when it still matches the value it copied.
     */
    private long revision;
    private ScheduledFuture<?> pendingSave;

    GuideSnapshotCache(Context context, String accountId) {
        preferences = context.getApplicationContext().getSharedPreferences("gartedex_epg_snapshots", Context.MODE_PRIVATE);
        key = "account:" + accountId;
    }

    /**
     * Lets callers parse stored data before the first `get` or `put`.
     */
    synchronized void warm() { load(); }

    /** Whether a programme ending at {@code end} (seconds) is still running at {@code nowMillis}. */
    static boolean current(long end, long nowMillis) {
        // With end=100, nowMillis=99999 gives 99 (still running) and nowMillis=100000 gives 100
        // (ended).
        return end > nowMillis / 1000L;
    }

    synchronized List<ProviderRepository.Programme> get(String channelId, long nowMillis) {
        load(); Snapshot snapshot = snapshots.get(channelId);
        // Expired snapshots stay in the map; they are only hidden here, then evicted or skipped on
        // the next load.
        if (snapshot == null || nowMillis - snapshot.savedAt > MAX_AGE_MS) return Collections.emptyList();
        ArrayList<ProviderRepository.Programme> current = new ArrayList<>(4);
        for (ProviderRepository.Programme programme : snapshot.programmes) {
            // Only ended programmes are skipped, so upcoming ones count toward the four.
            if (!current(programme.end, nowMillis)) continue;
            if (current.size() < 4) current.add(programme);
        }
        return Collections.unmodifiableList(current);
    }

    synchronized void put(String channelId, List<ProviderRepository.Programme> source, long nowMillis) {
        if (channelId == null || channelId.isEmpty() || source == null || source.isEmpty()) return;
        load(); ArrayList<ProviderRepository.Programme> copy = new ArrayList<>(4);
        for (ProviderRepository.Programme programme : source) {
            // Keeps the first four programmes that are non-null, start after zero and end after
            // they start.
            if (programme != null && programme.start > 0 && programme.end > programme.start) {
                copy.add(programme); if (copy.size() == 4) break;
            }
        }
        if (copy.isEmpty()) return;
        snapshots.put(channelId, new Snapshot(nowMillis, Collections.unmodifiableList(copy)));
        while (snapshots.size() > MAX_CHANNELS) snapshots.remove(snapshots.keySet().iterator().next());
        // A burst of puts cancels and reschedules, so only one write runs after 400 ms of quiet.
        revision++; if (pendingSave != null) pendingSave.cancel(false);
        pendingSave = DISK.schedule(this::persist, 400, TimeUnit.MILLISECONDS);
    }

    synchronized void clear() {
        revision++; if (pendingSave != null) pendingSave.cancel(false);
        // `loaded` stays true so the removed key is not reread. The `revision` bump stops an
        // already-copied `persist` from writing the old data back.
        snapshots.clear(); loaded = true; preferences.edit().remove(key).apply();
    }

    private static final class Snapshot {
        final long savedAt;
        final List<ProviderRepository.Programme> programmes;
        Snapshot(long savedAt, List<ProviderRepository.Programme> programmes) {
            this.savedAt = savedAt; this.programmes = programmes;
        }
    }

    private void load() {
        if (loaded) return; loaded = true;
        try {
            JSONArray channels = new JSONObject(preferences.getString(key, "{}")).optJSONArray("channels");
            if (channels == null) return; long now = System.currentTimeMillis();
            for (int index = 0; index < channels.length(); index++) {
                JSONObject channel = channels.optJSONObject(index); if (channel == null) continue;
                String id = channel.optString("id", ""); long savedAt = channel.optLong("at", 0);
                JSONArray programmes = channel.optJSONArray("programmes");
                // Channels need an id, a programme array and a positive save time, and must be
                // under six hours old by wall clock at load.
                if (id.isEmpty() || programmes == null || savedAt <= 0 || now - savedAt > MAX_AGE_MS) continue;
                ArrayList<ProviderRepository.Programme> list = new ArrayList<>(4);
                for (int item = 0; item < programmes.length() && list.size() < 4; item++) {
                    JSONObject source = programmes.optJSONObject(item); if (source == null) continue;
                    String title = source.optString("title", ""); long start = source.optLong("start", 0), end = source.optLong("end", 0);
                    // Unlike `put`, stored programmes also need a non-empty title.
                    if (!title.isEmpty() && start > 0 && end > start) list.add(new ProviderRepository.Programme(
                            title, source.optString("description", ""), start, end, source.optString("icon", ""), source.optBoolean("live", false)));
                }
                if (!list.isEmpty()) snapshots.put(id, new Snapshot(savedAt, Collections.unmodifiableList(list)));
            }
        } catch (Exception ignored) { snapshots.clear(); }
    }

    private void persist() {
        final LinkedHashMap<String, Snapshot> copy; final long version;
        synchronized (this) { copy = new LinkedHashMap<>(snapshots); version = revision; }
        try {
            JSONArray channels = new JSONArray();
            for (Map.Entry<String, Snapshot> channel : copy.entrySet()) {
                JSONObject object = new JSONObject(); object.put("id", channel.getKey());
                object.put("at", channel.getValue().savedAt); JSONArray programmes = new JSONArray();
                for (ProviderRepository.Programme programme : channel.getValue().programmes) {
                    JSONObject source = new JSONObject(); source.put("title", programme.title); source.put("description", programme.description);
                    source.put("start", programme.start); source.put("end", programme.end); source.put("icon", programme.icon);
                    source.put("live", programme.live); programmes.put(source);
                }
                object.put("programmes", programmes); channels.put(object);
            }
            JSONObject root = new JSONObject(); root.put("channels", channels); String payload = root.toString();
            // A changed `revision` means a later `put` scheduled its own write or `clear` ran, so
            // this payload is dropped.
            synchronized (this) { if (revision == version) preferences.edit().putString(key, payload).apply(); }
        } catch (Exception ignored) {}
    }
}
