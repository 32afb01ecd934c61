/*
 * Parses an XMLTV guide stream into per-channel lists of current and upcoming programmes, plus
 * channel logos and a map from normalized names to channel ids. read wraps the input in a byte-
 * and time-limited stream and drives a SAX handler that tracks which channel or programme element
 * is open. After parsing, it sorts each list by start and makes it unmodifiable. find and logo
 * resolve a caller's id and name through channelId, and key folds spelling variants so guide names
 * and caller names meet.
 */
package tv.gartedex.ultra;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class XmlTvSchedule {
    /**
     * Keyed by the raw channel attribute of each programme element; the lists are sorted by start
     * and unmodifiable once read returns.
     */
    final Map<String, List<Event>> programmes = new HashMap<>();
    /**
     * Maps key() of display names and of suffix-stripped channel ids to guide channel ids.
     */
    final Map<String, String> names = new HashMap<>();
    final Map<String, String> logos = new HashMap<>();
    /**
     * Keys claimed by channels whose ids differ beyond a .uk/.us suffix; once listed here, alias
     * never maps the key again.
     */
    private final Set<String> ambiguous = new HashSet<>();

    static final class Event {
        final String title;
        final String description;
        /**
         * Start and end are epoch seconds, because time() divides milliseconds by 1000.
         */
        final long start;
        final long end;
        final String icon;

        Event(String title, String description, long start, long end, String icon) {
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
            this.icon = icon;
        }
    }

    /**
     * Replaces characters outside letters, digits and a few separators with spaces, drops a
     * trailing " RAW" or ".uk"/".gb", turns dots into spaces and removes brackets and quotes. It
     * then applies ChannelDisplay.clean and ChannelIdentity.normal and the fixed rewrites below.
     */
    static String key(String value) {
        value = ChannelDisplay.clean((value == null ? "" : value)
                .replaceAll("[^\\p{L}\\p{Nd}+._|: -]", " ").trim()
                .replaceFirst("(?i)\\s+RAW$", "").replaceFirst("(?i)\\.(uk|gb)$", "")
                .replace('.', ' ').replaceAll("[\\[\\]\"']", "").trim());
        value = ChannelIdentity.normal(value).replaceFirst("^bbcone", "bbc1").replaceFirst("^bbctwo", "bbc2")
                .replaceFirst("^bbcthree", "bbc3").replaceFirst("^bbcfour", "bbc4");
        // substring(5) drops "skysp", so a value of "skyspfball" becomes "skysportsfball", which
        // the next line turns into "skysportsfootball".
        if (value.startsWith("skysp") && !value.startsWith("skysports")) value = "skysports" + value.substring(5);
        if (value.equals("skysportsfball")) value = "skysportsfootball";
        if (value.equals("skysportsmainev")) value = "skysportsmainevent";
        if (value.equals("skysportspl")) value = "skysportspremierleague";
        String[][] bbc = {{"lon", "london"}, {"scot", "scotland"}, {"wal", "wales"}, {"ni", "northernireland"},
                {"wm", "westmidlands"}, {"emid", "eastmidlands"}, {"sth", "south"},
                {"sandl", "yorkshirelincolnshire"}, {"yandl", "yorkshirelincolnshire"}, {"neandc", "northeastcumbria"}};
        // Only exact matches are rewritten, so "bbc1wal" becomes "bbc1wales" but "bbc1walesx" is
        // left alone.
        if (value.startsWith("bbc1")) for (String[] item : bbc) if (value.equals("bbc1" + item[0])) value = "bbc1" + item[1];
        if (value.equals("bbc1yorks")) value = "bbc1yorkshire";
        // These go the other way, shortening long region names so that "bbc1southwest" and
        // "bbc1swest" produce the same key.
        if (value.equals("bbc1southwest")) value = "bbc1swest";
        if (value.equals("bbc1southeast")) value = "bbc1seast";
        if (value.equals("bbc1northwest")) value = "bbc1nwest";
        String[] cinema = {"action", "comedy", "drama", "family", "greats", "hits", "premiere", "scifiandhorror", "thriller", "animation", "select"};
        // "skyaction" becomes "skycinemaaction"; a value already starting with "skycinema" never
        // matches.
        for (String item : cinema) if (value.equals("sky" + item)) value = "skycinema" + item;
        return value;
    }

    /**
     * The first id wins a name, and re-adding the same id is harmless. A different id whose key,
     * after dropping .uk/.us, matches the existing one (such as "Film4.uk" against "Film4.us")
     * keeps the mapping and replaces it only with an id containing ".HD.". Any other clash removes
     * the name for good.
     */
    private void alias(String name, String id) {
        String normal = key(name);
        if (normal.isEmpty() || ambiguous.contains(normal)) return;
        String existing = names.get(normal);
        if (existing == null || existing.equals(id)) { names.put(normal, id); return; }
        String first = key(existing.replaceFirst("(?i)\\.(uk|us)$", ""));
        String second = key(id.replaceFirst("(?i)\\.(uk|us)$", ""));
        if (!first.equals(second)) { names.remove(normal); ambiguous.add(normal); }
        else if (id.toUpperCase(Locale.ROOT).contains(".HD.")) names.put(normal, id);
    }

    /**
     * Tries an exact programme key first, then the normalized display name, then the normalized
     * id. It returns "" when nothing matches; find and logo then fall back to empty results.
     */
    String channelId(String id, String name) {
        String clean = id == null ? "" : id.trim();
        if (programmes.containsKey(clean)) return clean;
        String mapped = names.get(key(name));
        if (mapped != null) return mapped;
        return names.getOrDefault(key(clean), "");
    }

    List<Event> find(String id, String name) { return programmes.getOrDefault(channelId(id, name), Collections.emptyList()); }
    String logo(String id, String name) { return logos.getOrDefault(channelId(id, name), ""); }

    /**
     * Requires 14 digits, a space and a signed four-digit offset; a time without an offset is
     * treated as missing.
     */
    private static final Pattern TIME = Pattern.compile("[0-9]{14} [+-][0-9]{4}");

    /**
     * Counts bytes and checks a 30-second deadline from construction, but only when a read returns
     * data, so a read that blocks is not cut short.
     */
    private static final class Bounded extends FilterInputStream {
        private final long deadline = System.nanoTime() + 30_000_000_000L;
        private long bytes;
        private long tail;

        Bounded(InputStream in) { super(in); }

        private void check(byte[] b, int o, int n) throws IOException {
            bytes += n;
            // The limit is 96 × 1024 × 1024 = 100,663,296 bytes in total.
            if (bytes > 96L * 1024 * 1024 || System.nanoTime() > deadline) throw new IOException("Guide read limit");
            for (int i = o; i < o + n; i++) {
                // Last eight bytes read; rejects any "<!ENTITY" declaration.
                tail = (tail << 8) | (b[i] & 255L);
                if (tail == 0x3C21454E54495459L) throw new IOException("External entities are not supported");
            }
        }
        @Override public int read(byte[] b, int o, int n) throws IOException { int r = in.read(b, o, n); if (r > 0) check(b, o, r); return r; }
        /**
         * Single-byte reads go through check as well, so the byte scan sees every byte whichever
         * read method the reader calls.
         */
        @Override public int read() throws IOException { int r = in.read(); if (r >= 0) check(new byte[] {(byte) r}, 0, 1); return r; }
    }

    /**
     * now is in epoch seconds and is the reference point for keeping only programmes that have not
     * ended and that start within four days.
     */
    static XmlTvSchedule read(InputStream source, long now) throws Exception {
        XmlTvSchedule out = new XmlTvSchedule();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        String[] safe = {"http://xml.org/sax/features/external-general-entities", "http://xml.org/sax/features/external-parameter-entities", "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // Parsers that do not recognise one of these feature names throw, and that name is
        // skipped; the resolver below still answers every external lookup with empty input.
        for (String value : safe) try { reader.setFeature(value, false); } catch (SAXException ignored) {}
        reader.setEntityResolver((p, s) -> new InputSource(new StringReader("")));
        SimpleDateFormat dates = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        // Strict parsing rejects out-of-range fields such as a month of 13 instead of rolling them
        // over.
        dates.setLenient(false);
        reader.setContentHandler(new DefaultHandler() {
            boolean root;
            int depth;
            int events;
            String channel = "";
            String programme = "";
            String title = "";
            String description = "";
            String icon = "";
            long start;
            long end;
            final StringBuilder text = new StringBuilder();
            long time(String value) {
                if (value == null || !TIME.matcher(value).matches()) return 0L;
                // Returning 0 on any failure means the programme is later dropped, since a start
                // of 0 fails the start > 0 check.
                try { return dates.parse(value).getTime() / 1000; } catch (Exception ignore) { return 0L; }
            }
            @Override public void startElement(String u, String l, String qName, Attributes a) throws SAXException {
                if (++depth > 48) throw new SAXException("Guide nesting limit");
                // The first element opened must be tv, otherwise parsing stops.
                if (!root) { if (!"tv".equals(qName)) throw new SAXException("Not an XMLTV guide"); root = true; }
                // Text is reset at every opening tag, so an element's text is whatever follows its
                // last child's opening tag.
                text.setLength(0);
                if ("channel".equals(qName)) channel = Objects.toString(a.getValue("id"), "");
                if ("programme".equals(qName)) { programme = Objects.toString(a.getValue("channel"), ""); start = time(a.getValue("start")); end = time(a.getValue("stop")); title = description = icon = ""; }
                // Channel logos must use https, while programme icons below may also use http;
                // both are limited to 2048 characters.
                if ("icon".equals(qName) && !channel.isEmpty() && programme.isEmpty()) { String value = Objects.toString(a.getValue("src"), ""); if (value.startsWith("https://") && value.length() <= 2048) out.logos.put(channel, value); }
                if ("icon".equals(qName) && !programme.isEmpty()) { String value = Objects.toString(a.getValue("src"), ""); if ((value.startsWith("https://") || value.startsWith("http://")) && value.length() <= 2048) icon = value; }
            }
            // Collects at most 768 characters per element and drops the rest of longer text.
            @Override public void characters(char[] chunk, int from, int count) { if (text.length() < 768) text.append(chunk, from, Math.min(count, 768 - text.length())); }
            @Override public void endElement(String u, String l, String qName) throws SAXException {
                if ("display-name".equals(qName) && !channel.isEmpty()) out.alias(text.toString(), channel);
                // The channel's own id is aliased after its display names, so a display name that
                // maps to a key first claims it.
                if ("channel".equals(qName)) { out.alias(channel.replaceFirst("(?i)\\.(uk|us)$", ""), channel); channel = ""; }
                if (!programme.isEmpty()) {
                    // Only the first title of a programme is kept.
                    if ("title".equals(qName) && title.isEmpty()) title = text.toString().trim();
                    if ("desc".equals(qName)) description = text.toString().trim();
                    // With now = 1000, a programme running from 500 to 2000 is kept because it is
                    // still on, while one ending at 900 is dropped. The start must be before now +
                    // 345,600, which is four days.
                    if ("programme".equals(qName) && start > 0 && end > Math.max(now, start) && start < now + 4L * 24L * 60L * 60L && !title.isEmpty()) {
                        List<Event> list = out.programmes.computeIfAbsent(programme, ignored -> new ArrayList<>());
                        boolean duplicate = false;
                        // Programmes with the same start and end on one channel count as
                        // duplicates, and the first one wins; the 320-entry cap keeps this linear
                        // scan short.
                        for (Event known : list) if (known.start == start && known.end == end) { duplicate = true; break; }
                        if (!duplicate && list.size() < 320 && events < 100_000) { list.add(new Event(title, description, start, end, icon)); events++; }
                    }
                    if ("programme".equals(qName)) programme = "";
                }
                depth--;
            }
        });
        reader.parse(new InputSource(new InputStreamReader(new Bounded(source), StandardCharsets.UTF_8)));
        // Sorting happens only after the whole document is read, because guide entries can arrive
        // in any order.
        for (Map.Entry<String, List<Event>> entry : out.programmes.entrySet()) { entry.getValue().sort(Comparator.comparingLong(event -> event.start)); entry.setValue(Collections.unmodifiableList(entry.getValue())); }
        return out;
    }
}
