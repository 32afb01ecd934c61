/*
 * Chooses which programme list a channel row keeps across reloads, capping every result at four
 * items in an unmodifiable copy.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Picks the programmes shown for a channel row: fresh ones if loaded, else the previous ones while one still airs. */
final class GuideProgrammeSnapshot {
    private GuideProgrammeSnapshot() {
    }

    static List<ProviderRepository.Programme> update(
            List<ProviderRepository.Programme> previous, List<ProviderRepository.Programme> loaded, long now) {
        if (loaded != null && !loaded.isEmpty()) {
            return Collections.unmodifiableList(new ArrayList<>(loaded.subList(0, Math.min(4, loaded.size()))));
        }
        if (previous != null) {
            for (ProviderRepository.Programme programme : previous) {
                // Previous data survives only while one of its programmes spans `now` (start
                // inclusive, end exclusive); previous [10–20, 20–30] is kept at now 25 but dropped
                // at now 30.
                if (programme.start <= now && now < programme.end) {
                    return Collections.unmodifiableList(new ArrayList<>(previous.subList(0, Math.min(4, previous.size()))));
                }
            }
        }
        return Collections.emptyList();
    }
}
