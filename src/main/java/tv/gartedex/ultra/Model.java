/*
 * Mutable data holders for catalogue entries and episodes, with public fields read directly by the
 * screens. Fields set by the constructor may be null, while the optional text fields start as "",
 * which is why readers pass them through a null-tolerant trim before testing.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.List;

public final class Model {
    private Model() { }

    public static class Entry {
        public String id, name, category, logo, url, type, extension;
        public String seriesId;
        public String epgId = "";
        public String description = "";
        public String backdrop = "";
        public String year = "";
        public String rating = "";
        public String previewUrl = "";
        public String cast = "";
        public String director = "";
        public String genre = "";
        public String duration = "";
        public long added = 0;
        public int channelNumber = 0;
        /**
         * The reference is final and the list starts empty, but its contents can still be changed.
         */
        public final List<String> backups = new ArrayList<>();

        public Entry(String id, String name, String category, String logo, String url, String type) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.logo = logo;
            this.url = url;
            this.type = type;
        }
        /**
         * Returns the name, which is what adapters or logs show when they print an entry.
         */
        @Override public String toString() { return name; }
    }

    /**
     * Season and number are free-form strings; the detail screen groups episodes by trimmed season
     * text.
     */
    public static class Episode {
        public String name, url, series, season, number;
        public String epgId = "";
        public String description = "";
        public String image = "";
        public String duration = "";

        public Episode(String name, String url, String series, String season, String number) {
            this.name = name;
            this.url = url;
            this.series = series;
            this.season = season;
            this.number = number;
        }
    }
}
