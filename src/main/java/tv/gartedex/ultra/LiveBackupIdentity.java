/*
 * Reduces a channel name to a comparison key: lowercased, with quality, backup and feed tokens
 * blanked, other characters collapsed to single spaces, then trimmed; null gives "". For example
 * "Arena One HD Backup" becomes "arena one".
 */
package tv.gartedex.ultra;

import java.util.Locale;

final class LiveBackupIdentity {
    private LiveBackupIdentity() {
    }

    static String of(String rawName) {
        if (rawName == null) return "";
        return rawName
                .toLowerCase(Locale.UK)
                .replaceAll("\\b(backup|bkp|bkup|source ?[1-9]|feed ?[1-9]|"
                        + "fhd|uhd|hd|sd|hevc|h265|h264|4k|8k|hdr|"
                        + "50fps|60fps|3840p|2160p|1080p|720p|576p|480p)\\b", " ")
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }
}
