/*
 * Sorts a copy of a channel list so that names matching a known UK broadcaster slot come first, in
 * the order of that slot list, and within each slot the lower positive provider number comes
 * first. `match` lowercases the name and turns every run of non-alphanumerics into one space, with
 * a space at each end. It strips quality tags, then returns the index of the first slot found as a
 * whole-word phrase. Unmatched names score `Integer.MAX_VALUE` and so sort after all matched ones.
 * `ordered` scores each entry once before sorting.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * UK TV broadcaster first, then lower provider channel number.
 * Matches broadcaster slots as whole words, so "Sky Sports Football" is never
 * mistaken for "Sky Sports Main Event".
 */
public final class ChannelOrder {
    private ChannelOrder() { }

    /**
     * Applied after lowercasing, so runs of punctuation, symbols and whitespace each collapse to a
     * single space.
     */
    private static final Pattern CLEAN = Pattern.compile("[^a-z0-9]+");
    /**
     * Needs a space on both sides, which `normal` guarantees at the ends, e.g. " sky sports f1 hd
     * " becomes " sky sports f1 ".
     */
    private static final Pattern TAGS = Pattern.compile(" (uhd|4k|fhd|hd|sd|hevc|h265|backup|vip|50fps|60fps) ");
    /**
     * Used only for the exact "sky sports plus" test, and also drops uk, gb and raw there.
     */
    private static final Pattern PLUS_TAGS = Pattern.compile("\\b(?:uk|gb|uhd|4k|fhd|hd|sd|hevc|h265|backup|vip|50fps|60fps|raw)\\b");
    private static final Pattern SPACE = Pattern.compile("\\s+");

    /**
     * Broadcaster slots in display order. "Sky Sports" alone is not a slot;
     * "sky sports plus" only matches a name that is exactly that channel.
     */
    private static final String[] NAMES = {
            "bbc one", "bbc two", "itv1", "itv 1", "itv", "stv", "utv", "channel 4", "channel 5", "itv2", "itv3", "itv4",
            "e4", "more4", "film4", "5star", "5usa", "sky showcase", "sky max", "sky witness",
            "sky atlantic", "sky comedy", "sky crime", "sky arts",
            "sky sports main event", "sky sports premier league", "sky sports football", "sky sports cricket",
            "sky sports f1", "sky sports golf", "sky sports tennis", "sky sports racing", "sky sports news",
            "sky sports action", "sky sports plus", "sky sports arena",
            "tnt sports 1", "tnt sports 2", "tnt sports 3", "tnt sports 4", "eurosport 1", "eurosport 2",
            "premier sports 1", "premier sports 2", "sky cinema premiere", "sky cinema select",
            "sky cinema hits", "sky cinema greats", "sky cinema action", "sky cinema comedy",
            "sky cinema drama", "sky cinema family", "sky cinema sci fi", "bbc news", "sky news", "gb news"
    };
    /** Quick prefilter: a name containing none of these cannot match any slot. */
    private static final String[] BRAND_HINTS = { "bbc", "itv", "stv", "utv", "channel", "e4", "more4",
            "film4", "5star", "5usa", "sky", "tnt", "eurosport", "premier", "gb" };

    /**
     * Example: "Sky Sports+ HD" gives " sky sports hd "; the padding spaces let slot phrases be
     * matched as whole words.
     */
    private static String normal(String value) {
        if (value == null) return "";
        return " " + CLEAN.matcher(value.toLowerCase(Locale.ROOT)).replaceAll(" ").trim() + " ";
    }

    private static int match(String originalName) {
        String raw = originalName == null ? "" : originalName.toLowerCase(Locale.ROOT);
        boolean brand = false;
        // The cheap substring test runs on the raw lowercased name; a name with none of the hints
        // skips all regex work.
        for (String hint : BRAND_HINTS) if (raw.contains(hint)) { brand = true; break; }
        if (!brand) return Integer.MAX_VALUE;

        String name = TAGS.matcher(normal(originalName)).replaceAll(" ");
        // "+" becomes the word "plus" before cleaning, e.g. "Sky Sports+ UK HD" gives "sky sports
        // plus uk hd", then the tags are removed and spaces collapsed to "sky sports plus".
        String exactName = PLUS_TAGS.matcher(normal(originalName == null ? "" : originalName.replace("+", " plus ")))
                .replaceAll(" ");
        exactName = SPACE.matcher(exactName).replaceAll(" ").trim();
        // The first slot found wins, so the order of `NAMES` decides overlaps; " itv2 " does not
        // contain " itv ", so it falls through to the "itv2" slot.
        for (int i = 0; i < NAMES.length; i++) {
            // This slot needs the whole tag-stripped name to equal it, so "Sky Sports Plus Extra"
            // does not match.
            if ("sky sports plus".equals(NAMES[i])) {
                if ("sky sports plus".equals(exactName)) return i;
            } else if (name.contains(" " + NAMES[i] + " ")) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns a new list and leaves the input untouched; `List.sort` is stable, so entries with
     * equal slot and number keep their input order.
     */
    public static List<Model.Entry> ordered(List<Model.Entry> entries) {
        ArrayList<Model.Entry> out = new ArrayList<>(entries);
        // Keyed by reference, so each entry object is scored once, not on every comparison.
        IdentityHashMap<Model.Entry, Integer> score = new IdentityHashMap<>();
        for (Model.Entry entry : out) score.put(entry, match(entry.name));
        // A number of zero or less counts as `Integer.MAX_VALUE`, so unnumbered channels go after
        // numbered ones in the same slot.
        out.sort(Comparator.comparingInt((Model.Entry entry) -> score.get(entry))
                .thenComparingInt(entry -> entry.channelNumber > 0 ? entry.channelNumber : Integer.MAX_VALUE));
        return out;
    }
}
