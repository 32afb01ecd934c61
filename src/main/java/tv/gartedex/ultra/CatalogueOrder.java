/*
 * Orders catalogue entries newest first and returns the order as an array of source indexes,
 * exposed through a read-only list view rather than a copied list. Each entry gets a numeric
 * release key from its year field, or from a bracketed year in its name; ties fall back to the
 * added value and then to the name. Up to four recent results are cached, keyed by the identity of
 * the source list, so sorting the same list again returns the stored positions instead of sorting
 * anew.
 */
package tv.gartedex.ultra;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CatalogueOrder {

    // Recently sorted lists with their newest-first positions; at most four are kept.
    private static final ArrayDeque<Sorted> NEWEST = new ArrayDeque<>();
    /**
     * Matches a standalone four-digit year from 1900 to 2099 anywhere in the text.
     */
    private static final Pattern YEAR = Pattern.compile("\\b(?:19|20)\\d{2}\\b");
    private static final Pattern TITLE_YEAR = Pattern.compile("[\\[(]((?:19|20)\\d{2})[\\])]");
    private static final Pattern RELEASE_DATE = Pattern.compile("(?:19|20)\\d{2}-\\d{2}-\\d{2}.*");

    private CatalogueOrder() {}

    /**
     * Reads the source live, so index i returns source.get(positions[i]); AbstractList supplies no
     * set, add or remove, so the view cannot be changed.
     */
    private static List<Model.Entry> view(final List<Model.Entry> source, final int[] positions) {
        return new AbstractList<Model.Entry>() {
            @Override
            public int size() {
                return positions.length;
            }

            @Override
            public Model.Entry get(int index) {
                return source.get(positions[index]);
            }
        };
    }

    /**
     * Yields a yyyymmdd number: "2021-07-15 20:00" gives 20210715, "Released 1999" gives 19990101,
     * and a name such as "Film (2005)" gives 20050101. With no date at all it returns 0, which
     * sorts last when newest comes first.
     */
    static long releaseKey(Model.Entry entry) {
        String value = entry.year == null ? "" : entry.year.trim();
        if (RELEASE_DATE.matcher(value).matches()) {
            // matches() requires the full date prefix, so the first ten characters always exist
            // here.
            return Long.parseLong(value.substring(0, 10).replace("-", ""));
        }
        Matcher yearMatcher = YEAR.matcher(value);
        if (yearMatcher.find()) {
            return Long.parseLong(yearMatcher.group()) * 10_000L + 101L;
        }
        Matcher titleYearMatcher = TITLE_YEAR.matcher(entry.name != null ? entry.name : "");
        if (titleYearMatcher.find()) {
            return Long.parseLong(titleYearMatcher.group(1)) * 10_000L + 101L;
        }
        return 0L;
    }

    static List<Model.Entry> newest(List<Model.Entry> source) {
        return view(source, newestPositions(source));
    }

    static int[] newestPositions(List<Model.Entry> source) {
        synchronized (NEWEST) {
            for (Iterator<Sorted> iterator = NEWEST.iterator(); iterator.hasNext();) {
                Sorted sorted = iterator.next();
                List<Model.Entry> cached = sorted.source.get();
                // A cached order is reused only while its list is the same object and still has
                // the same size; entries whose list has been collected are dropped on the way.
                if (cached == null || (cached == source && sorted.positions.length != source.size())) {
                    iterator.remove();
                    continue;
                }
                if (cached == source) return sorted.positions;
            }
        }
        // Keys are parsed once per index up front, so the comparator never re-runs the regular
        // expressions.
        long[] keys = new long[source.size()];
        Integer[] order = new Integer[source.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
            keys[i] = releaseKey(source.get(i));
        }
        // Sorts by key descending, then by added descending, then by name ascending ignoring case;
        // String.valueOf turns a null name into "null".
        Arrays.sort(order, (ai, bi) -> {
            Model.Entry a = source.get(ai), b = source.get(bi);
            int primary = Long.compare(keys[bi], keys[ai]);
            if (primary == 0) primary = Long.compare(b.added, a.added);
            if (primary != 0) {
                return primary;
            }
            return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
        });

        int[] positions = new int[order.length];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = order[i];
        }
        synchronized (NEWEST) {
            // Keeps at most four cached sorts by evicting the oldest before adding.
            if (NEWEST.size() >= 4) {
                NEWEST.removeFirst();
            }
            NEWEST.addLast(new Sorted(source, positions));
        }
        return positions;
    }

    private static final class Sorted {
        final WeakReference<List<Model.Entry>> source;
        final int[] positions;

        Sorted(List<Model.Entry> source, int[] positions) {
            this.source = new WeakReference<>(source);
            this.positions = positions;
        }
    }
}
