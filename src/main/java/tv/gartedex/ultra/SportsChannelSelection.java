/*
 * Picks the live channels to show as sports channels. Entries must pass eligible, and duplicates
 * by normalised name collapse to the best-quality copy. Football feeds move to the front of
 * ChannelOrder's order, and the list is capped at 128 with flagship channels kept first.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class SportsChannelSelection {
    /**
     * The keywords are lower case with no case flag, so the input is lowercased before matching.
     * The word boundaries stop a keyword from matching inside a longer word.
     */
    private static final Pattern CATEGORY = Pattern.compile(
            ".*\\b(?:sport|sports|football|soccer|cricket|boxing|tennis|ufc|mma|nfl|f1|darts|golf)\\b.*");

    static boolean eligible(Model.Entry entry) {
        if (SportsOnNowPolicy.eligible(entry)) return true;
        if (entry == null || !"live".equals(entry.type)) return false;
        String category = entry.category == null ? "" : entry.category.toLowerCase(Locale.ROOT);
        if (!CATEGORY.matcher(SportsOnNowPolicy.normal(category)).matches()) return false;
        String country = ChannelIdentity.country(entry.category, entry.name);
        // A channel with no detected country passes; any detected country other than UK or US
        // rejects it.
        if (!country.isEmpty() && !"UK".equals(country) && !"US".equals(country)) return false;
        return CATEGORY.matcher(SportsOnNowPolicy.normal(entry.category)).matches();
    }

    static boolean footballFeed(Model.Entry entry) {
        if (SportsOnNowPolicy.footballFeed(entry)) return true;
        String name = ChannelIdentity.normal(entry.name);
        // Padding with spaces lets the whole-word tests match at either end of the text. The text
        // ' american football ' is excluded before football or soccer is accepted.
        String category = " " + SportsOnNowPolicy.normal(entry.category) + " ";
        return name.equals("skysportsfootball")
                || name.equals("skysportspremierleague")
                || (!category.contains(" american football ")
                && (category.contains(" football ") || category.contains(" soccer ")));
    }

    static List<Model.Entry> channels(List<Model.Entry> source) {
        LinkedHashMap<String, Model.Entry> unique = new LinkedHashMap<>();
        for (Model.Entry entry : source) {
            if (!eligible(entry)) continue;
            String key = ChannelIdentity.normal(entry.name);
            Model.Entry current = unique.get(key);
            // The test is strictly greater, so on equal quality the first entry seen for a name is
            // kept.
            if (current == null || quality(entry) > quality(current)) {
                unique.put(key, entry);
            }
        }
        List<Model.Entry> organised = ChannelOrder.ordered(new ArrayList<>(unique.values()));
        // The comparator looks only at the football flag, which puts football feeds ahead of all
        // others.
        organised.sort((left, right) -> Boolean.compare(footballFeed(right), footballFeed(left)));
        if (organised.size() <= 128) return organised;
        // An identity set, so entries are counted by reference rather than by equals.
        Set<Model.Entry> selected = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Model.Entry entry : organised) {
            // All flagships are taken first, even past 128; the final pass then trims the list to
            // 128 in organised order.
            if (SportsOnNowPolicy.flagship(entry)) selected.add(entry);
        }
        for (Model.Entry entry : organised) {
            if (selected.size() >= 128) break;
            selected.add(entry);
        }
        List<Model.Entry> capped = new ArrayList<>();
        for (Model.Entry entry : organised) {
            if (selected.contains(entry) && capped.size() < 128) {
                capped.add(entry);
            }
        }
        return capped;
    }

    /**
     * Ranks copies of one channel: FHD scores 3, HD 2, plain 1, and 4K or UHD 0. For example,
     * 'Main HD' beats 'Main UHD', 2 to 0.
     */
    private static int quality(Model.Entry entry) {
        String text = " " + SportsOnNowPolicy.normal(entry.name) + " ";
        if (text.contains(" fhd ")) return 3;
        if (text.contains(" hd ")) return 2;
        return text.contains(" 4k ") || text.contains(" uhd ") ? 0 : 1;
    }
}
