/*
 * Rewrites image.tmdb.org artwork URLs to a requested width segment. Any URL it does not recognize
 * comes back unchanged, and null becomes an empty string.
 */
package tv.gartedex.ultra;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Derives sized TMDB image URLs by rewriting the URL only. */
final class ArtworkQuality {
	private ArtworkQuality() {}

	/** Poster URL at width 780. */
	static String poster(String source) { return withSize("w780", source); }

	/** Backdrop URL at width 1280. */
	static String backdrop(String source) { return withSize("w1280", source); }

	/** Rewrites the size segment of http(s) image.tmdb.org image paths; other URLs pass through unchanged. */
	private static String withSize(String requestedSize, String source) {
		if (source == null) return "";
		try {
			URI uri = new URI(source);
			if (!"image.tmdb.org".equalsIgnoreCase(uri.getHost()) ||
				!("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) return source;
			String path = uri.getRawPath();
			if (path == null || !path.matches("/t/p/(w[0-9]+|original)/.+") ||
				!path.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|webp)$")) return source;
			// The replacement runs on the whole URL string, so only the first matching segment
			// changes.
			return source.replaceFirst("/t/p/(w[0-9]+|original)/", "/t/p/" + requestedSize + "/");
		} catch (URISyntaxException ignored) { return source; }
	}
}
