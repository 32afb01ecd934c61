/*
 * Rewrites https artwork URLs from two fixed hosts into a poster URL built from a tt-prefixed id
 * found in the path. Any other URL, a URL without such an id, or one that fails to parse is
 * returned unchanged, and null becomes "".
 */
package tv.gartedex.ultra;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewrites artwork from known HTTPS hosts to a poster URL keyed by the IMDb id in its path. */
final class PosterArtworkPolicy {
    /**
     * Matches "tt" plus 5 to 12 digits as a whole path segment or before a dot; "/x/tt1234567.jpg"
     * yields tt1234567, while "/xtt1234567" does not match.
     */
    private static final Pattern IMDB = Pattern.compile("(?:^|/)(tt[0-9]{5,12})(?:[/.]|$)");
    static String preferred(String source) {
        if (source == null) return "";
        try {
            URI uri = new URI(source);
            String host = uri.getHost();
            // Rewrites only https URLs without user info, and only for the two listed hosts.
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null && host != null
                    && (host.equalsIgnoreCase("images.metahub.space")
                    || host.equalsIgnoreCase("v3-cinemeta.strem.io"))) {
                Matcher matcher = IMDB.matcher(uri.getPath() == null ? "" : uri.getPath());
                if (matcher.find()) return "https://btttr.cc/poster/imdb/poster-default/"
                        + matcher.group(1) + ".jpg?tag=none";
            }
        } catch (URISyntaxException ignored) {
        }
        return source;
    }
}
