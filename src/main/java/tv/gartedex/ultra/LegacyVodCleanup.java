/*
 * Runs a one-time migration: unless the provider_vod_v1 flag is set, it clears the addon
 * connection preferences and deletes the managed-library cache tree. The flag is written only when
 * deletion fully succeeds, so a partial failure repeats both steps on the next run.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

final class LegacyVodCleanup {
    static void run(Context context) {
        SharedPreferences migration = context.getSharedPreferences("gartedex_migrations", Context.MODE_PRIVATE);
        if (migration.getBoolean("provider_vod_v1", false)) return;
        context.getSharedPreferences("gartedex_addon_connection_v1", Context.MODE_PRIVATE)
                .edit().clear().apply();
        if (remove(new File(context.getCacheDir(), "managed-library")))
            migration.edit().putBoolean("provider_vod_v1", true).apply();
    }

    /**
     * Deletes depth-first, treating a missing file as removed and stopping at the first entry that
     * cannot be deleted.
     */
    private static boolean remove(File file) {
        if (!file.exists()) return true;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) if (!remove(child)) return false;
        return file.delete();
    }
}
