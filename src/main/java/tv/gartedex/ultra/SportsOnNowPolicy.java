/*
 * Decides which live channel entries count as sports channels and which of their programmes count
 * as live sports events airing now. channels runs every entry through eligible, keeps one entry
 * per normalized channel name (the highest quality variant), orders the result and caps it at 80.
 * event applies a chain of checks to a programme's title and description, assigns a Sport in a
 * fixed priority order, and returns null whenever any check fails. unique then collapses events
 * that share a title key into one.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class SportsOnNowPolicy {
    enum Sport {
        FOOTBALL, BOXING, TENNIS, GOLF, DARTS, F1, RUGBY, CRICKET, UFC, NFL
    }

    static final class Event {
        final Model.Entry channel;
        final String title, icon;
        final Sport sport;
        final long start, end;

        Event(Model.Entry channel, String title, String icon, Sport sport, long start, long end) {
            this.channel = channel;
            this.title = title;
            this.icon = icon;
            this.sport = sport;
            this.start = start;
            this.end = end;
        }

        Event(Model.Entry channel, String title, String icon, Sport sport, long start, long end,
                String cachedKey) {
            this(channel, title, icon, sport, start, end);
            // A preset key is returned as-is by key() without being recomputed.
            this.cachedKey = cachedKey;
        }

        /**
         * Clamps the elapsed fraction to 0..1, and returns 0 for zero-length or reversed slots so
         * there is no division by zero. For example, start 1000, end 4600 and now 2800 give
         * 1800/3600 = 0.5.
         */
        double progress(long now) {
            if (end <= start) return 0;
            return Math.max(0, Math.min(1,
                    (double) (now - start) / (end - start)));
        }

        /**
         * Rounds the remaining seconds up to whole minutes: 61 seconds left gives (61+59)/60 = 2.
         * Once past the end the result is floored at 0.
         */
        long minutesLeft(long now) {
            return Math.max(0, (end - now + 59) / 60);
        }

        private String cachedKey;

        /**
         * For football titles only the text after the last colon is kept. Competition and sport
         * words are then removed, along with all spaces, so that listings of the same match
         * collide. For example, "Premier League: Arsenal v Chelsea" becomes
         * "FOOTBALL:arsenalvchelsea".
         */
        String key() {
            if (cachedKey != null) return cachedKey;
            String clean = title;
            if (sport == Sport.FOOTBALL && clean.contains(":"))
                clean = clean.substring(clean.lastIndexOf(':') + 1);
            return cachedKey = sport + ":" + normal(clean)
                    .replaceAll("\\b(?:live|football|cricket|boxing|tennis|golf|darts|rugby|f1|formula 1|premier league|champions league|europa league|fa cup|efl|la liga|bundesliga|serie a|fc)\\b", "")
                    .replaceAll("\\s+", "");
        }
    }

    /**
     * Most patterns are wrapped in .* and used with matches() on text already passed through
     * normal. That makes them whole-word searches over lowercase words separated by single spaces.
     */
    private static final Pattern
            THREE_PM = Pattern.compile(".*\\b3 ?pm\\b.*"),
            FOOTBALL_CATEGORY = Pattern.compile("(?:uk |gb |us )?(?:saturday )?football"),
            RECORDED = Pattern.compile(".*\\b(?:replay|recorded|repeat|classic|not live|non live|as live|delayed coverage|deferred|taped)\\b.*"),
            EXCLUDED_SPORT = Pattern.compile(".*\\b(?:nba|baseball|wwe|snooker|table tennis|badminton|cycling|motogp|f2|f3|formula 2|formula 3|indycar|nascar|basketball|wrestling|kickboxing)\\b.*"),
            DARTS = Pattern.compile(".*\\b(?:darts|pdc)\\b.*"),
            RUGBY = Pattern.compile(".*\\b(?:rugby|urc|six nations|united rugby championship|gallagher premiership)\\b.*"),
            FORMULA_ONE = Pattern.compile(".*\\b(?:f1|formula 1|formula one)\\b.*"),
            RACING_SESSION = Pattern.compile(".*\\b(?:practice|qualifying|sprint|race|grand prix)\\b.*"),
            BOXING = Pattern.compile(".*\\b(?:boxing|fight night|world title fight)\\b.*"),
            TENNIS = Pattern.compile(".*\\b(?:tennis|atp|wta|wimbledon|roland garros|us open tennis|australian open)\\b.*"),
            GOLF = Pattern.compile(".*\\b(?:golf|pga|dp world tour|ryder cup|the masters|the open championship)\\b.*"),
            CRICKET = Pattern.compile(".*\\b(?:cricket|the ashes|t20|odi|ipl|big bash|county championship|vitality blast|the hundred)\\b.*"),
            FOOTBALL = Pattern.compile(".*\\b(?:football|soccer|premier league|champions league|europa league|fa cup|efl|la liga|bundesliga|serie a)\\b.*"),
            VERSUS = Pattern.compile(".*\\b(?:v|vs|versus)\\b.*");

    /**
     * Entries are tested against these sets using the key from ChannelIdentity.normal(entry.name),
     * not the raw name.
     */
    private static final Set<String>
            SKY = new HashSet<>(Arrays.asList(
                    "skysportsmainevent", "skysportspremierleague", "skysportsfootball",
                    "skysportsf1", "skysportsgolf", "skysportscricket",
                    "skysportsaction", "skysportsarena", "skysportstennis",
                    "skysportsboxoffice", "skysports+", "skysportsplus")),
            TNT = new HashSet<>(Arrays.asList(
                    "tntsports1", "tntsports2", "tntsports3", "tntsports4",
                    "tntsportsboxoffice"));

    /**
     * These patterns use find() and ignore case. LIVE is applied to the raw, unnormalized text.
     */
    private static final Pattern LIVE = Pattern.compile("\\blive\\b", Pattern.CASE_INSENSITIVE),
            FILLER = Pattern.compile("\\b(?:highlights?|replays?|repeats?|not live|non live|as live|delayed|deferred|taped|recorded|classics?|rewind|review|preview|news|magazine|documentary|legends|greatest|best of|soccer saturday|ref watch|the f1 show|press conference|podcast|warm up|warmup|training|discussion|talk show|24 ?7)\\b", Pattern.CASE_INSENSITIVE),
            BUILD = Pattern.compile("\\b(?:countdown|build[ -]?up|pre[ -]?match|studio|post[ -]?match|reaction|analysis)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * A null value becomes "". Each run of characters other than lowercase letters and digits
     * becomes one space. For example, "Sky Sports | F1 HD" becomes "sky sports f1 hd".
     */
    static String normal(String value) {
        return (value == null ? "" : value).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    static boolean ppv(Model.Entry entry) {
        // Padding with spaces makes contains a whole-word test, so "ppv" inside a longer word does
        // not count.
        String c = " " + normal(entry.category) + " ";
        return c.contains(" ppv ") || c.contains(" pay per view ");
    }

    static boolean footballFeed(Model.Entry entry) {
        String text = " " + normal(entry.category) + " "
                + normal(entry.name) + " ";
        // The 3pm test scans category and name together. The category test must match the whole
        // normalized category: "uk saturday football" passes, but "football highlights" does not.
        return THREE_PM.matcher(text).matches()
                || FOOTBALL_CATEGORY.matcher(normal(entry.category)).matches();
    }

    static boolean cricketFeed(Model.Entry entry) {
        String name = entry.name == null ? "" : entry.name.toLowerCase(Locale.ROOT),
                category = entry.category == null ? "" : entry.category.toLowerCase(Locale.ROOT);
        // The category must contain cricket as a whole word, while any substring of the name is
        // enough.
        return category.matches(".*\\bcricket\\b.*") || name.contains("cricket");
    }

    static boolean flagship(Model.Entry entry) {
        String raw = entry.name == null ? "" : entry.name.toLowerCase(Locale.ROOT);
        // This cheap substring check skips normalization for names that cannot be in either set.
        if (!raw.contains("sky") && !raw.contains("tnt")) return false;
        String key = ChannelIdentity.normal(entry.name);
        return SKY.contains(key) || TNT.contains(key);
    }

    // Cheap raw-text prefilter on name and category before the country and filler checks.
    static boolean eligible(Model.Entry entry) {
        // The prefilter admits more entries than the final test at the end, so each survivor still
        // has to pass a specific check.
        if (entry == null || !"live".equals(entry.type)) return false;
        String rawName = entry.name == null ? "" : entry.name.toLowerCase(Locale.ROOT),
                rawCategory = entry.category == null ? "" : entry.category.toLowerCase(Locale.ROOT);
        boolean candidate = (rawName.contains("sky") || rawName.contains("tnt"))
                && rawName.contains("sport")
                || rawCategory.contains("ppv")
                || rawCategory.contains("pay") && rawCategory.contains("view")
                || rawCategory.contains("football")
                || rawCategory.contains("cricket")
                || rawName.contains("cricket")
                || rawName.indexOf('3') >= 0 && rawName.contains("pm")
                || rawCategory.indexOf('3') >= 0 && rawCategory.contains("pm");
        if (!candidate) return false;
        String country = ChannelIdentity.country(entry.category, entry.name);
        // An empty country is treated as unknown and allowed through. Only a known country other
        // than UK or US rejects the entry.
        if (!country.isEmpty() && !"UK".equals(country) && !"US".equals(country))
            return false;
        String key = ChannelIdentity.normal(entry.name);
        // Filler words in the channel name exclude it, even for a flagship key.
        if (FILLER.matcher(normal(entry.name)).find()) return false;
        return SKY.contains(key) || TNT.contains(key) || ppv(entry)
                || footballFeed(entry) || cricketFeed(entry);
    }

    static List<Model.Entry> channels(List<Model.Entry> entries) {
        Map<String, Model.Entry> deduped = new LinkedHashMap<>();
        for (Model.Entry entry : entries) {
            if (!eligible(entry)) continue;
            String key = ChannelIdentity.normal(entry.name);
            // The "plus" spelling is aliased so both spellings share a single dedupe slot.
            if (key.equals("skysportsplus")) key = "skysports+";
            Model.Entry existing = deduped.get(key);
            // A strictly greater quality is required to replace, so on a tie the first entry seen
            // stays.
            if (existing == null || quality(entry) > quality(existing))
                deduped.put(key, entry);
        }
        List<Model.Entry> result = ChannelOrder.ordered(new ArrayList<>(deduped.values()));
        // The cap applies after ordering, so the first 80 in ChannelOrder's order are kept.
        if (result.size() > 80) return new ArrayList<>(result.subList(0, 80));
        return result;
    }

    /**
     * FHD ranks highest at 3, then HD at 2, plain names at 1, and 4K/UHD lowest at 0. The fhd test
     * runs first, so "fhd" is never counted as plain hd.
     */
    private static int quality(Model.Entry entry) {
        String n = " " + normal(entry.name) + " ";
        if (n.contains(" fhd ")) return 3;
        if (n.contains(" hd ")) return 2;
        if (n.contains(" 4k ") || n.contains(" uhd ")) return 0;
        return 1;
    }

    static Event event(Model.Entry entry, String title, String desc,
                       long start, long end, String icon,
                       boolean knownLive, long now) {
        // Uses the default channel checks in this class rather than SportsChannelSelection.
        return event(entry, title, desc, start, end, icon, knownLive, now, false);
    }

    static Event event(Model.Entry entry, String title, String desc,
                       long start, long end, String icon,
                       boolean knownLive, long now,
                       boolean useSpecializedChannelChecks) {
        // Only programmes airing now pass: start must be positive, end must be after start, and
        // start <= now < end.
        if (!(useSpecializedChannelChecks
                ? SportsChannelSelection.eligible(entry)
                : eligible(entry)) || start <= 0 || end <= start || start > now || now >= end)
            return null;
        // With specialized checks on, a football feed can also be recognised by
        // SportsChannelSelection.
        boolean feed = footballFeed(entry)
                || useSpecializedChannelChecks
                && SportsChannelSelection.footballFeed(entry),
                cricketFeed = cricketFeed(entry);
        String raw = (title == null ? "" : title) + " "
                + (desc == null ? "" : desc),
                cleanRaw = normal(raw), channel = ChannelIdentity.normal(entry.name);
        // Liveness is accepted from the knownLive flag or from the word "live" anywhere in the
        // title or description. With specialized checks on, a football or cricket feed whose title
        // contains v/vs/versus also qualifies.
        if (!knownLive && !LIVE.matcher(raw).find()
                && !(useSpecializedChannelChecks && (feed || cricketFeed)
                && VERSUS.matcher(normal(title)).matches()))
            return null;
        String cleanTitle = normal(title);
        // Filler words are checked in the title only. Recorded and excluded-sport words are
        // checked in the title and description together.
        if (FILLER.matcher(cleanTitle).find() || RECORDED.matcher(cleanRaw).matches()
                || EXCLUDED_SPORT.matcher(cleanRaw).matches())
            return null;
        // The first matching branch wins, so order matters. "UFC Fight Night" is UFC, not BOXING,
        // and "american football" is NFL before the FOOTBALL test is reached. F1 also needs a
        // session word such as race or qualifying.
        Sport sport = cleanRaw.matches(".*\\b(?:nfl|american football|super bowl)\\b.*") ? Sport.NFL
                : cleanRaw.matches(".*\\b(?:ufc|mma|ultimate fighting championship)\\b.*") ? Sport.UFC
                : DARTS.matcher(cleanRaw).matches() ? Sport.DARTS
                : RUGBY.matcher(cleanRaw).matches() ? Sport.RUGBY
                : (channel.equals("skysportsf1")
                        || FORMULA_ONE.matcher(cleanRaw).matches())
                && RACING_SESSION.matcher(cleanRaw).matches() ? Sport.F1
                : BOXING.matcher(cleanRaw).matches() ? Sport.BOXING
                : channel.equals("skysportstennis")
                || TENNIS.matcher(cleanRaw).matches() ? Sport.TENNIS
                : channel.equals("skysportsgolf")
                || GOLF.matcher(cleanRaw).matches() ? Sport.GOLF
                : cricketFeed || CRICKET.matcher(cleanRaw).matches() ? Sport.CRICKET
                : feed || channel.equals("skysportsfootball")
                || channel.equals("skysportspremierleague")
                || FOOTBALL.matcher(cleanRaw).matches() ? Sport.FOOTBALL : null;
        // A football feed may only yield football events.
        if (sport == null || feed && sport != Sport.FOOTBALL) return null;
        boolean buildUp = BUILD.matcher(cleanTitle).find();
        // Build-up programmes are kept only for football and only up to 1800 seconds, which is 30
        // minutes on the same seconds scale minutesLeft uses.
        if (buildUp && (sport != Sport.FOOTBALL || end - start > 1800)) return null;
        // Ordinary football programmes must name a fixture with v/vs/versus in the title or
        // description.
        if (sport == Sport.FOOTBALL && !buildUp && !VERSUS.matcher(cleanRaw).matches())
            return null;
        String label = cleanTitle(title);
        // A title made only of prefixes cleans down to "", which rejects the event.
        if (label.isEmpty()) return null;
        return new Event(entry, label, icon == null ? "" : icon, sport, start, end);
    }

    static String cleanTitle(String title) {
        String value = title == null ? "" : title.trim();
        // Strips up to five leading prefixes, one per pass, and stops as soon as a pass changes
        // nothing. For example, "UK: LIVE: Sky Sports Football HD | Arsenal v Chelsea" loses "UK:
        // ", then "LIVE: ", then the channel prefix, and finally becomes "Arsenal vs Chelsea".
        for (int i = 0; i < 5; i++) {
            String updated = value.replaceFirst(
                    "(?i)^\\s*(?:(?:UK|GB|US|USA)\\s*[:|\u2013\u2014-]\\s*|LIVE\\b\\s*[:|\u2013\u2014-]?\\s*|(?:Sky Sports(?: Main Event| Premier League| Football| F1| Golf| Cricket| Action| Arena| Tennis| Box Office| Plus|\\s*\\+)?|TNT Sports(?: [1-4]| Box Office)?)(?:\\s+(?:FHD|UHD|HD|SD|4K|HEVC))*\\s*[:|\u2013\u2014-]\\s*)", "").trim();
            if (updated.equals(value)) break;
            value = updated;
        }
        // Standalone "v", "vs" and "vs." all become " vs ", and runs of whitespace collapse to one
        // space.
        return value.replaceAll("(?i)\\s+v(?:s\\.?)?\\s+", " vs ")
                .replaceAll("\\s+", " ").trim();
    }

    static List<Event> unique(Collection<Event> events, long now) {
        Map<String, Event> result = new LinkedHashMap<>();
        for (Event event : events) {
            // Events not airing at now are dropped again here, since the list may be older than
            // now.
            if (event.start > now || now >= event.end) continue;
            String key = event.key();
            Event existing = result.get(key);
            // For a repeated key the first event is kept, unless a later copy is on Sky Sports
            // Main Event, which overwrites it. The key keeps its original position in the map.
            if (existing == null || ChannelIdentity.normal(event.channel.name)
                    .equals("skysportsmainevent"))
                result.put(key, event);
        }
        return new ArrayList<>(result.values());
    }
}
