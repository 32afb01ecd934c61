/*
 * Decides which provider live categories the UK catalogue keeps and the label each kept category
 * is shown under. Only live categories that ChannelIdentity places in the UK are kept, and each is
 * filed under one of the fixed "UK | ..." groups that CategoryOrder ranks first, by whole-word
 * keywords in its name; a UK category that matches none becomes "OTHER UK". Movie and series
 * categories are left to ProviderVodPolicy and keep the provider's name.
 */
package tv.gartedex.ultra;

import java.util.Locale;

/** UK live category filter and grouping. */
final class UkCataloguePolicy {
    /**
     * The first element of each row is the label and the rest are whole words or phrases to find.
     * Rows are tried in order and the first match wins, so "UK | PPV Boxing" is PPV and
     * "UK | Sky Sports Football" is football rather than sport.
     */
    private static final String[][] GROUPS = {
            {"UK | ADULT", "adult", "xxx"},
            {"UK | PPV", "ppv", "pay per view", "box office", "events"},
            {"UK | BOXING", "boxing", "ufc", "mma", "wwe", "wrestling", "fight"},
            {"UK | RACING", "racing", "f1", "formula 1", "motorsport", "horse", "greyhound"},
            {"UK | FOOTBALL", "football", "soccer", "premier league", "efl", "spfl", "3pm"},
            {"UK | SPORT", "sport", "sports", "cricket", "golf", "tennis", "darts", "rugby"},
            {"UK | MOVIES", "movie", "movies", "cinema", "film", "films"},
            {"UK | KIDS", "kids", "children", "cartoon", "cartoons", "family"},
            {"UK | DOCUMENTARIES", "documentary", "documentaries", "factual", "nature", "history"},
            {"UK | NEWS", "news", "politics"},
            {"UK | MUSIC & RADIO", "music", "radio"},
            {"UK | FAITH", "faith", "religious", "religion", "christian"},
            {"UK | REGIONAL", "regional", "regions", "local"},
            {"UK | ENTERTAINMENT", "entertainment", "general", "freeview", "variety"},
    };

    /**
     * Movie and series categories always pass here. A live category must resolve to the UK; the
     * name is also passed as the channel name so that a bare "Sky Sports" group counts as UK.
     */
    static boolean include(String kind, String categoryName) {
        return !"live".equals(kind)
                || "UK".equals(ChannelIdentity.country(categoryName, categoryName));
    }

    /**
     * For example live "UK: Entertainment HD" becomes "UK | ENTERTAINMENT" and "UK | Sky Cinema"
     * becomes "UK | MOVIES".
     */
    static String label(String kind, String categoryName) {
        if (!"live".equals(kind)) return categoryName;
        // "UK | Music & Radio" becomes " uk music radio ", so each keyword matches whole words.
        String normalized = " " + categoryName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim() + " ";
        for (String[] group : GROUPS) {
            for (int i = 1; i < group.length; i++) {
                if (normalized.contains(" " + group[i] + " ")) return group[0];
            }
        }
        return "OTHER UK";
    }
}
