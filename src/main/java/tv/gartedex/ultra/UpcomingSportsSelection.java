/*
 * Picks the upcoming sports events for the Coming up rail from raw guide candidates. Each
 * programme that has not started yet is judged by SportsOnNowPolicy.event as it would be at its own
 * start, with the sports channel checks on, as SharedSportsSchedule does. Repeats of one event at
 * one start time collapse to the first, and the earliest 24 are kept in start order.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class UpcomingSportsSelection {
    static List<SportsOnNowPolicy.Event> select(List<SportsEventSelection.Candidate> candidates,
                                                long now) {
        List<SportsOnNowPolicy.Event> events = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (SportsEventSelection.Candidate candidate : candidates) {
            if (candidate.start <= now) continue;
            SportsOnNowPolicy.Event event = SportsOnNowPolicy.event(candidate.channel,
                    candidate.title, candidate.description, candidate.start, candidate.end,
                    candidate.icon, candidate.live, candidate.start, true);
            // The same fixture listed on several channels at one time is kept once, from the
            // first channel in candidate order.
            if (event != null && keys.add(event.key() + ':' + event.start)) events.add(event);
        }
        // List.sort is stable, so events with equal starts keep channel order.
        events.sort((a, b) -> Long.compare(a.start, b.start));
        return events.size() > 24 ? new ArrayList<>(events.subList(0, 24)) : events;
    }
}
