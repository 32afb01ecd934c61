/*
 * Removes a leading region prefix and trailing quality tags from a channel label, for display
 * only.
 */
package tv.gartedex.ultra;

public final class ChannelDisplay {

    private ChannelDisplay() {}

    /** Presentation-only cleanup for noisy provider labels such as 'UK |' prefixes and quality tags. */
    public static String clean(String raw) {
        if (raw == null) return "Unnamed channel";
        String clean = raw.trim()
                .replaceFirst("(?i)^(UK|GB|UNITED KINGDOM|ENG)\\s*[:|\\-]\\s*", "")
                // Strip trailing quality/codec tags, also several separated ones.
                .replaceFirst("(?i)\\s*([|\\-:]\\s*)?(FHD|UHD|4K|HD|SD|HEVC|H265|50FPS|60FPS)(\\s*([|\\-:]\\s*(FHD|UHD|4K|HD|SD|HEVC|H265|50FPS|60FPS)))*\\s*$", "");
        // "UK | BBC One HD" becomes "BBC One"; a label that would end up empty, such as "HD", is
        // returned unchanged, untrimmed.
        return clean.trim().isEmpty() ? raw : clean.trim();
    }
}
