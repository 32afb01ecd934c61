/*
 * Keeps discovery data, namely recently used live channels and followed teams, in a preferences
 * file per account. The file is named by a SHA-256 hex digest of the mode and the account
 * identity. Each recent channel is a long timestamp under "recent." plus a digest of the channel's
 * id and URL. `used` writes them and trims to 24; `recent` reads them back newest first, capped at
 * 24.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DiscoveryState {
    private DiscoveryState() { }

    /**
     * Returns 64 lowercase hex characters; the checked exception is rethrown unchecked.
     */
    static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) {
                int v = b & 0xff;
                // High nibble first, then low nibble, one pair per byte.
                out.append("0123456789abcdef".charAt(v >>> 4)).append("0123456789abcdef".charAt(v & 15));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * In m3u mode only the playlist value counts; otherwise server and user, joined by newlines so
     * adjacent fields cannot merge.
     */
    static String scope(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gartedex_account", Context.MODE_PRIVATE);
        String mode = prefs.getString("mode", "");
        String identity = "m3u".equals(mode)
                ? prefs.getString("m3u", "")
                : prefs.getString("server", "") + "\n" + prefs.getString("user", "");
        return digest(mode + "\n" + identity);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gartedex_discovery_" + scope(context), Context.MODE_PRIVATE);
    }

    /**
     * Entries that are not live get the empty string, giving the bare key "recent.", which `used`
     * never writes.
     */
    static String channel(Model.Entry entry) {
        return "live".equals(entry.type) ? digest(entry.id + "\n" + entry.url) : "";
    }

    @SuppressWarnings("unchecked")
    static List<Model.Entry> recent(Context context, List<Model.Entry> channels) {
        Map<String, ?> values = prefs(context).getAll();
        ArrayList<Model.Entry> out = new ArrayList<>();
        // Without any "recent." key the method returns an empty list before hashing every channel.
        boolean initialised = false;
        for (String key : values.keySet()) {
            if (key.startsWith("recent.")) { initialised = true; break; }
        }
        if (!initialised) return out;
        for (Model.Entry channel : channels) {
            Object time = values.get("recent." + channel(channel));
            // Only channels with a stored Long are kept, so the casts in the sort cannot fail.
            if (time instanceof Long) out.add(channel);
        }
        out.sort((a, b) -> Long.compare((Long) values.get("recent." + channel(b)),
                (Long) values.get("recent." + channel(a))));
        // Copies the sublist so the caller gets an independent list of at most 24.
        return new ArrayList<>(out.subList(0, Math.min(24, out.size())));
    }

    static void used(Context context, Model.Entry channel) {
        if (!"live".equals(channel.type)) return;
        SharedPreferences prefs = prefs(context);
        String key = "recent." + channel(channel);
        ArrayList<String> recent = new ArrayList<>();
        for (String existing : prefs.getAll().keySet()) {
            // Collects every other recent key; the current channel is excluded so re-using it only
            // refreshes its time.
            if (existing.startsWith("recent.") && !existing.equals(key)) recent.add(existing);
        }
        recent.sort((a, b) -> Long.compare(prefs.getLong(b, 0), prefs.getLong(a, 0)));
        // Keep the new entry strictly newest even if the clock went backwards.
        long time = System.currentTimeMillis();
        // Example: the newest stored time is 1000 and the clock reads 900, so the new time is
        // 1001.
        for (String existing : recent) time = Math.max(time, prefs.getLong(existing, 0) + 1);
        SharedPreferences.Editor editor = prefs.edit().putLong(key, time);
        // The list is newest first, so indexes from 23 onward are the oldest; 23 others plus the
        // new key keeps 24, matching the cap in `recent`.
        for (int i = 23; i < recent.size(); i++) editor.remove(recent.get(i));
        editor.apply();
    }

    static Set<String> followed(Context context) {
        // Returns a copy, since the set returned by `getStringSet` must not be modified.
        return new HashSet<>(prefs(context).getStringSet("teams", Collections.emptySet()));
    }

    static void follow(Context context, Set<String> teams) {
        // Stores a copy, so later changes to the caller's set are not saved.
        prefs(context).edit().putStringSet("teams", new HashSet<>(teams)).apply();
    }
}
