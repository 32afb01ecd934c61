/*
 * Works out local-day boundaries in epoch seconds for a time zone and lists the guide days that
 * have programme windows. start truncates a time to local midnight, next adds one calendar day to
 * a boundary, and available uses both to collect today and the following days that a still-running
 * window covers.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/** Local guide-day boundaries in epoch seconds. */
final class GuideDays {
    static long start(long seconds, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    static long next(long boundary, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(boundary * 1000L);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() / 1000L;
    }

    /** Today plus up to seven following local days covered by any unfinished window. */
    static List<Long> available(Collection<long[]> windows, long now, TimeZone zone) {
        TreeSet<Long> days = new TreeSet<>();
        long first = start(now, zone);
        days.add(first);
        for (long[] span : windows) {
            // Skips null or short entries, non-positive starts, empty or reversed spans, and
            // windows already over.
            if (span == null || span.length < 2 || span[0] <= 0 || span[1] <= span[0]
                    || span[1] <= now) continue;
            // Counting starts from the later of now and the window start, so past days of a
            // running window are not added.
            long day = start(Math.max(now, span[0]), zone);
            // Each window adds at most 8 day starts, stopping at the first day that begins at or
            // after its end.
            for (int probe = 0; probe < 8 && day < span[1];
                    probe++, day = next(day, zone)) {
                days.add(day);
                // Every added day is today or later, so dropping the largest keeps today and the
                // seven earliest following days.
                if (days.size() > 8) days.pollLast();
            }
        }
        return new ArrayList<>(days);
    }
}
