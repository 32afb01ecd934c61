/*
 * Turns raw guide programmes for channels into sports events. It keeps at most one event per
 * channel, then lets SportsOnNowPolicy.unique reduce the list.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class SportsEventSelection {
    /**
     * One guide programme on one channel, passed field by field to SportsOnNowPolicy.event.
     */
    static final class Candidate {
        final Model.Entry channel;
        final String title;
        final String description;
        final long start;
        final long end;
        final String icon;
        final boolean live;

        Candidate(Model.Entry channel, String title, String description,
                  long start, long end, String icon, boolean live) {
            this.channel = channel;
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
            this.icon = icon;
            this.live = live;
        }
    }

    static List<SportsOnNowPolicy.Event> select(List<Candidate> candidates, long now) {
        // Same as the three-argument form with the basketball flag off.
        return select(candidates, now, false);
    }

    static List<SportsOnNowPolicy.Event> select(List<Candidate> candidates, long now,
                                                boolean preserveLiveBasketballBackups) {
        List<SportsOnNowPolicy.Event> events = new ArrayList<>();
        // An identity set, so channels are matched by reference, not by equals.
        Set<Model.Entry> represented = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Candidate candidate : candidates) {
            // The first accepted candidate claims its channel. A rejected one, where event returns
            // null, leaves the channel open for later candidates, so candidate order decides which
            // programme wins.
            if (represented.contains(candidate.channel)) continue;
            SportsOnNowPolicy.Event event = SportsOnNowPolicy.event(
                    candidate.channel, candidate.title, candidate.description,
                    candidate.start, candidate.end, candidate.icon, candidate.live, now,
                    preserveLiveBasketballBackups);
            if (event != null) {
                events.add(event);
                represented.add(candidate.channel);
            }
        }
        // Final filtering uses SportsOnNowPolicy.unique with the same now value.
        return SportsOnNowPolicy.unique(events, now);
    }
}
