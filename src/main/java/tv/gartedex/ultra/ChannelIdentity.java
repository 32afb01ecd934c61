/*
 * Derives a country code and a compact matching key from a channel's group and name. country looks
 * for whole-word country tokens in the group and then the name, falling back to UK for a few
 * well-known name prefixes. normal strips accents, VIP and region prefixes, brackets, trailing
 * quality tags and punctuation. regionalFallback then folds regional BBC One and Two keys into one
 * national key for UK channels.
 */
package tv.gartedex.ultra;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Country detection and name normalization for matching channels. */
final class ChannelIdentity {

    /**
     * Matches one or more trailing quality tags, each optionally preceded by spaces or separators,
     * such as " FHD | HEVC".
     */
    private static final Pattern QUALITY = Pattern.compile(
            "(?:[\\s|:_-]*(?:HEVC|H[ ._-]?26[45]|UHD|FHD|HD|SD|[48]K|[56]0\\s*FPS|BACKUP))+$",
            Pattern.CASE_INSENSITIVE);

    /**
     * The first element of each row is the code returned and the rest are tokens to find; the
     * India row lists only the two names.
     */
    private static final String[][] COUNTRIES = {
            {"UK", "UK", "GB", "UNITED KINGDOM", "BRITISH", "ENGLAND", "SCOTLAND", "WALES", "NORTHERN IRELAND"},
            {"US", "US", "USA", "UNITED STATES", "AMERICAN"}, {"IE", "IE", "IRELAND", "IRISH"},
            {"DE", "DE", "GERMANY", "GERMAN", "DEUTSCHLAND"}, {"FR", "FR", "FRANCE", "FRENCH"},
            {"ES", "ES", "SPAIN", "SPANISH", "ESPANA"}, {"IT", "IT", "ITALY", "ITALIAN", "ITALIA"},
            {"PT", "PT", "PORTUGAL", "PORTUGUESE"}, {"NL", "NL", "NETHERLANDS", "DUTCH"},
            {"BE", "BE", "BELGIUM"}, {"PL", "PL", "POLAND", "POLISH"}, {"RO", "RO", "ROMANIA"},
            {"SE", "SE", "SWEDEN", "SWEDISH"}, {"NO", "NO", "NORWAY", "NORWEGIAN"},
            {"DK", "DK", "DENMARK", "DANISH"}, {"FI", "FI", "FINLAND", "FINNISH"},
            {"TR", "TR", "TURKEY", "TURKISH"}, {"GR", "GR", "GREECE", "GREEK"},
            {"CA", "CA", "CANADA", "CANADIAN"}, {"AU", "AU", "AUSTRALIA"}, {"NZ", "NZ", "NEW ZEALAND"},
            {"CH", "CH", "SWITZERLAND", "SWISS"}, {"AT", "AT", "AUSTRIA"}, {"CZ", "CZ", "CZECH"},
            {"HU", "HU", "HUNGARY"}, {"HR", "HR", "CROATIA"}, {"RS", "RS", "SERBIA"},
            {"BG", "BG", "BULGARIA"}, {"IN", "INDIA", "INDIAN"}, {"PK", "PK", "PAKISTAN"},
            {"ZA", "ZA", "SOUTH AFRICA"}, {"BR", "BR", "BRAZIL"}, {"AR", "AR", "ARGENTINA"},
            {"MX", "MX", "MEXICO"}, {"AE", "AE", "UAE"}, {"SA", "SA", "SAUDI ARABIA"}, {"EG", "EG", "EGYPT"},
    };

    static String country(String group, String channelName) {
        String[] values = {group == null ? "" : group, channelName == null ? "" : channelName};
        for (String value : values) {
            // Non-alphanumeric runs become spaces so tokens match as whole words; the group is
            // checked before the name, and table order decides when several countries match. For
            // example group "UK | Sports" becomes " UK SPORTS " and returns "UK".
            String padded = " " + value.toUpperCase(Locale.ROOT)
                    .replaceAll("[^A-Z0-9]+", " ") + " ";
            for (String[] country : COUNTRIES) {
                for (int i = 1; i < country.length; i++) {
                    if (padded.contains(" " + country[i] + " ")) return country[0];
                }
            }
        }
        // "BBC One London" normalises to "bbconelondon", which starts with "bbcone" and so gives
        // UK.
        String name = normal(channelName);
        return name.startsWith("bbcone") || name.startsWith("bbctwo") || name.startsWith("itv1")
                || name.startsWith("skysports") || name.startsWith("skycinema") ? "UK" : "";
    }

    /** Normalize accents, region tags, brackets and common quality markers. */
    static String normal(String name) {
        // NFKD splits accented letters into base letter plus marks, and removing the marks turns
        // "é" into "e".
        String value = Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "");
        value = value.replaceFirst(
                "(?i)^\\s*VIP\\s*[:|]\\s*", "")
                .replaceFirst("(?i)^\\s*(?:UK|GB|US|USA|IE|DE|FR|ES|IT|PT|NL|BE|PL|SE|NO|DK|FI|TR|GR|RO|CA|AU)\\s*[:|]\\s*", "")
                .replace('[', ' ').replace(']', ' ').replace('(', ' ').replace(')', ' ').trim();
        // Keeps only letters, digits and '+': "UK: Sky Sports Main Event FHD" becomes
        // "skysportsmainevent".
        return QUALITY.matcher(value).replaceAll("").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}+]", "");
    }

    /** Maps regional BBC One/Two variants to their national key, for UK channels only. */
    static String regionalFallback(String key, String country) {
        if ("UK".equals(country)) {
            if (key.startsWith("bbcone")) return "bbcone";
            if (key.startsWith("bbctwo")) return "bbctwo";
            if (key.equals("bbc1")) return "bbcone";
            if (key.equals("bbc2")) return "bbctwo";
        }
        return key;
    }
}
