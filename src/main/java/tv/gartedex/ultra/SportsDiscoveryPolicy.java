/*
 * Narrows vod and series entries to the newest sports items. It also splits fixture titles into
 * per-sport team keys of the form SPORT|Team and builds a display label for each key.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class SportsDiscoveryPolicy {
    private static final Pattern SPORT = Pattern.compile(
            "(?i)(?:^|[^a-z])(?:sports?|football|soccer|cricket|rugby|boxing|wrestling|golf|tennis"
                    + "|motorsport|formula 1|ufc|mma|nfl|american football|darts)(?:$|[^a-z])");
    private static final Pattern VERSUS = Pattern.compile("(?i)\\s+(?:vs?\\.?|versus)\\s+");
    private static final int MAX_ON_DEMAND = 24;

    private SportsDiscoveryPolicy() {
    }

    static List<Model.Entry> onDemand(List<Model.Entry> movies, List<Model.Entry> shows) {
        List<Model.Entry> selected = new ArrayList<>();
        for (List<Model.Entry> source : Arrays.asList(movies, shows)) {
            for (Model.Entry entry : source) {
                // Category and genre are searched together, ignoring case, for a sports keyword
                // bounded by non-letters or by the ends of the text.
                if (!SPORT.matcher(entry.category + " " + entry.genre).find()) {
                    continue;
                }
                int index = 0;
                // The insertion point keeps the list sorted by added, newest first. Ties go after
                // existing items, so movies come before shows with the same value. For example, if
                // the list holds 24 items that all have added >= the new one, the index is 24 and
                // the entry is skipped.
                while (index < selected.size() && selected.get(index).added >= entry.added) {
                    index++;
                }
                if (index >= MAX_ON_DEMAND) continue;
                selected.add(index, entry);
                if (selected.size() > MAX_ON_DEMAND) {
                    selected.remove(MAX_ON_DEMAND);
                }
            }
        }
        return Collections.unmodifiableList(selected);
    }

    static List<String> teams(String title, String sport) {
        if (!Arrays.asList("FOOTBALL", "CRICKET", "RUGBY").contains(sport)) {
            return Collections.emptyList();
        }
        // Splits at the first v, vs, v., vs. or versus surrounded by whitespace; a title without
        // one gives a single part and returns empty.
        String[] sides = VERSUS.split(title, 2);
        if (sides.length != 2) return Collections.emptyList();
        String left = sides[0];
        String right = sides[1];
        // The left side keeps the text after its last colon, and the right side keeps the text
        // before its first colon. For example, 'League: Reds v Blues: Live' gives Reds and Blues.
        int leftColon = left.lastIndexOf(':');
        if (leftColon >= 0) left = left.substring(leftColon + 1);
        int rightColon = right.indexOf(':');
        if (rightColon >= 0) right = right.substring(0, rightColon);
        left = left.trim();
        right = right.trim();
        // Either side empty or longer than 80 characters rejects the title.
        if (left.isEmpty() || right.isEmpty() || left.length() > 80 || right.length() > 80) {
            return Collections.emptyList();
        }
        return Arrays.asList(sport + "|" + left, sport + "|" + right);
    }

    static String label(String team) {
        // Turns 'FOOTBALL|Reds' into 'Reds • football'; a key without a bar is returned unchanged.
        int separator = team.indexOf('|');
        return separator < 0
                ? team
                : team.substring(separator + 1) + " • " + team.substring(0, separator).toLowerCase(Locale.ROOT);
    }
}
