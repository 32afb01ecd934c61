/*
 * Stores which channels the user hid, in a private preferences file, under keys made of an account
 * prefix plus a hash of the channel's identity. A stored true means hidden; a missing key or false
 * means visible. The account prefix and the choice between URL and id both come from the
 * "gartedex_account" preferences. Each write bumps an in-memory revision counter. `snapshot` and
 * `visible` read all flags once and then filter without further preference reads.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/** Remembers channels hidden by the user for this logged-in provider. */
public final class ChannelVisibility {
    private ChannelVisibility() { }

    private static final String STORE = "gartedex_channel_visibility";
    /**
     * Process-local change counter: it starts at zero, is not persisted, and rises after each
     * `setVisible` or `showAll`.
     */
    private static final AtomicLong REVISION = new AtomicLong();

    static long revision() {
        return REVISION.get();
    }

    /**
     * Hex hash of the playlist value in m3u mode, or of "server|user" otherwise, followed by "."
     * so that one prefix never matches another prefix that merely begins with it.
     */
    private static String provider(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gartedex_account", Context.MODE_PRIVATE);
        boolean m3u = "m3u".equals(prefs.getString("mode", ""));
        String account = (m3u
                ? prefs.getString("m3u", "")
                : prefs.getString("server", "")) + "|" + (m3u ? "" : prefs.getString("user", ""));
        return Integer.toHexString(account.hashCode()) + ".";
    }

    /**
     * In m3u mode the URL identifies the channel, falling back to the id when the URL is null; a
     * null identity hashes as the empty string.
     */
    private static String channelKey(String provider, Model.Entry entry, boolean m3u) {
        String identity = m3u ? entry.url : entry.id;
        if (identity == null) identity = entry.id;
        return provider + Integer.toHexString((identity == null ? "" : identity).hashCode());
    }

    private static boolean isM3u(Context context) {
        return "m3u".equals(context.getSharedPreferences("gartedex_account", Context.MODE_PRIVATE).getString("mode", ""));
    }

    public static boolean isVisible(Context context, Model.Entry entry) {
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // A missing key reads as false, so channels never touched are visible.
        return !prefs.getBoolean(channelKey(provider(context), entry, isM3u(context)), false);
    }

    public static void setVisible(Context context, Model.Entry entry, boolean visible) {
        // Showing a channel writes false instead of removing its key.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putBoolean(channelKey(provider(context), entry, isM3u(context)), !visible)
                .apply();
        // `apply` updates the in-memory preferences at once, so a reader reacting to the new
        // revision already sees the change.
        REVISION.incrementAndGet();
    }

    /** Reads preferences once for a complete scan; later edits are not seen by the returned predicate. */
    static Predicate<Model.Entry> snapshot(Context context) {
        String provider = provider(context);
        boolean m3u = isM3u(context);
        Map<String, ?> hidden = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getAll();
        // Only an actual Boolean true hides an entry; missing or non-boolean values count as
        // visible.
        return entry -> !Boolean.TRUE.equals(hidden.get(channelKey(provider, entry, m3u)));
    }

    public static List<Model.Entry> visible(Context context, List<Model.Entry> entries) {
        String provider = provider(context);
        Map<String, ?> hidden = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getAll();
        boolean m3u = isM3u(context);
        // Keeps the input order of the entries that stay.
        ArrayList<Model.Entry> visible = new ArrayList<>(entries.size());
        for (Model.Entry entry : entries) {
            if (!Boolean.TRUE.equals(hidden.get(channelKey(provider, entry, m3u)))) {
                visible.add(entry);
            }
        }
        return visible;
    }

    public static void showAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String provider = provider(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys carrying this account's prefix are removed, so other accounts' hidden channels
        // survive.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(provider)) editor.remove(key);
        editor.apply();
        REVISION.incrementAndGet();
    }
}
