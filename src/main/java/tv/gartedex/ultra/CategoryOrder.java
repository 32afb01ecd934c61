/*
 * Sorts category labels for display by a rank taken from keywords in the label, then
 * alphabetically ignoring case. Live categories use a detailed rank that puts favourites, all and
 * named UK groups first, then UK-tagged groups, then everything else; other content types use a
 * short rank. Labels are lowercased and reduced to space-padded words, so each keyword check
 * matches whole words only.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CategoryOrder {

    private CategoryOrder() {}

    private static String normalized(String category) {
        if (category == null) return "";
        // For example "UK | Sports-HD" becomes " uk sports hd "; a null label becomes "", which
        // matches no keyword.
        return " " + category.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim() + " ";
    }

    private static boolean contains(String normalized, String... needles) {
        for (String needle : needles) {
            if (normalized.contains(needle)) return true;
        }
        return false;
    }

    private static boolean uk(String normalized) {
        return contains(normalized, " uk ", " united kingdom ", " britain ", " british ", " eng ");
    }

    /**
     * Ranks run from -20 for favourites and -19 for all, through 0 to 14 for the named UK groups
     * and 20 to 90 for UK-tagged labels, up to 1010 to 1090 for the rest. Checks run in order and
     * the first match wins, so " sky sports " is tested before the generic " sports ". For example
     * "UK: Sky Sports" gives 0 + 32 = 32, while "Sky Sports Golf" gives 1000 + 10 = 1010.
     */
    private static int liveRank(String category) {
        String normalized = normalized(category);
        if (normalized.equals(" favourites ")) return -20;
        if (normalized.equals(" all ")) return -19;

        // Custom UK groups come right after favourites and all, in this fixed order.
        String[] userFacing = {"uk entertainment", "uk news", "uk movies", "uk kids", "uk documentaries",
                "uk sport", "uk football", "uk ppv", "uk boxing", "uk racing", "uk music radio",
                "uk regional", "uk faith", "uk adult", "other uk"};
        for (int i = 0; i < userFacing.length; i++) {
            // Only an exact whole-label match counts here.
            if (normalized.equals(" " + userFacing[i] + " ")) return i;
        }

        // Sports groups rank just after cinema for UK labels (32 to 35) but before entertainment
        // for other labels (1010 to 1013).
        int uk = uk(normalized) ? 0 : 1000;
        if (contains(normalized, " sky sports ", " sky sport ")) return uk + (uk == 0 ? 32 : 10);
        if (contains(normalized, " tnt sports ", " tnt sport ", " bt sport ")) {
            return uk + (uk == 0 ? 33 : 11);
        }
        if (contains(normalized, " f1 ", " formula 1 ", " motorsport ", " motogp ")) {
            return uk + (uk == 0 ? 34 : 12);
        }
        if (contains(normalized, " dazn ", " premier sports ", " eurosport ", " sports ", " sport ")) {
            return uk + (uk == 0 ? 35 : 13);
        }
        if (contains(normalized, " entertainment ", " general ", " uk tv ", " freeview ")) {
            return uk + 20;
        }
        if (contains(normalized, " sky cinema ", " sky movies ")) return uk + 30;
        if (contains(normalized, " movie ", " movies ", " cinema ", " film ")) return uk + 31;
        if (contains(normalized, " documentary ", " documentaries ", " factual ")) return uk + 40;
        if (contains(normalized, " kids ", " children ", " family ")) return uk + 50;
        if (contains(normalized, " news ", " politics ")) return uk + 60;
        if (contains(normalized, " music ", " radio ")) return uk + 70;
        if (contains(normalized, " ppv ", " pay per view ", " events ")) return uk + 80;
        return uk + 90;
    }

    /**
     * All comes first, then Sky Cinema, Film4 and recently-added style groups, with everything
     * else tied at 50.
     */
    private static int vodRank(String category) {
        String normalized = normalized(category);
        if (normalized.equals(" all ")) return -20;
        if (contains(normalized, " sky cinema ", " sky movies ")) return 1;
        if (contains(normalized, " film4 ")) return 2;
        if (contains(normalized, " recently added ", " new releases ", " latest ")) return 3;
        return 50;
    }

    /**
     * Sorts categories by their label-based rank for the content type, then alphabetically.
     */
    public static List<String> ordered(Set<String> categories, String contentType) {
        ArrayList<String> output = new ArrayList<>(categories);
        boolean live = "live".equals(contentType);
        // Ties on rank, such as all unmatched VOD groups at 50, fall back to lowercase
        // alphabetical order.
        output.sort(Comparator.comparingInt((String category) ->
                (live ? liveRank(category) : vodRank(category)))
                .thenComparing(category -> category.toLowerCase(Locale.ROOT)));
        return output;
    }
}
