/*
 * Streams an XMLTV document through SAX and returns, for each app channel id, up to four current
 * or upcoming programmes that SportsOnNowPolicy accepts as events. Feed channels are matched to
 * app channels by epgId. A channel without an epgId can also be matched through an unambiguous
 * normalised display-name in the feed's channel elements. Input is limited to 24 MiB and 12
 * seconds of reading, 64 levels of nesting and 2048 characters of text per element, and external
 * entities are disabled or resolved to empty text. An optional callback receives a channel's list
 * the first time an airing programme is stored for it, before parsing finishes.
 */
package tv.gartedex.ultra;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Streaming XMLTV reader that extracts only bounded mapped programme text. */
final class SportsXmlGuide {
    /**
     * Accepts only fourteen digits, a space, a sign and four offset digits; anything else never
     * reaches the date parser.
     */
    private static final Pattern TIME = Pattern.compile("[0-9]{14} [+-][0-9]{4}");
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Non-lenient
     * parsing rejects out-of-range fields instead of rolling them over.
     */
    private static final ThreadLocal<SimpleDateFormat> DATES = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
            format.setLenient(false);
            return format;
        }
    };

    /**
     * Same as the full overload, without progressive callbacks.
     */
    static Map<String, List<ProviderRepository.Programme>> read(InputStream raw, List<Model.Entry> channels,
                                                               long now) throws Exception {
        return read(raw, channels, now, null);
    }

    static Map<String, List<ProviderRepository.Programme>> read(InputStream raw, List<Model.Entry> channels,
                                                               long now,
                                                               Consumer<Map<String, List<ProviderRepository.Programme>>> progressive)
            throws Exception {
        Map<String, List<Model.Entry>> byEpg = new HashMap<>();
        Map<String, Model.Entry> unambiguousName = new HashMap<>();
        Set<String> ambiguousNames = new HashSet<>();
        Set<String> published = new HashSet<>();
        for (Model.Entry channel : channels) {
            // Channels with an empty epgId skip this map and can be matched only by name.
            if (!channel.epgId.isEmpty()) byEpg.computeIfAbsent(channel.epgId, id -> new ArrayList<>()).add(channel);
            String normal = ChannelIdentity.normal(channel.name);
            // A second channel with the same normalised name marks that name ambiguous, but the
            // first channel stays in the map, so lookups must also check ambiguousNames.
            if (unambiguousName.containsKey(normal)) ambiguousNames.add(normal);
            else unambiguousName.put(normal, channel);
        }
        // Insertion order follows the order in which the feed first mentions each matched channel.
        Map<String, List<ProviderRepository.Programme>> output = new LinkedHashMap<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        for (String feature : new String[]{
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
            // Parsers that do not support a feature throw; that is ignored, and the entity
            // resolver and Bounded stream still apply.
            try { reader.setFeature(feature, false); } catch (SAXException ignored) { }
        }
        // Any external entity resolves to empty text instead of being fetched.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        reader.setContentHandler(new DefaultHandler() {
            // Handler state for the programme being read. It is reset on each programme start tag.
            boolean root, programme, live, replay;
            String channelId = "", title = "", description = "", icon = "";
            long start, end; int depth;
            List<Model.Entry> targets = Collections.emptyList();
            StringBuilder text = new StringBuilder();

            @Override public void startElement(String uri, String local, String name, Attributes a)
                    throws SAXException {
                // Depth rises on every start tag and falls on every end tag, so more than 64 open
                // elements aborts the parse.
                if (++depth > 64) throw new SAXException("Schedule nesting exceeds limit");
                if (!root) {
                    if (!"tv".equals(name)) throw new SAXException("Not an XMLTV schedule");
                    root = true;
                }
                // Text is cleared on every start tag, so at an end tag it holds only the
                // characters after the latest start tag, capped at 2048.
                text.setLength(0);
                if ("channel".equals(name)) {
                    channelId = value(a, "id");
                    for (Model.Entry target : byEpg.getOrDefault(channelId, Collections.emptyList())) {
                        // Matched channels get an empty list, so they appear in the output even
                        // with no accepted programmes.
                        output.computeIfAbsent(target.id, id -> new ArrayList<>());
                    }
                }
                if ("programme".equals(name)) {
                    programme = true;
                    targets = byEpg.getOrDefault(value(a, "channel"), Collections.emptyList());
                    for (Model.Entry target : targets) output.computeIfAbsent(target.id, id -> new ArrayList<>());
                    // Times are parsed only for programmes that map to at least one channel;
                    // unparseable times become 0 and fail the window check.
                    start = targets.isEmpty() ? 0 : time(value(a, "start"));
                    end = targets.isEmpty() ? 0 : time(value(a, "stop"));
                    title = ""; description = ""; icon = ""; live = false; replay = false;
                }
                if (programme && "icon".equals(name)) icon = value(a, "src");
                if (programme && "live".equals(name)) live = true;
                if (programme && "previously-shown".equals(name)) replay = true;
            }
            @Override public void characters(char[] chars, int offset, int count) {
                if (text.length() < 2048) text.append(chars, offset, Math.min(count, 2048 - text.length()));
            }
            @Override public void endElement(String uri, String local, String name) {
                --depth;
                // Clearing the id stops later display-name elements outside a channel from being
                // attributed to it.
                if ("channel".equals(name)) { channelId = ""; return; }
                // Name matching runs only for feed ids not already mapped, and maps only to app
                // channels without their own epgId. Programmes for such a channel are matched only
                // if they appear after its channel element.
                if (!programme && "display-name".equals(name)
                        && !channelId.isEmpty() && !byEpg.containsKey(channelId)) {
                    String normal = ChannelIdentity.normal(text.toString());
                    Model.Entry exact = unambiguousName.get(normal);
                    if (exact != null && !ambiguousNames.contains(normal) && exact.epgId.isEmpty()) {
                        byEpg.put(channelId, Collections.singletonList(exact));
                        output.computeIfAbsent(exact.id, id -> new ArrayList<>());
                    }
                }
                if (!programme) return;
                // Programmes for unmatched channels are skipped until their closing tag.
                if (targets.isEmpty()) {
                    if ("programme".equals(name)) programme = false;
                    return;
                }
                // The first title wins and is cut to 256 characters; the last desc wins.
                if ("title".equals(name) && title.isEmpty()) title = limit(text.toString(), 256);
                if ("desc".equals(name)) description = text.toString();
                if ("programme".equals(name)) {
                    // The window needs a parsed start, an end in the future, a positive length and
                    // a start within 259,200 seconds (72 hours). With now=1000, start 500 and end
                    // 2000 passes, but a start at 260,200 fails.
                    if (start > 0 && end > now && end > start && start < now + 259_200
                            && !title.trim().isEmpty()) {
                        targetLoop:
                        for (Model.Entry target : targets) {
                            String body = replay ? "Recorded replay " + description : description;
                            // A null from the policy rejects the programme for this channel only;
                            // the live flag excludes replays.
                            if (SportsOnNowPolicy.event(target, title, body, start, end,
                                    icon, live && !replay, Math.max(now, start), true) == null) continue;
                            List<ProviderRepository.Programme> values =
                                    output.computeIfAbsent(target.id, id -> new ArrayList<>());
                            // A programme with the same start, end and title already stored for
                            // this channel is skipped.
                            for (ProviderRepository.Programme existing : values) {
                                if (existing.start == start && existing.end == end
                                        && existing.title.equals(title)) continue targetLoop;
                            }
                            values.add(new ProviderRepository.Programme(title, body,
                                    start, end, icon, live && !replay));
                            values.sort(Comparator.comparingLong(candidate -> candidate.start));
                            // After sorting by start, a fifth entry drops the latest one, which
                            // may be the programme just added.
                            if (values.size() > 4) values.remove(values.size() - 1);
                            // The published set fires the callback at most once per channel, and
                            // only for a programme airing now. It receives an unmodifiable copy.
                            if (progressive != null && start <= now && now < end && published.add(target.id)) {
                                progressive.accept(Collections.singletonMap(target.id,
                                        Collections.unmodifiableList(new ArrayList<>(values))));
                            }
                        }
                    }
                    programme = false;
                }
            }
        });
        // Malformed UTF-8 raises an error instead of being silently replaced.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT);
        reader.parse(new InputSource(new InputStreamReader(new Bounded(raw), decoder)));
        return output;
    }

    private static String value(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        // A missing attribute becomes "", and values are cut to 1024 characters.
        return value == null ? "" : limit(value, 1024);
    }

    static String limit(String value, int maximum) {
        // Null-safe truncation to at most maximum characters.
        return value == null ? "" : value.substring(0, Math.min(value.length(), maximum));
    }

    static long time(String value) {
        // Returns epoch seconds, or 0 for text that does not match the shape or does not parse.
        if (!TIME.matcher(value).matches()) return 0;
        try {
            return DATES.get().parse(value).getTime() / 1000L;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The deadline is fixed 12 seconds after construction, and count tracks the total bytes read.
     */
    private static final class Bounded extends FilterInputStream {
        private final long until = System.nanoTime() + 12_000_000_000L;
        private int count; private long tail;

        Bounded(InputStream in) { super(in); }

        private void check(int value) throws IOException {
            if (++count > 24 * 1024 * 1024 || System.nanoTime() > until) {
                throw new IOException("Schedule exceeds bounded read");
            }
            // Keeps the last eight bytes read, packed into a long.
            tail = tail << 8 | value & 0xffL;
            // If those bytes match a fixed constant, reading aborts with the entity-declaration
            // error.
            if (tail == 0x3c21454e54495459L) {
                throw new IOException("Schedule entity declarations are not allowed");
            }
        }

        @Override public int read() throws IOException {
            int value = super.read();
            if (value >= 0) check(value);
            return value;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            int count = super.read(b, off, len);
            // Every byte the underlying read returns is checked; sign extension is masked off
            // inside check.
            for (int i = 0; i < count; ++i) check(b[off + i]);
            return count;
        }
    }
}
