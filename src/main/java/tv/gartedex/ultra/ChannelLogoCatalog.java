/*
 * Looks up a packaged logo URL for a channel on one background thread and hands any non-empty
 * result to the caller on the main thread. resolve derives a country from the category and name.
 * It loads that country's name-to-URL map from the channel_logos.json asset the first time it is
 * needed, then tries the normalized name and then a regional fallback name. Up to three country
 * maps stay cached. Nothing is reported when there is no country, no match or an error, so callers
 * must keep their own default.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Reads the optional packaged provider-logo mapping off the UI thread. */
final class ChannelLogoCatalog {
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * One worker with room for 64 waiting lookups. When the queue is full, the oldest waiting
     * lookup is dropped and its callback never runs.
     */
    private static final ExecutorService WORK = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Access-ordered, so the first key in iteration is the least recently used country. It is
     * touched only from the single WORK thread.
     */
    private static final LinkedHashMap<String, Map<String, String>> CACHE =
            new LinkedHashMap<>(4, 0.75f, true);

    private ChannelLogoCatalog() {}

    static void resolve(Context context, String name, String category,
                        Consumer<String> callback) {
        Context appContext = context.getApplicationContext();
        String country = ChannelIdentity.country(category, name);
        // Without a country there is no map to search, and the callback is never invoked.
        if (country.isEmpty()) return;
        WORK.execute(() -> {
            String logo = "";
            try {
                Map<String, String> countryMap = CACHE.get(country);
                if (countryMap == null) {
                    countryMap = read(appContext, country);
                    // A map is cached even when empty, so a country missing from the asset is not
                    // reread. A read that throws is not cached and is retried on the next lookup.
                    CACHE.put(country, countryMap);
                    while (CACHE.size() > 3) {
                        CACHE.remove(CACHE.keySet().iterator().next());
                    }
                }
                String normal = ChannelIdentity.normal(name);
                logo = countryMap.getOrDefault(normal, "");
                if (logo.isEmpty()) {
                    logo = countryMap.getOrDefault(
                            ChannelIdentity.regionalFallback(normal, country), "");
                }
            } catch (Exception ignored) {
                logo = "";
            }
            if (!logo.isEmpty()) {
                String resolved = logo;
                UI.post(() -> callback.accept(resolved));
            }
        });
    }

    private static Map<String, String> read(Context context, String country)
            throws IOException {
        HashMap<String, String> result = new HashMap<>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                context.getAssets().open("channel_logos.json"), "UTF-8"))) {
            reader.beginObject();
            while (reader.hasNext()) {
                // Other countries' objects are skipped whole instead of being loaded into memory.
                if (!country.equals(reader.nextName())) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    String normal = reader.nextName();
                    String logo = reader.nextString();
                    // Cap the number of logos read for one country.
                    if (result.size() >= 8_000) return result;
                    // Keeps only https URLs within the length limits. Other pairs are read and
                    // skipped.
                    if (normal.length() <= 200 && logo.length() <= 2_048
                            && logo.startsWith("https://")) {
                        result.put(normal, logo);
                    }
                }
                return result;
            }
        }
        return result;
    }
}
