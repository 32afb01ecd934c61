/*
 * Fetches a weekly list of picks over HTTP on a background thread and keeps at most 60 of them. A
 * pick must have an accepted image URL, a movie or tv type, a usable title and a four-digit year.
 * The kept picks are matched against the local movie and series catalogues, and up to five matched
 * entries, each given the pick's backdrop, go to a callback. Titles are compared in a normalized
 * form: clean strips language tags and quality markers, and normal also drops a trailing year,
 * accents and punctuation. A LOADING flag and a one-thread pool with a one-slot queue keep loads
 * from overlapping.
 */
package tv.gartedex.ultra;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class WeeklyPicks {
    /**
     * Longer raw names clean to "" and so never match, which bounds the regex and normalization
     * work per name.
     */
    private static final int MAX_TITLE_CHARS = 1024;
    /**
     * 8 MiB of heap that must remain obtainable before loading or matching goes on.
     */
    private static final long RECOMMENDATION_RESERVE = 8L * 1024 * 1024;
    /**
     * One worker thread and a one-slot queue; a task that does not fit is rejected, and load
     * handles the rejection.
     */
    private static final ExecutorService WORK =
            new ThreadPoolExecutor(1, 1,
                    30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
    /**
     * Set while a load is in progress. It is cleared in the worker's finally block or when the
     * pool rejects the task.
     */
    private static final AtomicBoolean LOADING = new AtomicBoolean();
    private static final Pattern PREFIX = Pattern.compile("(?i)^\\s*(?:EN|ENG|ENGLISH|UK|GB)\\s*[-|:]\\s*");
    private static final Pattern BRACKET_PREFIX = Pattern.compile("(?i)^\\s*\\[(?:EN|ENG|ENGLISH|UK|GB)\\]\\s*");
    private static final Pattern BRACKET_SUFFIX = Pattern
            .compile("(?i)\\s*[\\[(](?:EN|ENG|ENGLISH|UK|GB|4K|UHD|FHD|HD|1080P|720P|2160P)[\\])]\\s*$");
    private static final Pattern QUALITY_SUFFIX = Pattern.compile("(?i)\\s+(?:4K|UHD|FHD|HD|1080P|720P|2160P)\\s*$");
    private static final Pattern TITLE_YEAR = Pattern.compile("\\s*\\((\\d{4})\\)$");
    private static final Pattern YEAR_VALUE = Pattern.compile("\\d{4}(?:-\\d{2}-\\d{2})?");
    /**
     * Each thread keeps one reusable Matcher per pattern. Matcher is not thread-safe, so the
     * worker thread and caller threads never share one.
     */
    private static final ThreadLocal<Map<Pattern, Matcher>> MATCHERS =
            new ThreadLocal<Map<Pattern, Matcher>>() {
                @Override protected Map<Pattern, Matcher> initialValue() { return new HashMap<>(); }
            };

    static boolean hasHeadroom() {
        Runtime runtime = Runtime.getRuntime();
        // Heap still obtainable: the unclaimed part of the maximum plus free space in the current
        // heap. For example, a max of 256 MiB, a total of 200 MiB and 10 MiB free give 66 MiB.
        long available = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        return available >= RECOMMENDATION_RESERVE;
    }

    private static Matcher matcher(Pattern pattern, String text) {
        Map<Pattern, Matcher> bank = MATCHERS.get();
        Matcher found = bank.get(pattern);
        if (found == null) {
            found = pattern.matcher("");
            bank.put(pattern, found);
        }
        // reset rebinds the cached matcher to the new text. A result must be used before the same
        // thread calls this again with the same pattern, because that call reuses the matcher.
        return found.reset(text);
    }

    private static String remove(Pattern pattern, String value) {
        Matcher match = matcher(pattern, value);
        // Removes only the first match.
        return match.find() ? value.substring(0, match.start()) + value.substring(match.end()) : value;
    }

    private static String clean(String raw) {
        if (raw == null || raw.length() > MAX_TITLE_CHARS) return "";
        String value = raw.trim();
        // Up to four passes peel stacked markers. For "[EN] UK - Dune HD (4K)", pass 1 removes
        // "[EN] ", " (4K)" and " HD", leaving "UK - Dune". Pass 2 removes "UK - ", and pass 3
        // finds nothing to change and returns "Dune". A name still changing after four passes is
        // returned as it stands.
        for (int pass = 0; pass < 4; pass++) {
            String next = remove(PREFIX, value);
            next = remove(BRACKET_PREFIX, next);
            next = remove(BRACKET_SUFFIX, next);
            next = remove(QUALITY_SUFFIX, next).trim();
            if (next.equals(value)) return next;
            value = next;
        }
        return value;
    }

    private static String normal(String value) {
        // The year pattern is anchored at the end, so "Dune (2021) HD" cleans to "Dune (2021)" and
        // then becomes "Dune".
        String stripped = remove(TITLE_YEAR, clean(value));
        for (int i = 0; i < stripped.length(); i++) {
            // NFKD runs only when a non-ASCII character is present. It splits accented letters
            // into a base letter plus a combining mark, which the loop below drops, so "Amélie"
            // becomes "amelie".
            if (stripped.charAt(i) > 0x7f) {
                stripped = Normalizer.normalize(stripped, Normalizer.Form.NFKD);
                break;
            }
        }
        String lower = stripped.toLowerCase(Locale.ROOT);
        StringBuilder text = new StringBuilder(lower.length());
        boolean gap = false;
        // Keeps letters and digits and collapses each run of other characters into one space
        // between words, with none at either end. For example, "Spider-Man: No Way Home" gives
        // "spider man no way home".
        for (int i = 0; i < lower.length();) {
            int code = lower.codePointAt(i);
            i += Character.charCount(code);
            int type = Character.getType(code);
            if (type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK) continue;
            if (Character.isLetterOrDigit(code)) {
                if (gap && text.length() > 0) text.append(' ');
                text.appendCodePoint(code);
                gap = false;
            } else {
                gap = true;
            }
        }
        return text.toString();
    }

    private static String year(Model.Entry entry) {
        String value = entry.year == null ? "" : entry.year.trim();
        // A catalogue year such as "2021" or "2021-05-14" yields its first four digits. Otherwise
        // a "(yyyy)" at the end of the cleaned name is used. If neither is present the result is
        // "", meaning unknown.
        if (value.length() <= 10 && matcher(YEAR_VALUE, value).matches()) return value.substring(0, 4);
        Matcher match = matcher(TITLE_YEAR, clean(entry.name));
        return match.find() ? match.group(1) : "";
    }

    /**
     * exact holds the entry with the largest added value for the wanted year. unknown and
     * unknownCount track entries with no year at all. conflicting records a same-title entry that
     * has a different year.
     */
    private static final class Match {
        Model.Entry exact, unknown;
        int unknownCount;
        boolean conflicting;
    }

    private static Model.Entry selected(Match match) {
        if (match == null) return null;
        if (match.exact != null) return match.exact;
        // An exact year match always wins. Without one, a yearless entry is used only if it is the
        // only one and no other-year entry shares the title, so an ambiguous title yields null.
        return !match.conflicting && match.unknownCount == 1 ? match.unknown : null;
    }

    /**
     * wantedByTitle maps normalized titles to sets of years, and the result is keyed "title:year".
     * A single pass over the catalogue normalizes each name once and updates every wanted year for
     * that title.
     */
    static Map<String, Model.Entry> chooseMany(List<Model.Entry> catalog,
            Map<String, Set<String>> wantedByTitle) {
        Map<String, Map<String, Match>> wanted = new HashMap<>();
        for (Map.Entry<String, Set<String>> title : wantedByTitle.entrySet()) {
            Map<String, Match> years = new HashMap<>();
            for (String year : title.getValue()) years.put(year, new Match());
            wanted.put(title.getKey(), years);
        }
        if (wanted.isEmpty()) return Collections.emptyMap();
        int seen = 0;
        for (Model.Entry entry : catalog) {
            // Heap is checked at entries 0, 128, 256 and so on. On a shortage the whole match
            // gives up with an empty map.
            if ((seen++ & 127) == 0 && !hasHeadroom()) {
                return Collections.emptyMap();
            }
            if (entry == null) continue;
            Map<String, Match> byYear = wanted.get(normal(entry.name));
            if (byYear == null) continue;
            String year = year(entry);
            for (Map.Entry<String, Match> item : byYear.entrySet()) {
                Match result = item.getValue();
                if (item.getKey().equals(year)) {
                    if (result.exact == null || entry.added > result.exact.added) result.exact = entry;
                } else if (year.isEmpty()) {
                    result.unknownCount++;
                    result.unknown = entry;
                } else {
                    result.conflicting = true;
                }
            }
        }
        Map<String, Model.Entry> selected = new HashMap<>();
        for (Map.Entry<String, Map<String, Match>> title : wanted.entrySet()) {
            for (Map.Entry<String, Match> item : title.getValue().entrySet()) {
                Model.Entry found = selected(item.getValue());
                if (found != null) selected.put(title.getKey() + ":" + item.getKey(), found);
            }
        }
        return selected;
    }

    static Model.Entry choose(List<Model.Entry> catalog, String title, String year) {
        String wanted = normal(title);
        // Returns null when the title normalizes to "" or the year is not exactly four digits.
        if (wanted.isEmpty() || !year.matches("\\d{4}")) return null;
        return chooseMany(catalog, Collections.singletonMap(wanted, Collections.singleton(year)))
                .get(wanted + ":" + year);
    }

    static void load(List<Model.Entry> movies, List<Model.Entry> series,
            Consumer<List<Model.Entry>> callback) {
        // When memory is low or another load holds the flag, the empty list is delivered at once
        // on the caller's thread. compareAndSet lets only one concurrent caller proceed.
        if (!hasHeadroom() || !LOADING.compareAndSet(false, true)) {
            callback.accept(Collections.emptyList());
            return;
        }
        try {
            WORK.execute(() -> {
                List<Model.Entry> found = new ArrayList<>();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://picks.example/artwork/backdrop?mode=weekly")
                            .openConnection();
                    connection.setConnectTimeout(3500);
                    connection.setReadTimeout(20000);
                    // Redirects are not followed, so a redirect response fails the status check
                    // below like any other non-200 code.
                    connection.setInstanceFollowRedirects(false);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Weekly HTTP " + connection.getResponseCode());
                    }
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // Caps the response body at 128 KiB.
                            if (output.size() + read > 131072) throw new IOException("Oversize");
                            output.write(buffer, 0, read);
                        }
                        JSONArray picks = new JSONObject(output.toString("UTF-8")).getJSONArray("picks");
                        Set<String> selected = new HashSet<>();
                        Map<String, Set<String>> wantedMovies = new HashMap<>();
                        Map<String, Set<String>> wantedSeries = new HashMap<>();
                        List<String[]> accepted = new ArrayList<>();
                        // Only the first 60 picks are read. Valid ones are grouped by type into
                        // title-to-years maps for chooseMany, while accepted keeps them in feed
                        // order for the output.
                        for (int i = 0; i < Math.min(60, picks.length()); i++) {
                            JSONObject pick = picks.getJSONObject(i);
                            String title = pick.optString("title"), year = pick.optString("year");
                            String backdrop = pick.optString("backdrop");
                            String type = pick.optString("type");
                            // The backdrop must fit a fixed https image-URL pattern: a
                            // w-plus-digits or original size, a simple file name, and jpg, png or
                            // webp.
                            if (!backdrop.matches("https://image\\.tmdb\\.org/t/p/(?:w[0-9]+|original)/[A-Za-z0-9_-]+\\.(?:jpg|png|webp)")
                                    || !("tv".equals(type) || "movie".equals(type))) continue;
                            String wanted = normal(title);
                            if (wanted.isEmpty() || !year.matches("\\d{4}")) continue;
                            (type.equals("tv") ? wantedSeries : wantedMovies)
                                    .computeIfAbsent(wanted, ignored -> new HashSet<>()).add(year);
                            accepted.add(new String[]{type, wanted, year, backdrop});
                        }
                        Map<String, Model.Entry> movieMatches = chooseMany(movies, wantedMovies);
                        Map<String, Model.Entry> seriesMatches = chooseMany(series, wantedSeries);
                        // Walks the picks in feed order and stops at five. The selected set skips
                        // a repeat of the same type, title and year so one entry is not added
                        // twice.
                        for (String[] pick : accepted) {
                            if (found.size() >= 5) break;
                            String key = pick[1] + ":" + pick[2];
                            Model.Entry match = pick[0].equals("tv")
                                    ? seriesMatches.get(key) : movieMatches.get(key);
                            if (match == null || !selected.add(pick[0] + ":" + key)) continue;
                            // Sets the backdrop on the catalogue entry object itself, not on a
                            // copy.
                            match.backdrop = pick[3];
                            found.add(match);
                        }
                    }
                } catch (OutOfMemoryError ignored) {
                    // Running out of memory discards partial results, so the callback receives an
                    // empty list.
                    found.clear();
                } catch (Exception e) {
                    Log.w("RivalWeekly", "Weekly metadata unavailable: "
                            + e.getClass().getSimpleName());
                } finally {
                    if (connection != null) connection.disconnect();
                    // The flag is cleared before the callback runs.
                    LOADING.set(false);
                }
                Log.i("RivalWeekly", "Matched weekly titles: " + found.size());
                // The callback runs on the worker thread, not the caller's thread.
                callback.accept(found);
            });
        } catch (RejectedExecutionException ignored) {
            // The pool refused the task, so the flag is released here and the caller gets an empty
            // list on its own thread.
            LOADING.set(false);
            callback.accept(Collections.emptyList());
        }
    }
}
