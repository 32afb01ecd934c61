/*
 * Sorts provider PPV channels into boxing, UFC and F1 by keywords, checking titles before
 * descriptive text. It then builds per-sport hubs of cards by joining those channels with guide
 * events that are live or start within three days. catalogue() classifies entries once, and
 * programme() turns guide events into Candidates. hubs() takes both and reuses its cached cards
 * until the guide changes or an event starts or ends. onDemand() puts films and series into fixed
 * sport buckets, and times are in seconds.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** PPV metadata: channel groups, live or scheduled boxing/UFC, F1, and on-demand event groups. */
final class PpvSportsPolicy {
  private static final Pattern UFC = Pattern.compile("(?i)\\b(ufc|mma|mixed martial arts|bellator|pfl|fight pass)\\b");
  private static final Pattern F1 = Pattern.compile("(?i)\\b(f1|formula[\\s-]*(?:1|one)|grand prix)\\b");
  private static final Pattern BOXING = Pattern.compile("(?i)\\b(boxing|boxeo|boxe|kickboxing|matchroom|queensberry|top rank|golden boy|boxnation)\\b");
  private static final Pattern OTHER = Pattern.compile("(?i)\\b(pool|snooker|wrestling|wwe|aew|darts|basketball|baseball|tennis|cricket|motogp)\\b");
  private static final Pattern RECORDED = Pattern.compile("(?i)\\b(replay|hlts|highlights?|classic|review)\\b");
  private static final Pattern VERSUS = Pattern.compile("(?i)\\s+(?:vs?\\.?|versus)\\s+");

  /**
   * Links a guide event to its channel and sport kind; an empty kind matches no hub, and event is
   * null for plain catalogue channels.
   */
  static final class Candidate {
    final Model.Entry entry;
    final String kind;
    final String title;
    final SportsOnNowPolicy.Event event;
    Candidate(Model.Entry entry, String kind, String title, SportsOnNowPolicy.Event event) {
      this.entry = entry; this.kind = kind; this.title = title; this.event = event;
    }
  }

  /**
   * Also holds the hub cache that hubs() updates in place; because cached starts as null, the
   * first call always builds it.
   */
  static final class Catalogue {
    private List<Candidate> cachedGuide = Collections.emptyList();
    private Map<String, List<Card>> cached;
    private long cacheUntil;
    final List<Model.Entry> boxing, ufc, f1; final List<String> groups;
    Catalogue(List<Model.Entry> boxing, List<Model.Entry> ufc, List<String> groups) {
      this(boxing, ufc, Collections.<Model.Entry>emptyList(), groups);
    }
    Catalogue(List<Model.Entry> boxing, List<Model.Entry> ufc, List<Model.Entry> f1, List<String> groups) {
      this.f1 = Collections.unmodifiableList(f1);
      this.boxing = Collections.unmodifiableList(boxing);
      this.ufc = Collections.unmodifiableList(ufc);
      this.groups = Collections.unmodifiableList(groups);
    }
  }

  /**
   * One hub tile: title and times come from the first candidate filed under key, and feeds are
   * copied so later caller changes do not show through.
   */
  static final class Card {
    final String kind, key, title, section; final long start, end; final List<Model.Entry> feeds; final SportsOnNowPolicy.Event event;
    Card(String kind, String key, String title, String section, long start, long end, List<Model.Entry> feeds, SportsOnNowPolicy.Event event) {
      this.kind = kind; this.key = key; this.title = title; this.section = section; this.start = start; this.end = end;
      this.feeds = Collections.unmodifiableList(new ArrayList<Model.Entry>(feeds)); this.event = event;
    }
    static Card football(FootballFixtures.Match m) {
      return new Card("football", m.key, m.title, m.league, m.start, m.end, m.feeds, m.event);
    }
  }

  /**
   * Files each entry under at most one sport, and keeps each distinct category containing "ppv" in
   * any case, in first-seen order.
   */
  static Catalogue catalogue(List<Model.Entry> ppv) {
    List<Model.Entry> boxing = new ArrayList<Model.Entry>(), ufc = new ArrayList<Model.Entry>(), f1 = new ArrayList<Model.Entry>();
    Set<String> groups = new LinkedHashSet<String>();
    for (Model.Entry entry : ppv) {
      String kind = kind(entry.name, entry.category + " " + entry.description + " " + entry.genre);
      if (kind.equals("boxing")) boxing.add(entry); else if (kind.equals("ufc")) ufc.add(entry);
      else if (kind.equals("f1")) f1.add(entry);
      if (entry.category != null && entry.category.toLowerCase(Locale.ROOT).contains("ppv")) groups.add(entry.category);
    }
    return new Catalogue(boxing, ufc, f1, new ArrayList<String>(groups));
  }

  static String kind(String title, String context) { return kind(title, context, false); }
  /**
   * Title keywords win over context: "UFC 300 Main Card" gives "ufc" whatever the context, while
   * "Saturday Night Fights" with context "PPV Boxing" falls through and gives "boxing".
   */
  private static String kind(String title, String context, boolean allowRecordedTitle) {
    // A replay or highlights title (unless allowed) or a non-target sport such as darts rules the
    // entry out before any sport test.
    String name = safe(title); if (!allowRecordedTitle && RECORDED.matcher(name).find() || OTHER.matcher(name).find()) return "";
    // A loose match like "Grand Prix" is dropped when the context names another sport, but a title
    // saying F1 or Formula One outright stays "f1".
    if (F1.matcher(name).find()) return OTHER.matcher(safe(context)).find()
        && !name.toLowerCase(Locale.ROOT).matches(".*\\b(f1|formula[ -]*(1|one))\\b.*") ? "" : "f1";
    if (UFC.matcher(name).find()) return "ufc";
    if (BOXING.matcher(name).find()) return "boxing";
    String info = safe(context);
    if ((!allowRecordedTitle && RECORDED.matcher(info).find()) || OTHER.matcher(info).find()) return "";
    if (F1.matcher(info).find()) return "f1";
    boolean ufc = UFC.matcher(info).find(), boxing = BOXING.matcher(info).find();
    // Context naming both UFC and boxing, or neither, stays unclassified.
    return ufc == boxing ? "" : ufc ? "ufc" : "boxing";
  }

  /**
   * F1 events keep "f1", sports other than F1 and boxing get "", and boxing events are
   * reclassified, so they may come out as "ufc" or empty.
   */
  static Candidate programme(SportsOnNowPolicy.Event event, String extra) {
    String kind = event.sport == SportsOnNowPolicy.Sport.F1 ? "f1"
        : event.sport != SportsOnNowPolicy.Sport.BOXING ? ""
        : kind(event.title, extra + " " + event.channel.name + " " + event.channel.category);
    return new Candidate(event.channel, kind, event.title, event);
  }

  static Map<String, List<Card>> hubs(List<FootballFixtures.Match> football, Catalogue ppv, List<Candidate> guide, long now) {
    // Candidate has no equals override, so the guide counts as unchanged only if it holds the same
    // objects in the same order.
    if (ppv.cached == null || now >= ppv.cacheUntil || !ppv.cachedGuide.equals(guide)) {
      Map<String, List<Card>> rebuilt = new LinkedHashMap<String, List<Card>>();
      rebuilt.put("boxing", combat("boxing", ppv.boxing, guide, now));
      rebuilt.put("ufc", combat("ufc", ppv.ufc, guide, now));
      rebuilt.put("f1", combat("f1", ppv.f1, guide, now));
      ppv.cached = Collections.unmodifiableMap(rebuilt); ppv.cachedGuide = new ArrayList<Candidate>(guide);
      // Expires within 300 seconds, or sooner at the next guide start or end, so cards move
      // between upcoming, live and gone on time.
      ppv.cacheUntil = now + 300L;
      for (Candidate candidate : guide) {
        if (candidate.event.start > now) ppv.cacheUntil = Math.min(ppv.cacheUntil, candidate.event.start);
        if (candidate.event.end > now) ppv.cacheUntil = Math.min(ppv.cacheUntil, candidate.event.end);
      }
    }
    // Football cards are rebuilt on every call and come first, then the cached boxing, ufc and f1
    // lists.
    Map<String, List<Card>> result = new LinkedHashMap<String, List<Card>>();
    List<Card> footballCards = new ArrayList<Card>();
    for (FootballFixtures.Match match : football) footballCards.add(Card.football(match));
    result.put("football", Collections.unmodifiableList(footballCards));
    result.putAll(ppv.cached); return Collections.unmodifiableMap(result);
  }

  /**
   * Guide events are filed before catalogue channels, so a channel with an event appears on that
   * event's card, not on its own.
   */
  private static List<Card> combat(String kind, List<Model.Entry> catalogue, List<Candidate> guide, long now) {
    Map<String, Candidate> byKey = new LinkedHashMap<String, Candidate>(); Map<String, List<Model.Entry>> feeds = new LinkedHashMap<String, List<Model.Entry>>();
    Map<String, String> liveChannelKind = new HashMap<String, String>(); Set<String> providerCardChannels = new HashSet<String>();
    // Guide events that are live now or start within the next three days.
    for (Candidate candidate : guide) {
      if (candidate.event.end <= now || candidate.event.start >= now + 259_200L) continue;
      // Live channels are noted whatever they show, even an unclassified programme, so the
      // catalogue pass can hold them back.
      if (candidate.event.start <= now) liveChannelKind.put(candidate.entry.id, candidate.kind);
      if (!kind.equals(candidate.kind)) continue;
      // Title plus start time merges channels airing the same event into one card with several
      // feeds.
      add(byKey, feeds, eventKey(candidate.title) + ":" + candidate.event.start, candidate);
      providerCardChannels.add(candidate.entry.id);
    }
    for (Model.Entry entry : catalogue) {
      if (providerCardChannels.contains(entry.id)) continue;
      // A catalogue channel now live with a different kind is left out, so a boxing channel airing
      // UFC is missing from the boxing hub.
      if (liveChannelKind.containsKey(entry.id) && !kind.equals(liveChannelKind.get(entry.id))) continue;
      String title = safe(entry.name).trim(); if (title.isEmpty()) continue;
      // Channels named after a bout, like "Fury v Usyk HD", share one card; others get a card per
      // channel id.
      String key = VERSUS.matcher(title).find() ? eventKey(title) : "channel:" + entry.id;
      add(byKey, feeds, key, new Candidate(entry, kind, title, null));
    }
    List<Card> cards = new ArrayList<Card>();
    for (String key : byKey.keySet()) {
      Candidate first = byKey.get(key); List<Model.Entry> list = feeds.get(key); Collections.sort(list, preference());
      cards.add(new Card(kind, key, first.title, first.event == null ? "Available channels" : "Live & upcoming",
          first.event == null ? 0 : first.event.start, first.event == null ? 0 : first.event.end, list, first.event));
    }
    // Start 0 sorts as the largest value, so channel cards follow all timed cards.
    Collections.sort(cards, Comparator.comparingLong((Card c) -> c.start == 0 ? Long.MAX_VALUE : c.start)
        .thenComparing(c -> c.title, String.CASE_INSENSITIVE_ORDER));
    return Collections.unmodifiableList(new ArrayList<Card>(cards.subList(0, Math.min(256, cards.size()))));
  }

  /**
   * The first candidate under a key keeps the title and event; repeat channel ids are ignored, and
   * after sorting the least preferred feed beyond 16 is dropped.
   */
  private static void add(Map<String, Candidate> byKey, Map<String, List<Model.Entry>> feeds, String key, Candidate candidate) {
    byKey.putIfAbsent(key, candidate); List<Model.Entry> list = feeds.get(key); if (list == null) feeds.put(key, list = new ArrayList<Model.Entry>());
    for (Model.Entry entry : list) if (entry.id.equals(candidate.entry.id)) return;
    list.add(candidate.entry); Collections.sort(list, preference()); if (list.size() > 16) list.remove(list.size() - 1);
  }
  private static String eventKey(String title) {
    // "UFC 300: Pereira v Hill HD" loses "HD", gets " vs ", drops "UFC 300: " and keeps lower-case
    // letters and digits: "pereiravshill".
    String s = title.replaceAll("(?i)\\b(?:FHD|UHD|HD|SD|4K|8K|HEVC)\\b", "").replaceAll("(?i)\\s+v(?:s\\.?)?\\s+", " vs ");
    return s.replaceFirst("(?i)^\\s*(?:boxing|ufc|mma|ppv)\\s*\\d*\\s*[:|–-]\\s*", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
  }
  /**
   * HD-class tags sort first (0), untagged names next (1), UHD, 4K or 8K last (2), then by name:
   * "Fight HD", "Fight", "Fight 4K".
   */
  static Comparator<Model.Entry> preference() {
    return Comparator.comparingInt((Model.Entry e) -> { String n = " " + safe(e.name).toUpperCase(Locale.ROOT) + " ";
      return n.matches(".*\\b(UHD|4K|8K)\\b.*") ? 2 : n.matches(".*\\b(FHD|HD|1080P|720P)\\b.*") ? 0 : 1; })
      .thenComparing(e -> safe(e.name), String.CASE_INSENSITIVE_ORDER);
  }

  /**
   * Every sport key is present even when empty; films are scanned before series, and each list is
   * newest first by added, capped at 256.
   */
  static Map<String, List<Model.Entry>> onDemand(List<Model.Entry> vod, List<Model.Entry> series) {
    Map<String, List<Model.Entry>> result = new LinkedHashMap<String, List<Model.Entry>>();
    for (String sport : Arrays.asList("football", "boxing", "tennis", "ufc", "nfl", "f1", "darts", "cricket", "golf")) result.put(sport, new ArrayList<Model.Entry>());
    for (List<Model.Entry> catalogue : Arrays.asList(vod, series)) for (Model.Entry entry : catalogue) {
      String text = safe(entry.category) + " " + safe(entry.genre) + " " + safe(entry.description);
      // Text is tried first with replays allowed, so only f1, ufc or boxing can come from here.
      String kind = kind("", text, true);
      if (kind.isEmpty()) {
        // From the name, F1 and UFC are accepted outright, while boxing needs the text to mention
        // sport or sports.
        String v = kind(entry.name, "", true);
        kind = v.equals("f1") || v.equals("ufc") || v.equals("boxing") && text.toLowerCase(Locale.ROOT).matches(".*\\bsports?\\b.*") ? v : "";
      }
      String normalised = SportsOnNowPolicy.normal(entry.category + " " + entry.genre);
      // Football needs football or soccer in the text, no non-target sport named beside it, and
      // no American football in the category or genre, which the nfl test below takes.
      if (kind.isEmpty() && text.toLowerCase(Locale.ROOT).matches(".*\\b(football|soccer)\\b.*") && !OTHER.matcher(text).find()
          && !normalised.contains("american football")) kind = "football";
      // The rest need a whole-word match in the normalised category and genre, the padding spaces
      // marking word edges.
      if (kind.isEmpty()) for (String sport : Arrays.asList("tennis", "nfl", "darts", "cricket", "golf")) if ((" " + normalised + " ").contains(" " + sport + " ")
          || sport.equals("nfl") && normalised.contains("american football")) { kind = sport; break; }
      if (!kind.isEmpty() && result.containsKey(kind)) result.get(kind).add(entry);
    }
    Map<String, List<Model.Entry>> ready = new LinkedHashMap<String, List<Model.Entry>>();
    for (String kind : result.keySet()) {
      List<Model.Entry> list = result.get(kind); Collections.sort(list, Comparator.comparingLong((Model.Entry e) -> e.added).reversed());
      ready.put(kind, Collections.unmodifiableList(new ArrayList<Model.Entry>(list.subList(0, Math.min(256, list.size())))));
    }
    return Collections.unmodifiableMap(ready);
  }
  private static String safe(String value) { return value == null ? "" : value; }
}
