/*
 * Wraps Glide so poster requests first try the URL chosen by PosterArtworkPolicy. When that URL
 * differs from the source, a failed load falls back to ArtworkQuality.poster(source), fit-centred
 * and decoded as ARGB_8888.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;

/** Loads the preferred poster artwork, falling back to the source artwork when it was substituted. */
final class PosterArtwork {
    static RequestBuilder<Drawable> load(Context context, String source) {
        return load(Glide.with(context), source);
    }

    static RequestBuilder<Drawable> load(RequestManager glide, String source) {
        String preferred = PosterArtworkPolicy.preferred(source);
        RequestBuilder<Drawable> request = glide.load(preferred);
        // A null source counts as "", matching what preferred() returns for null, so a null source
        // gets no fallback request.
        if (!preferred.equals(source == null ? "" : source)) {
            request = request.error(glide.load(ArtworkQuality.poster(source)).fitCenter()
                    .format(DecodeFormat.PREFER_ARGB_8888).dontAnimate());
        }
        return request;
    }
}
