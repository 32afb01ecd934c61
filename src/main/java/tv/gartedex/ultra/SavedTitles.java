/*
 * Keeps the movies and series saved to My Library in a private SharedPreferences file, one key
 * per title formed as "type:id" like WatchHistory, holding the time it was saved. toggle adds or
 * removes a title, contains reads one, and list rebuilds a newest-first list of saved titles that
 * are still in the current catalogue.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SavedTitles {
    private SavedTitles() {}

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences("gartedex_saved_titles", Context.MODE_PRIVATE);
    }

    /** For example, type "movie" and id "42" give "movie:42". */
    private static String key(Model.Entry entry) {
        return entry.type + ":" + entry.id;
    }

    static boolean contains(Context c, Model.Entry entry) {
        return store(c).contains(key(entry));
    }

    /** Unsaving removes the key, and apply() saves asynchronously. */
    static void toggle(Context c, Model.Entry entry) {
        SharedPreferences prefs = store(c);
        String key = key(entry);
        if (prefs.contains(key)) prefs.edit().remove(key).apply();
        else prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * Ids come from stripping the type prefix, so "series:7" gives "7". Each must resolve through
     * CatalogueLookup in the matching list; titles the provider no longer lists are left out but
     * stay saved.
     */
    static List<Model.Entry> list(Context c, List<Model.Entry> movies, List<Model.Entry> series) {
        Map<String, ?> all = store(c).getAll();
        List<String> names = new ArrayList<>(all.keySet());
        // Comparing b before a puts the newest saved first.
        names.sort((a, b) -> Long.compare((Long) all.get(b), (Long) all.get(a)));
        List<Model.Entry> result = new ArrayList<>();
        for (String name : names) {
            String type = name.startsWith("movie:") ? "movie"
                    : name.startsWith("series:") ? "series" : "";
            if (type.isEmpty()) continue;
            Model.Entry found = CatalogueLookup.find("movie".equals(type) ? movies : series,
                    name.substring(type.length() + 1));
            if (found != null) result.add(found);
        }
        return result;
    }
}
