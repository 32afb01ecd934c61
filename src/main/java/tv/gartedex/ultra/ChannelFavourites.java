/*
 * Stores favourite channel flags in private SharedPreferences under a hex hash of the account's
 * server (or m3u when no server is stored), the user and the entry id, so each account keeps its
 * own favourites. toggle flips one flag, contains reads one, and filter reads all flags once and
 * keeps the marked entries in source order.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ChannelFavourites {
    private static final String PREFS = "gartedex_channel_favourites";

    private ChannelFavourites() {}

    private static String key(Context context, String id) {
        SharedPreferences account = context.getSharedPreferences("gartedex_account", Context.MODE_PRIVATE);
        String scope = account.getString("server", account.getString("m3u", ""))
                + "|" + account.getString("user", "") + "|" + id;
        return Integer.toHexString(scope.hashCode());
    }

    public static boolean contains(Context context, Model.Entry entry) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(key(context, entry.id), false);
    }

    public static void toggle(Context context, Model.Entry entry) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String scoped = key(context, entry.id);
        // Unfavouriting writes false rather than removing the key, and apply() saves
        // asynchronously.
        prefs.edit().putBoolean(scoped, !prefs.getBoolean(scoped, false)).apply();
    }

    public static List<Model.Entry> filter(Context context, List<Model.Entry> source) {
        ArrayList<Model.Entry> out = new ArrayList<>();
        Map<String, ?> all = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        // With no stored flags at all, the account lookup is skipped.
        if (all.isEmpty()) return out;
        SharedPreferences account = context.getSharedPreferences("gartedex_account", Context.MODE_PRIVATE);
        // This must build the same scope string as key(), or stored flags will no longer match
        // their entries.
        String scope = account.getString("server", account.getString("m3u", ""))
                + "|" + account.getString("user", "") + "|";
        for (Model.Entry entry : source) {
            // Only a stored true counts; false or missing keys leave the entry out.
            if (Boolean.TRUE.equals(all.get(Integer.toHexString((scope + entry.id).hashCode())))) {
                out.add(entry);
            }
        }
        return out;
    }
}
