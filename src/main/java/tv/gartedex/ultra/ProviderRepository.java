/*
 * Connects to an IPTV-style provider over HTTP and turns its JSON player API, XMLTV guide and M3U
 * playlists into Model.Entry, Model.Episode and Programme objects. Every player API URL carries
 * the username and password as query parameters. Whole-body calls go through fetch, which caps the
 * size and can enforce a deadline. The large catalogues are streamed through JsonReader so that
 * only whitelisted fields are kept. authenticate fills outputFormats, and load for live channels
 * reads that list to build stream URLs, so authenticate has to run first. Two caches share state
 * across calls: the series episode cache, locked on its own map, and the sports guide fields,
 * guarded by the synchronized sportsGuide methods.
 */
package tv.gartedex.ultra;

import android.os.SystemClock;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderRepository {
    /**
     * Keys outside this set are skipped while a catalogue is streamed, so they never reach the
     * JSONObject that load reads from.
     */
    private static final Set<String> CATALOG_FIELDS = new HashSet<>(Arrays.asList(
        "epg_channel_id", "stream_id", "series_id", "name", "category_id", "cover", "stream_icon",
        "container_extension", "num", "direct_source", "releaseDate", "release_date", "releasedate",
        "year", "rating", "added", "last_modified", "genre", "duration", "preview_url",
        "backdrop_path"
    ));
    /**
     * base is the server URL after trimming, with no trailing slash; videoBase is derived from it
     * and is used only for movie and episode URLs.
     */
    private final String base, username, password, videoBase;
    /**
     * Holds only "ts" and/or "m3u8", lowercased and deduplicated, in the order the provider listed
     * them; authenticate rebuilds it on each call.
     */
    private final List<String> outputFormats = new ArrayList<>();
    /**
     * The third constructor argument turns on access order, so each get moves an entry to the end;
     * removeEldestEntry then evicts the least recently used series once a seventh is added. The
     * map itself is not synchronized, so browseEpisodes locks on it.
     */
    private final Map<Model.Entry, BrowseEpisodes> browseCache =
        new java.util.LinkedHashMap<Model.Entry, BrowseEpisodes>(8, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Model.Entry, BrowseEpisodes> eldest) {
                return size() > 6;
            }
        };
    /**
     * Cached sports guide, the channel selection it was built for, the HTTP validators and an
     * expiry in epoch seconds; only the synchronized sportsGuide methods touch these fields.
     */
    private Map<String, List<Programme>> sportsCombined;
    private String sportsSelection = "", sportsTag = "";
    private long sportsModified, sportsValidUntil;

    public ProviderRepository(String server, String user, String pass) {
        String clean = server.trim();
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        if (!clean.startsWith("https://") && !clean.startsWith("http://")) throw new IllegalArgumentException("Server must begin with http:// or https://");
        base = clean;
        videoBase = PlaybackAddress.onDemandBase(base);
        username = user; password = pass;
    }

    /**
     * Form-encodes the value, so a space becomes "+". UTF-8 is always available, so the catch only
     * wraps the checked exception.
     */
    private String enc(String v) { try { return java.net.URLEncoder.encode(v, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * api("") yields the bare account URL with no action parameter; api("get_vod_streams") appends
     * "&action=get_vod_streams".
     */
    private String api(String action) { return base + "/player_api.php?username=" + enc(username) + "&password=" + enc(password) + (action.isEmpty() ? "" : "&action=" + enc(action)); }

    /**
     * Defaults are a 7 s connect timeout, a 14 s timeout per read and a 35 MiB body cap, with no
     * overall deadline.
     */
    private String fetch(String url) throws IOException { return fetch(url, 7000, 14000, 35*1024*1024, 0); }
    /**
     * Reads the whole body into memory and returns it as UTF-8. When deadlineMs is positive, the
     * read timeout is shrunk before every read to the time left, rounded up to whole milliseconds
     * and kept between 1 and readMs. For example, with readMs 4000 and 1.5 ms left, (1_500_000 +
     * 999_999) / 1_000_000 gives 2 ms. The lower bound of 1 keeps the timeout from becoming 0,
     * which would mean no timeout at all.
     */
    private String fetch(String url, int connectMs, int readMs, int maxBytes, int deadlineMs) throws IOException {
        // With no deadline the value is Long.MAX_VALUE, and remaining is only consulted when
        // deadlineMs is positive.
        long deadline = deadlineMs > 0 ? System.nanoTime() + deadlineMs * 1_000_000L : Long.MAX_VALUE;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectMs); c.setReadTimeout(readMs); c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "GarteDexUltra/1.0 Android");
        try {
        // Any status other than 200 fails, with the code in the message.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Provider HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192]; int n;
            while (true) {
                long remaining = deadline - System.nanoTime();
                if (deadlineMs > 0) {
                    if (remaining <= 0) throw new SocketTimeoutException("Guide request deadline exceeded");
                    c.setReadTimeout((int) Math.max(1, Math.min(readMs,
                        (remaining + 999_999L) / 1_000_000L)));
                }
                if ((n = in.read(buf)) < 0) break;
                // Checked again after the read, because a single read can block for up to the
                // whole read timeout.
                if (deadlineMs > 0 && System.nanoTime() > deadline)
                    throw new SocketTimeoutException("Guide request deadline exceeded");
                out.write(buf, 0, n);
                // The cap is checked after writing, so the buffer can pass maxBytes by up to one
                // 8192-byte chunk before the exception.
                if (out.size() > maxBytes) throw new IOException("Provider response exceeds limit");
            }
            return out.toString("UTF-8");
        }
        } finally { c.disconnect(); }
    }

    /**
     * Fails with IOException unless user_info exists and its status equals "Active", ignoring
     * case.
     */
    public void authenticate() throws Exception {
        JSONObject user = new JSONObject(fetch(api(""))).optJSONObject("user_info");
        if (user == null || !"Active".equalsIgnoreCase(user.optString("status"))) throw new IOException("Account is not active");
        outputFormats.clear();
        JSONArray formats = user.optJSONArray("allowed_output_formats");
        if (formats != null) for (int i = 0; i < formats.length(); i++) {
            String format = formats.optString(i, "").toLowerCase(Locale.ROOT);
            // Input such as ["M3U8","rtmp","ts"] gives [m3u8, ts]; any other format is ignored.
            if (("ts".equals(format) || "m3u8".equals(format)) && !outputFormats.contains(format)) outputFormats.add(format);
        }
        // With no usable formats listed, both are assumed, ts first, so load always finds at least
        // one format.
        if (outputFormats.isEmpty()) { outputFormats.add("ts"); outputFormats.add("m3u8"); }
    }

    /**
     * Maps category id to name, with "Other" for a missing name. A repeated id keeps the last
     * name, and non-object elements are skipped.
     */
    private Map<String, String> categories(String action) throws Exception {
        Map<String, String> out = new HashMap<>();
        JSONArray a = new JSONArray(fetch(api(action)));
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i); if (o != null) out.put(o.optString("category_id"), o.optString("category_name", "Other"));
        }
        return out;
    }

    /**
     * Consumes exactly one object from the reader, which must be positioned at BEGIN_OBJECT.
     * nextString also reads numbers, so "num": 12 is stored as the string "12" and optInt converts
     * it later. Nested objects and nulls are skipped.
     */
    private JSONObject readCatalogObject(JsonReader reader) throws Exception {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (!CATALOG_FIELDS.contains(key)) { reader.skipValue(); continue; }
            JsonToken token = reader.peek();
            if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                String value = reader.nextString();
                // Text values are cut to 4096 characters, except the three URL fields, which stay
                // whole.
                if (value.length() > 4096 && !"direct_source".equals(key)
                    && !"stream_icon".equals(key) && !"cover".equals(key))
                    value = value.substring(0, 4096);
                object.put(key, value);
            } else if (token == JsonToken.BOOLEAN) {
                object.put(key, reader.nextBoolean());
            } else if (token == JsonToken.BEGIN_ARRAY && "backdrop_path".equals(key)) {
                JSONArray values = new JSONArray();
                reader.beginArray();
                for (int i = 0; reader.hasNext(); i++) {
                    if (i == 0 && reader.peek() == JsonToken.STRING) values.put(reader.nextString());
                    else reader.skipValue();
                }
                reader.endArray();
                object.put(key, values);
            } else reader.skipValue();
        }
        reader.endObject();
        return object;
    }

    /**
     * A kind of "live" or "movie" picks those actions, and any other kind is treated as series.
     * The response is streamed object by object. Each item is filtered by category and policy,
     * movies and series are deduplicated by id, playback URLs are built, and movies and series are
     * sorted by name ignoring case. Live channels keep the provider's order.
     */
    public List<Model.Entry> load(String kind) throws Exception {
        String catAction = kind.equals("live") ? "get_live_categories" : kind.equals("movie") ? "get_vod_categories" : "get_series_categories";
        String streamAction = kind.equals("live") ? "get_live_streams" : kind.equals("movie") ? "get_vod_streams" : "get_series";
        Map<String, String> categories = categories(catAction);
        List<Model.Entry> out = new ArrayList<>();
        // The list holds only the empty string, so the loop makes one request for the whole
        // catalogue and no category_id filter is added.
        List<String> streamCategories = new ArrayList<>(); streamCategories.add(""); Collections.sort(streamCategories);
        Set<String> seen = new HashSet<>();
        for (String streamCategory : streamCategories) {
        String url = api(streamAction) + (streamCategory.isEmpty() ? "" : "&category_id=" + enc(streamCategory));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(7000); c.setReadTimeout(14000); c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "GarteDexUltra/1.0 Android");
        try {
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Provider catalogue HTTP " + c.getResponseCode());
        try (InputStream input = c.getInputStream();
             JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)))) {
            // Every array element counts toward the limit, including skipped non-objects.
            int items = 0, maximumItems = kind.equals("live") ? 100000 : 250000;
            reader.beginArray();
            while (reader.hasNext()) {
                if (++items > maximumItems) throw new IOException("Provider catalogue exceeds safety limit");
                if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
                JSONObject o = readCatalogObject(reader);
                // An item with no category_id takes the loop's category, which here is the empty
                // string and maps to "Other".
                String cat = o.optString("category_id", streamCategory);
                if (!streamCategory.isEmpty() && !streamCategory.equals(cat)) continue;
                String categoryName = categories.getOrDefault(cat, "Other");
                // Live items are filtered by category name alone, and movies and series by
                // category name and title.
                if (kind.equals("live") && !UkCataloguePolicy.include(kind, categoryName)) continue;
                if (!kind.equals("live") && !ProviderVodPolicy.include(categoryName,
                    o.optString("name", ""))) continue;
                String id = o.optString(kind.equals("series") ? "series_id" : "stream_id");
                if (id.isEmpty()) continue;
                // Only movies and series are deduplicated, where the first item with an id wins;
                // live channels with repeated ids are all kept.
                if (!kind.equals("live") && !seen.add(id)) continue;
                // With no container_extension, movies default to mp4 and anything else to m3u8.
                String ext = o.optString("container_extension", kind.equals("movie") ? "mp4" : "m3u8");
                String liveBase = base + "/live/" + enc(username) + "/" + enc(password) + "/" + id + ".";
                // outputFormats.get(0) needs authenticate to have filled the list.
                String preferredLive = outputFormats.contains("ts") ? "ts" : outputFormats.get(0);
                // Series entries get an empty URL; their playable URLs come from episodes.
                String u = kind.equals("live") ? liveBase + preferredLive
                    : kind.equals("movie") ? videoBase + "/movie/" + enc(username) + "/" + enc(password) + "/" + id + "." + ext
                    : "";
                Model.Entry e = new Model.Entry(id, o.optString("name", "Untitled"), UkCataloguePolicy.label(kind, categoryName), o.optString(kind.equals("series") ? "cover" : "stream_icon"), u, kind);
                e.seriesId = kind.equals("series") ? id : null;
                e.extension = kind.equals("live") ? preferredLive : ext;
                if (kind.equals("live")) {
                    e.channelNumber = o.optInt("num", 0);
                    e.epgId = o.optString("epg_channel_id", "");
                }
                if (kind.equals("live")) {
                    // Each other allowed format becomes a backup. For example, formats [m3u8, ts]
                    // give ts as the main URL and .m3u8 as the backup.
                    for (String format : outputFormats) if (!format.equals(preferredLive)) e.backups.add(liveBase + format);
                    String direct = o.optString("direct_source", "");
                    // The direct source becomes a backup only when the gateway policy allows it.
                    if ((direct.startsWith("https://") || direct.startsWith("http://"))
                        && !direct.equals(u) && !e.backups.contains(direct)
                        && PlaybackGatewayPolicy.allows(u, direct)) e.backups.add(direct);
                }
                // Metadata already present in the catalogue listing.
                e.description = o.optString("plot", o.optString("description", ""));
                // optString falls back only when a key is missing, so the first key present wins
                // even if its value is empty.
                e.year = o.optString("releaseDate", o.optString("release_date",
                    o.optString("releasedate", o.optString("year", ""))));
                e.rating = o.optString("rating", "");
                // Takes the later of the two timestamps; a missing or non-numeric value counts as
                // 0.
                e.added = Math.max(o.optLong("added", 0), o.optLong("last_modified", 0));
                e.cast = o.optString("cast", o.optString("actors", ""));
                e.director = o.optString("director", ""); e.genre = o.optString("genre", "");
                e.duration = o.optString("duration", "");
                String preview = o.optString("preview_url", "");
                if (preview.startsWith("https://") || preview.startsWith("http://")) e.previewUrl = preview;
                // The array form uses its first element. A string is taken as is, without the
                // http(s) check that backdrop applies.
                Object xtreamBackdrop = o.opt("backdrop_path");
                if (xtreamBackdrop instanceof JSONArray && ((JSONArray) xtreamBackdrop).length() > 0)
                    e.backdrop = ((JSONArray) xtreamBackdrop).optString(0, "");
                else if (xtreamBackdrop instanceof String) e.backdrop = (String) xtreamBackdrop;
                out.add(e);
            }
            reader.endArray();
        }
        } finally { c.disconnect(); }
        }
        if (!kind.equals("live")) out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /**
     * Expects ids like "movie:123" or "series:45", which ask for get_vod_info&vod_id=123 or
     * get_series_info&series_id=45. Other shapes return an empty list without any network call.
     * The result holds at most one URL.
     */
    public List<String> landscapeArtwork(String entryId) throws Exception {
        int separator = entryId.indexOf(':');
        if (separator < 0) return Collections.emptyList();
        String kind = entryId.substring(0, separator), id = entryId.substring(separator + 1);
        // && binds tighter than ||, so this rejects any kind other than movie or series, and any
        // id that is not all digits.
        if (!"movie".equals(kind) && !"series".equals(kind) || !id.matches("[0-9]+")) return Collections.emptyList();
        String action = "movie".equals(kind) ? "get_vod_info" : "get_series_info";
        String selector = "movie".equals(kind) ? "&vod_id=" : "&series_id=";
        HttpURLConnection connection = (HttpURLConnection) new URL(
            api(action) + selector + enc(id)).openConnection();
        connection.setConnectTimeout(4_000); connection.setReadTimeout(5_000);
        connection.setRequestProperty("User-Agent", "GarteDexUltra/1.0 Android");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Artwork metadata unavailable");
            try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                new ArtworkInput(connection.getInputStream()), StandardCharsets.UTF_8)))) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // The scan stops at the first episodes key, so for a series the info object is
                    // used only when it comes before episodes in the stream.
                    if ("episodes".equals(name)) return Collections.emptyList();
                    if (!"info".equals(name) || reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue(); continue;
                    }
                    String backdrop = "";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (!"backdrop_path".equals(reader.nextName())) { reader.skipValue(); continue; }
                        if (reader.peek() == JsonToken.STRING) backdrop = reader.nextString();
                        else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // The first valid string in the array is kept, and later elements
                                // are skipped.
                                if (backdrop.isEmpty() && reader.peek() == JsonToken.STRING) {
                                    String candidate = reader.nextString();
                                    if (validArtwork(candidate)) backdrop = candidate;
                                } else reader.skipValue();
                            }
                            reader.endArray();
                        } else reader.skipValue();
                    }
                    reader.endObject();
                    // A string backdrop is validated only here, so an invalid one gives an empty
                    // list.
                    return validArtwork(backdrop) ? Collections.singletonList(backdrop) : Collections.emptyList();
                }
                return Collections.emptyList();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Accepts only non-null http(s) URLs of at most 4096 characters.
     */
    static boolean validArtwork(String value) {
        return value != null && value.length() <= 4096
            && (value.startsWith("https://") || value.startsWith("http://"));
    }

    /**
     * Returns the first valid array element, otherwise a valid string value, otherwise "".
     */
    static String backdrop(JSONObject value) {
        Object urls = value.opt("backdrop_path");
        if (urls instanceof JSONArray) {
            JSONArray array = (JSONArray) urls;
            for (int index = 0; index < array.length(); index++) {
                String candidate = array.optString(index, "");
                if (validArtwork(candidate)) return candidate;
            }
        }
        if (urls instanceof String && validArtwork((String) urls)) return (String) urls;
        return "";
    }

    // Caps the artwork metadata read at a fixed size.
    private static final class ArtworkInput extends FilterInputStream {
        int count;
        ArtworkInput(InputStream input) { super(input); }
        /**
         * The count is cumulative over both read methods, and the -1 returned at end of stream is
         * ignored because only positive counts are added.
         */
        private void add(int bytes) throws IOException {
            if (bytes > 0 && (count += bytes) > 512 * 1024) throw new IOException("Artwork metadata limit");
        }
        @Override public int read() throws IOException {
            int value = super.read(); if (value >= 0) add(1); return value;
        }
        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            // Each bulk read is limited to 8192 bytes, so the cap is crossed by at most that much
            // before the exception.
            int read = super.read(bytes, offset, Math.min(length, 8192)); add(read); return read;
        }
    }

    /**
     * Only movie entries are fetched; anything else, or a response without info, is returned
     * unchanged. The same object is updated in place, and each field is replaced only by a
     * non-blank value.
     */
    public Model.Entry movieDetails(Model.Entry entry) throws Exception {
        if (entry == null || !"movie".equals(entry.type)) return entry;
        JSONObject info = new JSONObject(fetch(api("get_vod_info") + "&vod_id=" + enc(entry.id)))
            .optJSONObject("info");
        if (info == null) return entry;
        String plot = info.optString("plot", info.optString("description", ""));
        entry.cast = firstAvailable(info, "cast", "actors", entry.cast);
        entry.director = firstAvailable(info, "director", "director_name", entry.director);
        entry.genre = firstAvailable(info, "genre", "genres", entry.genre);
        entry.duration = firstAvailable(info, "duration", "runtime", entry.duration);
        if (!plot.trim().isEmpty()) entry.description = plot;
        String rating = info.optString("rating", ""); if (!rating.trim().isEmpty()) entry.rating = rating;
        // This lookup prefers "releasedate" over "releaseDate", the reverse of the order load
        // uses.
        String releaseDate = info.optString("releasedate", info.optString("releaseDate", ""));
        if (!releaseDate.trim().isEmpty()) entry.year = releaseDate;
        String backdrop = backdrop(info); if (!backdrop.isEmpty()) entry.backdrop = backdrop;
        String preview = info.optString("preview_url", "");
        if (preview.startsWith("https://") || preview.startsWith("http://")) entry.previewUrl = preview;
        return entry;
    }

    /**
     * Values are trimmed first. For example, {"cast":" ","actors":"A"} gives "A", and two blank
     * values give the fallback.
     */
    private static String firstAvailable(JSONObject object, String first, String second, String fallback) {
        String value = object.optString(first, "").trim();
        if (value.isEmpty()) value = object.optString(second, "").trim();
        return value.isEmpty() ? fallback : value;
    }

    private static final class BrowseEpisodes {
        /**
         * elapsedRealtime is monotonic, so changes to the wall clock do not affect the age check.
         */
        final long fetched = SystemClock.elapsedRealtime();
        final List<Model.Episode> items;
        BrowseEpisodes(List<Model.Episode> items) { this.items = items; }
    }

    /**
     * Returns a cached list for the entry when it is younger than 120 s, otherwise calls episodes.
     * The network call runs outside the lock, so two callers can both fetch and the later put
     * wins. Callers share the returned list.
     */
    public List<Model.Episode> browseEpisodes(Model.Entry entry) throws Exception {
        synchronized (browseCache) {
            BrowseEpisodes cached = browseCache.get(entry);
            if (cached != null && SystemClock.elapsedRealtime() - cached.fetched < 120_000L)
                return cached.items;
        }
        List<Model.Episode> items = episodes(entry);
        // Empty responses are not cached.
        if (!items.isEmpty()) synchronized (browseCache) { browseCache.put(entry, new BrowseEpisodes(items)); }
        return items;
    }

    public List<Model.Episode> episodes(Model.Entry series) throws Exception {
        // seriesId is set by load only for series entries. The response's info object also updates
        // the series' metadata in place.
        JSONObject o = new JSONObject(fetch(api("get_series_info") + "&series_id=" + enc(series.seriesId)));
        JSONObject show = o.optJSONObject("info");
        if (show != null) {
            series.description = firstAvailable(show, "plot", "description", series.description);
            series.cast = firstAvailable(show, "cast", "actors", series.cast);
            series.director = firstAvailable(show, "director", "director_name", series.director);
            series.genre = firstAvailable(show, "genre", "genres", series.genre);
            // Falls back to rating_5based when rating is blank.
            series.rating = firstAvailable(show, "rating", "rating_5based", series.rating);
            series.year = firstAvailable(show, "releaseDate", "releasedate", series.year);
            String backdrop = backdrop(show); if (!backdrop.isEmpty()) series.backdrop = backdrop;
        }
        JSONObject seasons = o.optJSONObject("episodes");
        List<Model.Episode> out = new ArrayList<>();
        if (seasons == null) return out;
        List<String> keys = new ArrayList<>(); Iterator<String> it = seasons.keys(); while (it.hasNext()) keys.add(it.next());
        // Season keys sort numerically, so "2" comes before "10"; if a key is not a number, that
        // pair is compared as strings.
        keys.sort((a, b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (Exception e) { return a.compareTo(b); } });
        for (String key : keys) {
            JSONArray arr = seasons.optJSONArray(key); if (arr == null) continue;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i); if (e == null) continue;
                String id = e.optString("id"), ext = e.optString("container_extension", "mp4");
                if (id.isEmpty()) continue;
                String url = videoBase + "/series/" + enc(username) + "/" + enc(password) + "/" + id + "." + ext;
                // The defaults use the 1-based position in the season array, for example "Show •
                // Episode 3" and episode number "3".
                Model.Episode ep = new Model.Episode(e.optString("title", series.name + " • Episode " + (i + 1)), url, series.name, key, e.optString("episode_num", String.valueOf(i + 1)));
                JSONObject info = e.optJSONObject("info");
                if (info != null) {
                    ep.description = info.optString("plot", info.optString("description", ""));
                    ep.duration = info.optString("duration", "");
                    String image = info.optString("movie_image", info.optString("cover_big", ""));
                    if (image.startsWith("https://") || image.startsWith("http://")) ep.image = image;
                }
                out.add(ep);
            }
        }
        return out;
    }

    /**
     * Immutable. In sportsGuide, start is compared with times in epoch seconds.
     */
    public static final class Programme {
        public final String title, description; public final long start, end;
        public final String icon; public final boolean live;
        public Programme(String title, String description, long start, long end) {
            this(title, description, start, end, "", false);
        }
        public Programme(String title, String description, long start, long end, String icon, boolean live) {
            this.title = title; this.description = description; this.start = start; this.end = end;
            this.icon = icon; this.live = live;
        }
    }

    /**
     * Lowercase hex of SHA-256 over the base URL, a newline and the username, always 64
     * characters. The password is not part of the input.
     */
    String scheduleScope() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((base + "\n" + username).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // & 0xff stops sign extension, so byte -1 prints as "ff" rather than a negative value.
            for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    synchronized Map<String, List<Programme>> sportsGuide(List<Model.Entry> channels) throws Exception {
        return sportsGuide(channels, null);
    }

    /**
     * The channel ids and guide ids form the cache key. A cached guide is reusable only for the
     * same channels and before its expiry, and only then are ETag and If-Modified-Since sent. A
     * 304 returns the cached map; otherwise the guide is parsed again, gunzipping it if the
     * response says so.
     */
    synchronized Map<String, List<Programme>> sportsGuide(List<Model.Entry> channels,
            Consumer<Map<String, List<Programme>>> progressive) throws Exception {
        StringBuilder selected = new StringBuilder();
        for (Model.Entry channel : channels) {
            selected.append(channel.id).append('\n').append(channel.epgId).append('\n');
        }
        String selection = selected.toString();
        // Epoch seconds, matching sportsValidUntil.
        long now = System.currentTimeMillis() / 1000;
        boolean usableCache = sportsCombined != null && selection.equals(sportsSelection) && now < sportsValidUntil;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/xmltv.php?username="
            + enc(username) + "&password=" + enc(password)).openConnection();
        connection.setConnectTimeout(3_000); connection.setReadTimeout(4_000);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("User-Agent", "GarteDexUltra/1.0 Android");
        if (usableCache) {
            if (!sportsTag.isEmpty()) connection.setRequestProperty("If-None-Match", sportsTag);
            if (sportsModified > 0) connection.setIfModifiedSince(sportsModified);
        }
        try {
            int status = connection.getResponseCode();
            // A 304 without a usable cache falls through to the 200 check and fails.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && usableCache) return sportsCombined;
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Combined schedule unavailable");
            try (InputStream raw = connection.getInputStream();
                 InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                     ? new GZIPInputStream(raw) : raw) {
                Map<String, List<Programme>> parsed = SportsXmlGuide.read(input, channels, now, progressive);
                // The expiry is six hours, pulled earlier to the start of the fourth programme in
                // any list of exactly four. For example, now 1000 and a fourth start of 5000 give
                // an expiry of 5000.
                long expiry = now + 6 * 60 * 60;
                for (List<Programme> programmes : parsed.values())
                    if (programmes.size() == 4) expiry = Math.min(expiry, programmes.get(3).start);
                // The cache changes only after a full successful parse, so a failed refresh leaves
                // the old guide in place.
                sportsCombined = parsed; sportsSelection = selection; sportsValidUntil = expiry;
                sportsTag = SportsXmlGuide.limit(connection.getHeaderField("ETag"), 1024);
                // getLastModified returns 0 when the header is absent, and then If-Modified-Since
                // is not sent next time.
                sportsModified = connection.getLastModified();
                return parsed;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Only all-digit stream ids are queried, with at most four listings, a 2 s connect timeout, 4
     * s reads, a 1 MiB cap and a 6 s overall deadline.
     */
    public List<Programme> shortEpg(String streamId) throws Exception {
        if (streamId == null || !streamId.matches("[0-9]+")) return Collections.emptyList();
        JSONObject response = new JSONObject(fetch(api("get_short_epg") + "&stream_id=" + enc(streamId)
            + "&limit=4", 2_000, 4_000, 1024 * 1024, 6_000));
        JSONArray listings = response.optJSONArray("epg_listings");
        if (listings == null) return Collections.emptyList();
        List<Programme> out = new ArrayList<>();
        for (int index = 0; index < listings.length(); index++) {
            JSONObject listing = listings.optJSONObject(index); if (listing == null) continue;
            String title = decodeEpg(listing.optString("title", ""));
            // Listings whose decoded title is blank are dropped.
            if (title.trim().isEmpty()) continue;
            out.add(new Programme(title, decodeEpg(
                listing.optString("description", "")), listing.optLong("start_timestamp", 0),
                listing.optLong("stop_timestamp", 0), programmeIcon(listing),
                listing.optBoolean("is_live", false) || listing.optBoolean("live", false)));
        }
        return out;
    }

    /**
     * Tries to read the value as Base64. The decoded text is used only if it has no U+FFFD
     * replacement character and is not blank; otherwise, or if decoding throws, the original text
     * is returned.
     */
    private static String decodeEpg(String value) {
        if (value == null) return "";
        try {
            String decoded = new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
            return decoded.indexOf('\uFFFD') < 0 && !decoded.trim().isEmpty() ? decoded : value;
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * The icon may be a string or an object with src, with image and then programme_image as
     * fallbacks. Anything that is not http(s) becomes "".
     */
    private static String programmeIcon(JSONObject listing) {
        Object value = listing.opt("icon");
        if (value instanceof JSONObject) value = ((JSONObject) value).optString("src", "");
        String url = value instanceof String ? (String) value : "";
        if (url.isEmpty()) url = listing.optString("image", listing.optString("programme_image", ""));
        return url.startsWith("https://") || url.startsWith("http://") ? url : "";
    }

    /**
     * Streams the playlist line by line. Each #EXTINF line sets the pending name, group and logo,
     * and the next non-comment http(s) line becomes a live entry with ids counted from "1".
     */
    public static List<Model.Entry> loadM3uUrl(String urlString) throws Exception {
        if (urlString == null || !(urlString.startsWith("https://") || urlString.startsWith("http://")))
            throw new IOException("Invalid playlist URL");
        HttpURLConnection c = (HttpURLConnection) new URL(urlString).openConnection();
        c.setConnectTimeout(9000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "GarteDexUltra/1.0 Android");
        try {
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Playlist HTTP " + c.getResponseCode());
        List<Model.Entry> out = new ArrayList<>();
        String line, pendingName = null, pendingGroup = "Other", pendingLogo = "";
        int n = 0; long totalBytes = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
            c.getInputStream(), StandardCharsets.UTF_8), 16 * 1024)) {
            while ((line = r.readLine()) != null) {
                // Line lengths are counted in characters, without line terminators, so the 50 Mi
                // limit is approximate.
                if ((totalBytes += line.length()) > 50L * 1024 * 1024)
                    throw new IOException("Playlist exceeds safety limit");
                line = line.trim();
                if (line.startsWith("#EXTINF")) {
                    // The name is the text after the first comma, or "Channel" if there is none.
                    int comma = line.indexOf(','); pendingName = comma >= 0 ? line.substring(comma + 1).trim() : "Channel";
                    pendingGroup = attribute(line, "group-title", "Other"); pendingLogo = attribute(line, "tvg-logo", "");
                } else if (!line.isEmpty() && !line.startsWith("#") && pendingName != null) {
                    // A non-http(s) line drops the pending name, so that #EXTINF is never paired
                    // with a later URL.
                    if (!(line.startsWith("https://") || line.startsWith("http://"))) { pendingName = null; continue; }
                    // Only accepted entries count toward the 100000 limit.
                    if (++n > 100000) throw new IOException("Playlist contains too many entries");
                    out.add(new Model.Entry(String.valueOf(n), pendingName, pendingGroup, pendingLogo, line, "live"));
                    pendingName = null;
                }
            }
        }
        return out;
        } finally { c.disconnect(); }
    }

    /**
     * Follows the same pairing rules as loadM3uUrl on text already in memory, but with no size or
     * entry limits. A rejected URL line still clears the pending name.
     */
    public static List<Model.Entry> parseM3u(String content) {
        List<Model.Entry> out = new ArrayList<>(); String[] lines = content.split("\\r?\\n"); String name = null, group = "Other", logo = ""; int n = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) { int comma = line.indexOf(','); name = comma >= 0 ? line.substring(comma + 1).trim() : "Channel"; group = attribute(line, "group-title", "Other"); logo = attribute(line, "tvg-logo", ""); }
            else if (!line.isEmpty() && !line.startsWith("#") && name != null) { if (line.startsWith("http://") || line.startsWith("https://")) out.add(new Model.Entry(String.valueOf(++n), name, group, logo, line, "live")); name = null; }
        }
        return out;
    }

    private static String attribute(String line, String key, String fallback) {
        // Returns the text between key=" and the next quote. A missing key or an unclosed quote
        // gives the fallback.
        String marker = key + "=\""; int start = line.indexOf(marker); if (start < 0) return fallback; start += marker.length(); int end = line.indexOf('"', start); return end >= 0 ? line.substring(start, end) : fallback;
    }
}
