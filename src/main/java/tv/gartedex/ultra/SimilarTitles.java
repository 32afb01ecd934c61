/*
 * Picks catalogue entries related to a given entry and returns them best first. find scores each
 * candidate in the pool against a Query that normalises the reference fields once, and keeps a
 * sorted list of at most min(24, limit) matches by insertion. Scoring weights a shared two-word
 * title root far above shared genre parts, category, director or a nearby year.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ranks catalogue entries by similarity to a given title. */
public final class SimilarTitles {
    private SimilarTitles() { }

    public static List<Model.Entry> find(Model.Entry item, List<Model.Entry> pool, int limit) {
        List<Model.Entry> out = new ArrayList<>();
        // Null item or pool, or a non-positive limit, yields an empty list.
        if (item == null || pool == null || limit <= 0) return out;
        Query q = new Query(item);
        int desired = Math.min(24, limit);
        List<Match> best = new ArrayList<>(desired);
        for (Model.Entry candidate : pool) {
            // Entries without a logo are never suggested.
            if (candidate == null || candidate.logo == null || candidate.logo.isEmpty()) continue;
            int v = score(q, candidate);
            // Zero means nothing matched; -1 marks the reference entry itself.
            if (v <= 0) continue;
            int index = 0;
            // Walks down to the first kept match the candidate beats: higher score, or equal score
            // with an alphabetically earlier normalised name, keeping the list in descending
            // order.
            while (index < best.size()) {
                Match ranked = best.get(index);
                if (v > ranked.relevance || (v == ranked.relevance
                        && normal(candidate.name).compareTo(normal(ranked.entry.name)) < 0)) break;
                index++;
            }
            // With a full list, a candidate that beats nobody is dropped.
            if (index >= desired) continue;
            best.add(index, new Match(candidate, v));
            if (best.size() > desired) best.remove(best.size() - 1);
        }
        for (Match ranked : best) out.add(ranked.entry);
        return out;
    }

    private static final class Query {
        final Model.Entry item;
        final String genre, category, root, director, year;
        final String[] genres;
        Query(Model.Entry item) {
            this.item = item;
            genre = normal(item.genre); category = normal(item.category);
            root = titleRoot(item.name); director = normal(item.director);
            year = year(item.year); genres = GENRES.split(genre);
        }
    }

    private static final class Match {
        final Model.Entry entry;
        final int relevance;
        Match(Model.Entry entry, int relevance) {
            this.entry = entry;
            this.relevance = relevance;
        }
    }

    /**
     * NUMBER strips a leading 1 to 3 digit index with separators, such as "01. "; BRACKETS and
     * PARENS remove tags of 1 to 12 characters; GENRES splits on comma, slash or bar.
     */
    private static final Pattern YEAR = Pattern.compile("(19|20)\\d{2}");
    private static final Pattern NUMBER = Pattern.compile("^\\d{1,3}[.\\s_-]+");
    private static final Pattern BRACKETS = Pattern.compile("\\[[^]]{1,12}\\]");
    private static final Pattern PARENS = Pattern.compile("\\([^)]{1,12}\\)");
    private static final Pattern WORDS = Pattern.compile("\\s+");
    private static final Pattern GENRES = Pattern.compile("[,/|]");

    private static int score(Query q, Model.Entry c) {
        Model.Entry item = q.item;
        // Same object or same non-null id returns -1 so the entry never recommends itself.
        if (c == item || (item.id != null && item.id.equals(c.id))) return -1;
        String genre = q.genre, category = q.category;
        int score = 0;
        String candidateGenre = normal(c.genre);
        String candidateCategory = normal(c.category);
        if (!genre.isEmpty() && !candidateGenre.isEmpty()) {
            for (String part : q.genres) {
                part = part.trim();
                // Each reference genre part longer than 3 characters adds 8 if found as a
                // substring; "drama, sci-fi" against "drama" gives 8, since "sci-fi" is absent.
                if (part.length() > 3 && candidateGenre.contains(part)) score += 8;
            }
        }
        String root = q.root;
        if (!root.isEmpty() && root.equals(titleRoot(c.name))) score += 80;
        if (!category.isEmpty() && category.equals(candidateCategory)) score += 6;
        String director = q.director, candidateDir = normal(c.director);
        if (!director.isEmpty() && director.length() > 5 && director.equals(candidateDir)) score += 9;
        // A close release year only adds to an entry that already matched on something else.
        String year = q.year, candidateYear = year(c.year);
        // Years within 5 add 1, e.g. 1999 and 2003; only as a tie-breaker after some other match.
        if (score > 0 && !year.isEmpty() && !candidateYear.isEmpty()) {
            try {
                if (Math.abs(Integer.parseInt(year) - Integer.parseInt(candidateYear)) <= 5) score++;
            } catch (Exception ignored) { }
        }
        return score;
    }

    private static String normal(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT).trim(); }

    /**
     * Returns the first 19xx or 20xx run found anywhere in the string, or "".
     */
    private static String year(String s) {
        if (s == null) return "";
        Matcher m = YEAR.matcher(s);
        return m.find() ? m.group() : "";
    }

    /**
     * Reduces a name to its first two words, e.g. "01. Star Wars (1977)" becomes "star wars"; an
     * empty result is never counted as a match in score.
     */
    private static String titleRoot(String name) {
        String s = NUMBER.matcher(normal(name)).replaceFirst("");
        s = BRACKETS.matcher(s).replaceAll("");
        s = PARENS.matcher(s).replaceAll("").trim();
        String[] words = WORDS.split(s);
        if (words.length < 2) return "";
        String a = words[0], b = words[1];
        // Short words or a common leading word give "" to avoid loose matches like "the ...".
        if (a.length() < 3 || b.length() < 3 || a.equals("the") || a.equals("a")
                || a.equals("and") || a.equals("my")) return "";
        return a + " " + b;
    }
}
