/*
 * Turns channel rows and football listing events into candidates keyed by a canonical home/away
 * pair and a league, then groups them into matches with ordered feeds. catalogue scans channel
 * rows, parse splits a label on a versus separator into cleaned and canonicalised team names, and
 * league maps the rest of the text to a league name. event does the same for listing events and
 * can fall back to the league named by the channel. merge lets a pair's single listing window
 * supply the title and times for channel candidates, groups feeds by pair and start, and returns
 * at most 256 sorted matches.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Football fixture identification. A row becomes a fixture when it resolves to a
 * recognisable home/away pair and a league.
 */
final class FootballFixtures {
    static final String PREMIER = "Premier League";
    static final String CHAMPIONSHIP = "Championship";

    /**
     * Matched in full against lowercased text, so any of these words vetoes football even when a
     * hint word is also present, as in "nfl football".
     */
    private static final Pattern FOOTBALL_EXCLUDED =
            Pattern.compile(".*\\b(ncaa|nfl|american football|gridiron)\\b.*");
    private static final Pattern FOOTBALL_HINT =
            Pattern.compile(".*\\b(epl|premier league|football|3pm|wsl|efl|la liga|serie a|"
                    + "bundesliga|ligue 1|spfl|uefa)\\b.*");
    /**
     * Whitespace is required on both sides, so a hyphen inside a name such as "Stoke-on-Trent"
     * does not split it; v, vs, v., vs., versus, hyphen, en dash and em dash all count.
     */
    private static final Pattern VERSUS =
            Pattern.compile("(?i)\\s+(?:vs?\\.?|versus|[-–—])\\s+");
    /**
     * Found anywhere in the raw label, this makes parse reject the row before any splitting.
     */
    private static final Pattern EXCLUDE =
            Pattern.compile("(?i)\\b(replay|hlts|highlights?|review|classic|preview)\\b");
    /**
     * Captures the word just before "premier league"; league() runs it on lowercased text and
     * treats any captured word outside PREMIER_PREFIXES as another competition's branding.
     */
    private static final Pattern PREMIER_QUALIFIER =
            Pattern.compile("(?i)\\b([\\p{L}][\\p{L}0-9-]*)\\s+premier league\\b");
    private static final Set<String> PREMIER_PREFIXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "english", "sports", "uk", "gb", "the", "live", "v", "vs", "football", "soccer")));
    /**
     * Matches 24-hour times from 0:00 to 23:59 with word boundaries.
     */
    private static final Pattern CLOCK =
            Pattern.compile("\\b(?:[01]?\\d|2[0-3]):[0-5]\\d\\b");

    /**
     * One fixture seen on one channel row or listing; pair is the grouping key "home:away" plus
     * any age or women suffix, and rows parsed from channel names carry start and end 0 and a null
     * event.
     */
    static final class Candidate {
        final Model.Entry channel;
        final String title;
        final String pair;
        final String league;
        final long start;
        final long end;
        final SportsOnNowPolicy.Event event;

        Candidate(Model.Entry channel, String title, String pair, String league,
                  long start, long end, SportsOnNowPolicy.Event event) {
            this.channel = channel;
            this.title = title;
            this.pair = pair;
            this.league = league;
            this.start = start;
            this.end = end;
            this.event = event;
        }
    }

    /**
     * A grouped fixture whose title, league and times come from one representative candidate, with
     * the feeds copied into an unmodifiable list.
     */
    static final class Match {
        final String key;
        final String title;
        final String league;
        final long start;
        final long end;
        final SportsOnNowPolicy.Event event;
        final List<Model.Entry> feeds;

        Match(String key, Candidate representative, List<Model.Entry> feeds) {
            this.key = key;
            this.title = representative.title;
            this.league = representative.league;
            this.start = representative.start;
            this.end = representative.end;
            this.event = representative.event;
            this.feeds = Collections.unmodifiableList(new ArrayList<>(feeds));
        }
    }

    static List<Candidate> catalogue(List<Model.Entry> channels) {
        List<Candidate> out = new ArrayList<>();
        // Keeps, per pair, the best-ranked league seen so far; Premier League beats Championship
        // beats everything else, and on a tie the first one stays.
        Map<String, String> pairLeague = new HashMap<>();
        // Compared by identity, so the second pass skips only the exact row objects parsed in the
        // first pass.
        Set<Model.Entry> parsed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Model.Entry entry : channels) {
            // A category of exactly "Championship" qualifies even without any hint word.
            if (!football(safe(entry.category) + " " + safe(entry.name))
                    && !safe(entry.category).trim().equalsIgnoreCase(CHAMPIONSHIP)) continue;
            Candidate found = parse(entry, entry.name, 0, 0, null);
            if (found == null) continue;
            out.add(found); parsed.add(entry);
            String seen = pairLeague.get(found.pair);
            if (seen == null || rank(found.league) < rank(seen))
                pairLeague.put(found.pair, found.league);
        }
        // PPV rows that were not recognised as football reuse the league of a known pair.
        for (Model.Entry entry : channels) {
            if (parsed.contains(entry)
                    || !(safe(entry.category) + " " + safe(entry.name))
                    .toLowerCase(Locale.ROOT).contains("ppv")) continue;
            Candidate found = parse(entry, entry.name, 0, 0, null);
            // A PPV row is kept only when its pair was already found on a football row, and then
            // it takes that pair's best league with zero times and no event.
            if (found == null || !pairLeague.containsKey(found.pair)) continue;
            out.add(new Candidate(entry, found.title, found.pair, pairLeague.get(found.pair),
                    0, 0, null));
        }
        return out;
    }

    static Candidate event(SportsOnNowPolicy.Event event) { return event(event, ""); }

    static Candidate event(SportsOnNowPolicy.Event event, String channelLabelHint) {
        // Only football listings are considered; anything else returns null.
        if (event.sport != SportsOnNowPolicy.Sport.FOOTBALL) return null;
        Candidate base = parse(event.channel, event.title, event.start, event.end, event);
        if (base == null) return null;
        // The listing title plus the channel hint is classified with the team names blanked out.
        String league = league(event.title + " | " + safe(channelLabelHint), base.title);
        // Fall back to the league named by the channel when the listing names none.
        if ("Other football".equals(league)) {
            // The channel name is parsed again only for its league, used when it describes the
            // same pair.
            Candidate fallback = parse(event.channel, event.channel.name, 0, 0, null);
            if (fallback != null && fallback.pair.equals(base.pair)) league = fallback.league;
        }
        return new Candidate(base.channel, base.title, base.pair, league,
                base.start, base.end, event);
    }

    private static boolean football(String s) {
        String lower = s.toLowerCase(Locale.ROOT);
        return !FOOTBALL_EXCLUDED.matcher(lower).matches()
                && FOOTBALL_HINT.matcher(lower).matches();
    }

    static Candidate parse(Model.Entry entry, String label, long start, long end,
                           SportsOnNowPolicy.Event event) {
        String text = safe(label).trim();
        // Labels longer than 512 characters are rejected along with excluded words.
        if (text.length() > 512 || EXCLUDE.matcher(text).find()) return null;
        Matcher split = VERSUS.matcher(text);
        if (!split.find()) return null;
        // Only the first separator splits, so any later separator stays in the away text.
        String home = text.substring(0, split.start());
        String away = text.substring(split.end());
        int pipe = home.lastIndexOf('|');
        // Keeps only the text after the last pipe, e.g. "Sky Sports | Arsenal" becomes " Arsenal".
        if (pipe >= 0) home = home.substring(pipe + 1);
        // Drop a leading clock and anything before it.
        Matcher clock = CLOCK.matcher(home);
        // Cuts through the first clock found, e.g. "Sat 15:00 Arsenal" becomes " Arsenal".
        if (clock.find()) home = home.substring(clock.end());
        int colon = home.lastIndexOf(':');
        // Then keeps only the text after the last colon, e.g. "EPL: Arsenal" becomes " Arsenal".
        if (colon >= 0) home = home.substring(colon + 1);
        home = home.replaceFirst("(?i)^\\s*(?:live\\s*[:|-]?\\s*)?"
                + "(?:premier league|epl\\s*\\d*)\\s*[:|-]?\\s*", "");
        // Cuts the away text at the first trailing marker (competition word, age group, weekday or
        // month abbreviation, day/month date, or a year starting 20), then at the first pipe or
        // colon; "Chelsea Sat 3pm" becomes "Chelsea".
        away = away.replaceFirst("(?i)\\s+(?:premier league|matchweek|wsl|women|ladies|"
                + "u-?\\d{2}|(?:mon|tue|wed|thu|fri|sat|sun|jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)\\b|"
                + "\\d{1,2}/\\d{1,2}\\b|\\(?20\\d{2}[-/]).*$", "").split("[|:]", 2)[0];
        home = clean(home); away = clean(away);
        // Cleaned names must be between 2 and 70 characters.
        if (home.length() < 2 || away.length() < 2 || home.length() > 70 || away.length() > 70) return null;
        String a = canonical(home), b = canonical(away);
        // Empty keys and a team playing itself are rejected.
        if (a.isEmpty() || b.isEmpty() || a.equals(b)) return null;
        // The first age group in the whole label joins the pair, e.g. "U21" adds ":u21", so
        // age-group fixtures do not merge with senior ones.
        Matcher u = Pattern.compile("(?i)\\bu-?(\\d{2})\\b").matcher(text);
        String age = u.find() ? ":u" + u.group(1) : "";
        boolean women = Pattern.compile("(?i)\\b(wsl|women|ladies)\\b").matcher(text).find();
        String competition = age + (women ? ":women" : "");
        String league = women ? "Women's football"
                : league(safe(entry.category) + " | " + safe(entry.name), home + " vs " + away);
        // The title keeps display names while the pair uses canonical keys: "Man Utd vs Spurs"
        // gives pair "manchesterunited:tottenhamhotspur".
        return new Candidate(entry, home + " vs " + away, a + ":" + b + competition, league,
                start, end, event);
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Removes picture-quality tags with optional brackets, then trailing pipes or colons, then
     * collapses spaces; "Arsenal (HD)" becomes "Arsenal".
     */
    private static String clean(String value) {
        return value.replaceAll("(?i)\\s*[\\[(]?(?:FHD|UHD|HD|SD|4K|HEVC|"
                        + "H[.]?265|H[.]?264|1080P|720P|50FPS|60FPS)[\\])]?\\s*", " ")
                .replaceAll("[|:]+$", "")
                .replaceAll("\\s+", " ").trim();
    }

    private static String canonical(String team) {
        // Only ASCII letters and digits survive, so a name written entirely in other scripts gives
        // an empty key and parse rejects it.
        String key = team.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        switch (key) {
            case "manutd": case "manunited": return "manchesterunited";
            case "mancity": return "manchestercity";
            case "wolves": return "wolverhamptonwanderers";
            case "spurs": case "tottenham": return "tottenhamhotspur";
            case "nottmforest": case "nottingham": return "nottinghamforest";
            case "ipswich": return "ipswichtown";
            default: return key;
        }
    }

    static String league(String label, String teams) {
        String rest = safe(label);
        // The teams text is split into at most two names, and each is blanked out of the label as
        // a whole word before classification.
        for (String team : VERSUS.split(safe(teams), 2))
            if (!team.trim().isEmpty())
                rest = rest.replaceAll("(?i)\\b" + Pattern.quote(team.trim()) + "\\b", " ");
        return league(rest);
    }

    /**
     * Checks run in order and the first hit wins. "sky sports premier league" gives Premier League
     * because "sports" is an allowed prefix, while "scottish premier league" counts as branded,
     * matches nothing later and gives Other football.
     */
    static String league(String label) {
        String s = safe(label).toLowerCase(Locale.ROOT);
        boolean branded = false;
        Matcher qualifiers = PREMIER_QUALIFIER.matcher(s);
        while (qualifiers.find())
            if (!PREMIER_PREFIXES.contains(qualifiers.group(1))) { branded = true; break; }
        if (!branded && s.matches(".*\\b(epl|premier league)\\b.*")) return PREMIER;
        if (s.contains(CHAMPIONSHIP.toLowerCase(Locale.ROOT)) || s.contains("efl ch"))
            return CHAMPIONSHIP;
        if (s.contains("league one") || s.contains("league 1")) return "League One";
        if (s.contains("league two") || s.contains("league 2")) return "League Two";
        if (s.contains("la liga")) return "La Liga";
        if (s.contains("serie a")) return "Serie A";
        if (s.contains("bundesliga")) return "Bundesliga";
        if (s.contains("ligue 1")) return "Ligue 1";
        if (s.contains("spfl")) return "Scottish football";
        if (s.contains("uefa")) return "European football";
        return "Other football";
    }

    static int rank(String league) {
        // Premier League ranks 0, Championship 1, every other league 2; lower ranks win.
        return PREMIER.equals(league) ? 0 : CHAMPIONSHIP.equals(league) ? 1 : 2;
    }

    static List<Match> merge(List<Candidate> football, List<Candidate> xmltv, long now) {
        List<Candidate> windows = new ArrayList<>();
        for (Candidate c : xmltv)
            if (c != null && c.end > now && c.start < now + 259_200L) windows.add(c);
        Collections.sort(windows, Comparator.comparingLong(c -> c.start));
        Map<String, Candidate> windowByKey = new LinkedHashMap<>();
        Map<String, List<Model.Entry>> byKey = new LinkedHashMap<>();
        // Each window is registered under pair plus start, so listings form matches even without a
        // channel candidate.
        for (Candidate c : windows) add(windowByKey, byKey, c, c.pair + ":" + c.start);
        Map<String, Candidate> window = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (Candidate c : windows) {
            Candidate prior = window.putIfAbsent(c.pair, c);
            // A pair listed at two different start times is ambiguous; its channel candidates are
            // then not tied to any window.
            if (prior != null && prior.start != c.start) ambiguous.add(c.pair);
        }
        Map<String, Set<String>> airingByChannel = new HashMap<>();
        for (Candidate c : windows)
            if (c.start <= now && now < c.end)
                airingByChannel.computeIfAbsent(c.channel.id, k -> new HashSet<>()).add(c.pair);
        for (Candidate c : football) {
            Candidate authoritative = ambiguous.contains(c.pair) ? null : window.get(c.pair);
            Set<String> airing = airingByChannel.get(c.channel.id);
            // Skip a channel airing a different pair now, unless the listed start is still ahead.
            if (airing != null && !airing.contains(c.pair)
                    && (authoritative == null || authoritative.start <= now)) continue;
            // Without a usable window the key ends in 0, so all channel-only rows for a pair share
            // one match.
            String key = c.pair + ":" + (authoritative == null ? 0 : authoritative.start);
            if (authoritative != null)
                c = new Candidate(c.channel, authoritative.title, c.pair,
                        // A Premier League or Championship label from the channel wins over the listing's league.
                        PREMIER.equals(c.league) || CHAMPIONSHIP.equals(c.league)
                                ? c.league : authoritative.league, authoritative.start,
                        authoritative.end, authoritative.event);
            add(windowByKey, byKey, c, key);
        }
        List<Match> matches = new ArrayList<>();
        for (String key : byKey.keySet()) {
            List<Model.Entry> channels = byKey.get(key);
            // The lists are sorted again here by feed quality and then by name.
            Collections.sort(channels, Comparator.comparingInt(FootballFixtures::feedRank)
                    .thenComparing(entry -> safe(entry.name), String.CASE_INSENSITIVE_ORDER));
            matches.add(new Match(key, windowByKey.get(key), channels));
        }
        // Matches are ordered by league rank, then league name, then start with unknown (0) starts
        // last, then title.
        matches.sort(Comparator.comparingInt((Match m) -> rank(m.league))
                .thenComparing(m -> m.league)
                .thenComparingLong(m -> m.start == 0 ? Long.MAX_VALUE : m.start)
                .thenComparing(m -> m.title));
        return Collections.unmodifiableList(new ArrayList<>(
                matches.subList(0, Math.min(256, matches.size()))));
    }

    // Orders feeds: HD labels first, then unlabelled, then UHD/4K labels.
    private static int feedRank(Model.Entry entry) {
        String upper = safe(entry.name).toUpperCase(Locale.ROOT);
        // The UHD/4K test runs first, so a name carrying both "4K" and "HD" ranks last.
        if (upper.matches(".*\\b(UHD|4K)\\b.*")) return 2;
        return upper.matches(".*\\b(FHD|HD|1080P|720P)\\b.*") ? 0 : 1;
    }

    private static void add(Map<String, Candidate> representatives,
                            Map<String, List<Model.Entry>> grouped,
                            Candidate candidate, String key) {
        // The representative is the first candidate for the key unless a later one has a
        // better-ranked league.
        Candidate current = representatives.get(key);
        if (current == null || rank(candidate.league) < rank(current.league))
            representatives.put(key, candidate);
        List<Model.Entry> feeds = grouped.computeIfAbsent(key, k -> new ArrayList<>());
        // A channel already in the group is not added twice, though it may still have replaced the
        // representative above.
        for (Model.Entry feed : feeds) if (feed.id.equals(candidate.channel.id)) return;
        feeds.add(candidate.channel);
        Collections.sort(feeds, Comparator.comparingInt(FootballFixtures::feedRank)
                .thenComparing(entry -> safe(entry.name), String.CASE_INSENSITIVE_ORDER));
        // After each insert the list holds at most 16 feeds, the worst-ranked one being dropped.
        if (feeds.size() > 16) feeds.remove(feeds.size() - 1);
    }
}
