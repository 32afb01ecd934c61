/*
 * Decides whether a request URL may be fetched for a given playback base URL. Bases on other hosts
 * are always allowed; bases on the checked host require the request to match it and to stay under
 * its live path.
 */
package tv.gartedex.ultra;

import java.net.URI;

final class PlaybackGatewayPolicy {
    private PlaybackGatewayPolicy() {}

    static boolean allows(String base, String request) {
        try {
            URI b = new URI(base), r = new URI(request);
            // Any other base host is not restricted by this check.
            if (!"stream.provider.example".equalsIgnoreCase(b.getHost())) return true;
            if (b.getRawUserInfo() != null || r.getRawUserInfo() != null
                    || !b.getScheme().equalsIgnoreCase(r.getScheme())
                    || !b.getHost().equalsIgnoreCase(r.getHost()) || port(b) != port(r)) return false;
            // The request must stay under the base's last "/live/" segment without dot segments
            String path = b.getRawPath(); int live = path == null ? -1 : path.lastIndexOf("/live/");
            if (live < 0) return false;
            // For a base path "/a/live/index.m3u8" the namespace is "/a/live/", so
            // "/a/live/seg1.ts" passes and "/a/other.ts" fails.
            String namespace = path.substring(0, live) + "/live/";
            String requestPath = r.getRawPath();
            if (requestPath == null || !requestPath.startsWith(namespace)) return false;
            for (String segment : r.getPath().split("/")) if (segment.equals(".") || segment.equals("..")) return false;
            return true;
        } catch (Exception ignored) { return false; }
    }

    private static int port(URI url) {
        if (url.getPort() != -1) return url.getPort();
        return "https".equalsIgnoreCase(url.getScheme()) ? 443 : 80;
    }
}
