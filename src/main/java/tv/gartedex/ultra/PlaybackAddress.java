/*
 * Turns one exact playback URL shape into its scheme-and-host root and returns any other input
 * unchanged, including input that fails to parse.
 */
package tv.gartedex.ultra;

import java.net.URI;

final class PlaybackAddress {
    private PlaybackAddress() {}

    static String onDemandBase(String source) {
        try {
            URI url = new URI(source);
            String path = url.getPath();
            while (path != null && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if ("https".equalsIgnoreCase(url.getScheme()) && "stream.provider.example".equalsIgnoreCase(url.getHost())
                    && "/control/play352".equals(path) && url.getRawQuery() == null
                    && url.getRawFragment() == null && url.getRawUserInfo() == null) {
                // Reduce to scheme and host without the trailing slash
                String root = url.resolve("/").toString();
                return root.substring(0, root.length() - 1);
            }
        } catch (Exception ignored) {}
        return source;
    }
}
