/*
 * title cleans a channel name, drops a leading VIP prefix and quality words, then folds recognised
 * broadcaster names to one base title, keeping a +1 marker; key lowercases that title and keeps
 * only letters, digits and "+", so quality and source rows of one channel share a key.
 */
package tv.gartedex.ultra;

import java.util.Locale;
import java.util.regex.Pattern;

/** One Home identity for all quality/source rows of a channel. */
final class LiveHomeChannels {
    private static final Pattern QUALITY_SUFFIX = Pattern.compile(
            "(?i)\\b(?:fhd|uhd|hd|sd|hevc|h265|4k|50fps|60fps|backup)\\b");

    private LiveHomeChannels() {
    }

    static String title(Model.Entry channel) {
        String raw = ChannelDisplay.clean(channel.name).replaceFirst("(?i)^VIP\\s*[:|]\\s*", "");
        String semantic = QUALITY_SUFFIX.matcher(raw).replaceAll("").replaceAll("\\s+", " ").trim();
        String base = null;
        if (semantic.matches("(?i)bbc (?:one|1)(?:\\b.*)?")) base = "BBC One";
        else if (semantic.matches("(?i)bbc (?:two|2)(?:\\b.*)?")) base = "BBC Two";
        else if (semantic.matches("(?i)(?:itv ?1(?:\\b.*)?|itv(?: (?:london|anglia|meridian|central|"
                + "granada|yorkshire|tyne tees|border|wales|west|westcountry|east|south|north|"
                + "plus ?1|\\+ ?1)(?:\\b.*)?)?)")) base = "ITV1";
        else if (semantic.matches("(?i)channel ?4(?:\\b.*)?")) base = "Channel 4";
        else if (semantic.matches("(?i)channel ?5(?:\\b.*)?")) base = "Channel 5";
        // A recognised base becomes "base +1" for +1 or plus 1 variants; names with +2 to +9 keep
        // their cleaned text so they stay separate channels.
        if (base != null) {
            if (semantic.matches(".*(?:\\+\\s*1|(?i:plus\\s*1)).*")) return base + " +1";
            if (!semantic.matches(".*\\+\\s*[2-9].*")) return base;
        } else if (semantic.isEmpty()) return raw;
        return semantic;
    }

    static String key(Model.Entry channel) {
        // E.g. a title "Arena One +1" gives the key "arenaone+1".
        return title(channel).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9+]", "");
    }
}
