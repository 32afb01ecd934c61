/*
 * Sizes Glide's memory cache and bitmap pool from the app's maximum heap, with lower caps on
 * constrained devices; no components are registered.
 */
package tv.gartedex.ultra;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

/** Caps Glide's memory cache and bitmap pool, tighter on memory-constrained devices. */
public final class RivalArtworkModule implements GlideModule {
  @Override public void applyOptions(Context context, GlideBuilder builder) {
    long maxHeap = Runtime.getRuntime().maxMemory();
    boolean constrained = ArtworkMemory.constrained(context);
    // Each cap is the smaller of a heap fraction and a MiB limit (shift by 20 gives bytes): a 128
    // MiB heap gives about 10.7 MiB, below 12.
    builder.setMemoryCache(new LruResourceCache(Math.min(maxHeap / 12L, (constrained ? 6L : 12L) << 20)));
    builder.setBitmapPool(new LruBitmapPool(Math.min(maxHeap / 24L, (constrained ? 3L : 6L) << 20)));
  }
  @Override public void registerComponents(Context context, Glide glide, Registry registry) {}
}
