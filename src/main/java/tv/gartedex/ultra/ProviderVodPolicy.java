/*
 * Keeps or drops a movie or series provider catalogue by checking its lower-cased name, and
 * optionally its details, for English markers, foreign language or country words, and a leading
 * two-letter region tag such as "fr|" or "[uk]".
 */
package tv.gartedex.ultra;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Filters out non-English movie/series provider catalogues. */
final class ProviderVodPolicy {
    private static final Pattern ENGLISH = Pattern.compile("\\b(?:english|eng|en)\\b");
    private static final Pattern FOREIGN = Pattern.compile("\\b(?:french|france|german|germany|italian|italy|spanish|spain|dutch|netherlands|portuguese|portugal|polish|poland|turkish|turkey|arabic|hindi|punjabi|tamil|telugu|russian|russia|romanian|romania|greek|greece|swedish|sweden|danish|denmark|norwegian|norway|finnish|finland|chinese|japanese|korean|albanian|albania|bengali|bulgarian|bulgaria|bosnian|croatian|serbian|czech|slovak|hungarian|vietnamese|indonesian|malay|thai|filipino|urdu|persian|farsi|kurdish|hebrew|asia|asian)\\b");
    private static final Pattern PREFIX = Pattern.compile("^\\s*\\[?\\s*([a-z]{2})\\s*(?:\\]|[|:/_-])");
    private static final Set<String> ENGLISH_REGIONS =
        new HashSet<String>(Arrays.asList("uk", "us", "gb", "en", "ca", "au", "nz", "ie"));
    private static final Set<String> GENERIC_PREFIXES =
        new HashSet<String>(Arrays.asList("hd", "tv"));
    private static final Pattern ENGLISH_AUDIO =
        Pattern.compile("\\b(?:english|eng|en)\\s*(?:dub|audio)\\b");
    private static final Pattern ENGLISH_SUBS =
        Pattern.compile("\\b(?:english|eng|en)\\s*(?:sub|subs|subtitles)\\b");
    private static final Pattern FOREIGN_AUDIO =
        Pattern.compile("\\b(?:french|german|italian|spanish|hindi|tamil|telugu|arabic|turkish|russian|japanese|korean)\\s*(?:audio|dub(?:bed)?)\\b");

  /**
   * The name must pass first. In the details, English audio keeps the catalogue, while English
   * subtitles alone, a foreign region tag, or a foreign audio or dub marker drops it.
   */
  static boolean include(String name, String details) {
    if (!include(name)) return false;
    String value = details == null ? "" : details.toLowerCase(Locale.ROOT);
    if (ENGLISH_SUBS.matcher(value).find() && !ENGLISH_AUDIO.matcher(value).find()) return false;
    if (ENGLISH_AUDIO.matcher(value).find()) return true;
    Matcher prefix = PREFIX.matcher(value);
    if (prefix.find() && !ENGLISH_REGIONS.contains(prefix.group(1)) && !GENERIC_PREFIXES.contains(prefix.group(1))) return false;
    return !FOREIGN_AUDIO.matcher(value).find();
  }

    /**
     * An English marker beats any foreign word, so "EN | French Films" is kept. Without one, a
     * foreign word drops the name, and so does a region tag outside the English and generic sets:
     * "de| Kino" is dropped but "HD: Action" is kept.
     */
    static boolean include(String name) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (ENGLISH_SUBS.matcher(value).find() && !ENGLISH_AUDIO.matcher(value).find()) return false;
        if (ENGLISH.matcher(value).find()) return true;
        if (FOREIGN.matcher(value).find()) return false;
        Matcher prefix = PREFIX.matcher(value);
        return !prefix.find() || ENGLISH_REGIONS.contains(prefix.group(1))
                || GENERIC_PREFIXES.contains(prefix.group(1));
    }
}
