/*
 * Picks discovery items from movie and series lists by their `added` value, using only the
 * arguments given. `latest` keeps a bounded newest-first list by insertion. `select` drops
 * excluded type:id pairs and keeps the four newest items the same way. Alongside, it tracks the
 * newest item with an http or https backdrop, which becomes the featured pick ahead of the newest
 * item.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Pure discovery selection rules. */
final class DiscoverySelection {
    /**
     * `featured` stays null when every item was excluded or null; `secondary` holds at most three
     * items.
     */
    static final class Picks {
        Model.Entry featured;
        final List<Model.Entry> secondary = new ArrayList<>();
    }

    /**
     * Newest content, descending and bounded to the requested limit.
     * Equal dates keep catalogue order because insertion never moves an
     * equal item ahead.
     */
    static ArrayList<Model.Entry> latest(List<Model.Entry> content, int limit) {
        // A limit of zero returns an empty list; a negative limit makes the `ArrayList`
        // constructor throw.
        ArrayList<Model.Entry> ranked = new ArrayList<>(limit);
        for (Model.Entry item : content) {
            int slot = 0;
            while (slot < ranked.size() && ranked.get(slot).added >= item.added) slot++;
            if (slot < limit) {
                ranked.add(slot, item);
                // Example with limit 2: [9, 5] plus an item added at 7 goes into slot 1, giving
                // [9, 7, 5], then the 5 is dropped.
                if (ranked.size() > limit) ranked.remove(limit);
            }
        }
        return ranked;
    }

    /**
     * Features the newest item with a web backdrop, else the newest item overall;
     * up to three of the other newest items become secondary picks.
     */
    static Picks select(List<Model.Entry> movies, List<Model.Entry> series, List<Model.Entry> exclude) {
        Set<String> excluded = new HashSet<>();
        // Exclusion matches on type and id together, so a movie and a series sharing an id stay
        // distinct.
        for (Model.Entry item : exclude) excluded.add(item.type + ":" + item.id);
        Model.Entry bestBackdrop = null;
        ArrayList<Model.Entry> newest = new ArrayList<>(5);
        for (List<Model.Entry> bucket : Arrays.asList(movies, series)) {
            for (Model.Entry item : bucket) {
                if (item == null || excluded.contains(item.type + ":" + item.id)) continue;
                // Strict greater-than keeps the first backdrop item seen among equal dates,
                // scanning movies before series.
                if (item.backdrop != null
                        && (item.backdrop.startsWith("https://") || item.backdrop.startsWith("http://"))
                        && (bestBackdrop == null || item.added > bestBackdrop.added)) {
                    bestBackdrop = item;
                }
                int slot = 0;
                while (slot < newest.size() && newest.get(slot).added >= item.added) slot++;
                // Four are kept so that three secondary picks remain even when the featured item
                // is among them.
                if (slot < 4) {
                    newest.add(slot, item);
                    if (newest.size() > 4) newest.remove(4);
                }
            }
        }
        Picks picks = new Picks();
        picks.featured = bestBackdrop != null ? bestBackdrop
                : (newest.isEmpty() ? null : newest.get(0));
        for (Model.Entry item : newest) {
            // Compared by reference; when the backdrop pick is not among the four newest, the
            // first three newest become secondary.
            if (item != picks.featured && picks.secondary.size() < 3) picks.secondary.add(item);
        }
        return picks;
    }
}
