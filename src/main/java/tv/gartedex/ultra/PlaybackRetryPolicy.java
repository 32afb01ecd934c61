/*
 * Computes the wait before a playback retry from the failure count and any Retry-After headers.
 * The result is the largest of the backoff and every usable Retry-After value, given either as
 * seconds or as an HTTP date.
 */
package tv.gartedex.ultra;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class PlaybackRetryPolicy {
    private static final long MAX_DELAY_MS = 2305843009213693951L;

    static long delayMs(Map<String, List<String>> headers, long now, int failures) {
        // Failures of 0 or fewer give 5,000 ms, 1 gives 10,000 ms, and 2 or more give 20,000 ms.
        long delay = 5_000L * (1L << Math.min(2, Math.max(0, failures)));
        if (headers == null) return delay;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"Retry-After".equalsIgnoreCase(header.getKey()) || header.getValue() == null) continue;
            for (String raw : header.getValue()) {
                if (raw == null) continue;
                String value = raw.trim();
                try {
                    long seconds = Long.parseLong(value);
                    if (seconds >= 0) {
                        // The comparison caps the value before multiplying, so a huge seconds
                        // value cannot overflow; "30" becomes 30,000 ms.
                        long capped = seconds > MAX_DELAY_MS / 1_000L ? MAX_DELAY_MS : seconds * 1_000L;
                        delay = Math.max(delay, capped);
                    }
                } catch (NumberFormatException ignored) {
                    // Retry-After may also be an HTTP date
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("GMT"));
                        format.setLenient(false);
                        long at = format.parse(value).getTime();
                        long remaining = at - now;
                        // A date that lies in the past or equals now leaves the delay unchanged.
                        if (remaining > 0) delay = Math.max(delay, Math.min(MAX_DELAY_MS, remaining));
                    } catch (Exception ignoredDate) {}
                }
            }
        }
        return delay;
    }
}
