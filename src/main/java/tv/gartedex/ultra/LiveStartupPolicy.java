/*
 * Ranks stream URLs by recorded success and failure times and decides when a playback start has
 * run too long. Times are read from a prefs map under "good:" and "bad:" plus the URL's SHA-256
 * hex key. order stably sorts URLs: fresh successes first, then unknown or stale ones, then recent
 * failures.
 */
package tv.gartedex.ultra;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LiveStartupPolicy {
    private LiveStartupPolicy() {}

    static final long GOOD_TTL_MS = 24L * 60L * 60L * 1000L;
    static final long BAD_TTL_MS = 5L * 60L * 1000L;
    static final long MAX_START_MS = 30_000L;
    static final long NO_DATA_MS = 18_000L;
    static final long DATA_IDLE_MS = 10_000L;

    static String key(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to
            // happen.
            throw new AssertionError(e);
        }
    }

    static long value(Map<String, ?> prefs, String key) {
        Object value = prefs.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    static List<String> order(List<String> canonical, Map<String, ?> prefs, long now) {
        List<String> out = new ArrayList<>(canonical);
        out.sort(Comparator.comparingInt(url -> rank(url, prefs, now)));
        return out;
    }

    private static int rank(String url, Map<String, ?> prefs, long now) {
        String id = key(url);
        long good = value(prefs, "good:" + id), bad = value(prefs, "bad:" + id);
        // A failure wins ties. With good = bad = t and now = t + 60000, the failure is under 5
        // minutes old and ranks last.
        if (bad >= good && fresh(bad, now, BAD_TTL_MS)) return 2;
        return fresh(good, now, GOOD_TTL_MS) ? 0 : 1;
    }

    static boolean fresh(long stamp, long now, long ttl) {
        return stamp > 0L && stamp <= now && now - stamp < ttl;
    }

    static boolean startupExpired(long now, long startedAt,
            long firstDataAt, long lastDataAt, long endedAt) {
        long elapsed = now - startedAt;
        // A start time later than now never expires.
        if (elapsed < 0L) return false;
        if (elapsed >= MAX_START_MS) return true;
        // For example, with start 0, data from 2000 to 5000, not ended and now 15000, data has
        // been idle for 10000 ms, so the start has expired.
        if (firstDataAt <= 0L) return elapsed >= NO_DATA_MS;
        return endedAt <= 0L && lastDataAt >= startedAt && now - lastDataAt >= DATA_IDLE_MS;
    }
}
