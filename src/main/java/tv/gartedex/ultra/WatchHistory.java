/*
 * Persists playback progress per title in a private SharedPreferences file, under keys formed as
 * "type:id" plus a suffix such as ".position", ".duration", ".updated", ".episode" or
 * ".episodeKey". save and saveEpisode write those keys. The two position overloads and
 * resumeEpisode read them back to decide where playback resumes. recent scans every stored key to
 * rebuild a newest-first list of in-progress catalogue entries. Progress counts as resumable only
 * at 15 seconds or later and, when a duration is known, more than 90 seconds before the end.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WatchHistory {
    private WatchHistory() {}

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences("gartedex_watch_progress", Context.MODE_PRIVATE);
    }

    /**
     * Every stored field is prefixed with this; for example, type "movie" and id "42" give
     * "movie:42.position".
     */
    private static String key(String type, String id) {
        return type + ":" + id;
    }

    /**
     * Writes are skipped for blank ids, live streams and positions under 5 seconds. All four
     * fields go through one editor, so apply stores them together. The episode index is stored
     * even for movies so that position can compare it later.
     */
    public static void save(Context c, String type, String id, long position, long duration, int episode) {
        if (id == null || id.trim().isEmpty() || "live".equals(type) || position < 5_000) return;
        String base = key(type, id);
        store(c).edit()
                .putLong(base + ".position", Math.max(0, position))
                .putLong(base + ".duration", Math.max(0, duration))
                .putLong(base + ".updated", System.currentTimeMillis())
                .putInt(base + ".episode", episode)
                .apply();
    }

    public static String episodeKey(Model.Episode episode) {
        return episode.season + ":" + episode.number;
    }

    /**
     * Returns an index into episodes, or -1. A saved season:number key takes priority and must
     * still be present in the list. Otherwise the plain stored index is used if it is within
     * range.
     */
    public static int resumeEpisode(Context c, String seriesId, List<Model.Episode> episodes) {
        String base = key("series", seriesId);
        String wanted = store(c).getString(base + ".episodeKey", "");
        if (!wanted.isEmpty()) {
            for (int i = 0; i < episodes.size(); i++) {
                if (wanted.equals(episodeKey(episodes.get(i)))) return i;
            }
            return -1;
        }
        // Fall back to the stored episode index when no season/episode key is saved.
        int legacy = store(c).getInt(base + ".episode", -1);
        return legacy >= 0 && legacy < episodes.size() ? legacy : -1;
    }

    /**
     * keys is indexed like the episode list, so episode picks that episode's season:number key.
     * Out-of-range indices, null keys and non-series types write nothing.
     */
    public static void saveEpisode(Context c, String type, String id, int episode, List<String> keys) {
        if (!"series".equals(type) || id == null || keys == null || episode < 0 || episode >= keys.size()) return;
        store(c).edit().putString(key(type, id) + ".episodeKey", keys.get(episode)).apply();
    }

    /**
     * identity is the episodeKey of the episode being opened. When a key is stored and differs,
     * the result is 0. When it matches, the stored index is passed on, so the index comparison in
     * the four-argument overload compares the stored value with itself.
     */
    public static long position(Context c, String type, String id, int episode, String identity) {
        String expected = store(c).getString(key(type, id) + ".episodeKey", "");
        if (!expected.isEmpty() && !expected.equals(identity)) return 0;
        return position(c, type, id, expected.isEmpty() ? episode
                : store(c).getInt(key(type, id) + ".episode", -1));
    }

    /**
     * Returns 0 unless the stored episode index equals episode. For example, with a duration of
     * 3_600_000, a position of 60_000 resumes at 60 s, but 3_550_000 returns 0 because it lies
     * within 90 s of the end.
     */
    public static long position(Context c, String type, String id, int episode) {
        if (id == null) return 0;
        String base = key(type, id);
        if (store(c).getInt(base + ".episode", -1) != episode) return 0;
        long position = store(c).getLong(base + ".position", 0);
        long duration = store(c).getLong(base + ".duration", 0);
        if (position < 15_000 || (duration > 0 && position > duration - 90_000)) return 0;
        return position;
    }

    /**
     * Ids come from stripping the type prefix and the ".position" suffix from each key, so
     * "series:7.position" gives "7". Each id must pass the same resume window as position and must
     * resolve through CatalogueLookup; ids missing from the given lists are dropped.
     */
    public static List<Model.Entry> recent(Context c, List<Model.Entry> movies, List<Model.Entry> series) {
        Map<String, ?> all = store(c).getAll();
        List<Model.Entry> result = new ArrayList<>();
        if (all.isEmpty()) return result;
        for (String name : all.keySet()) {
            if (!name.endsWith(".position")) continue;
            String type = name.startsWith("movie:") ? "movie"
                    : name.startsWith("series:") ? "series" : "";
            if (type.isEmpty()) continue;
            String id = name.substring(type.length() + 1, name.length() - ".position".length());
            if (!valid(all, type, id)) continue;
            Model.Entry found = CatalogueLookup.find("movie".equals(type) ? movies : series, id);
            if (found != null) result.add(found);
        }
        // Comparing b before a sorts by the ".updated" timestamp in descending order, newest
        // first. Entries without a timestamp count as 0 and sort last.
        result.sort((a, b) -> Long.compare(value(all, key(b.type, b.id) + ".updated"),
                value(all, key(a.type, a.id) + ".updated")));
        int limit = 18;
        // Keeps at most 18 entries, copying the sublist so the result is not a view of the larger
        // list.
        return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    private static long value(Map<String, ?> all, String name) {
        Object found = all.get(name);
        // Absent or non-Long values read as 0, so a key stored with another type does not throw
        // here.
        return found instanceof Long ? (Long) found : 0L;
    }

    private static boolean valid(Map<String, ?> all, String type, String id) {
        String base = key(type, id);
        long position = value(all, base + ".position");
        long duration = value(all, base + ".duration");
        return position >= 15_000 && (duration <= 0 || position < duration - 90_000);
    }
}
