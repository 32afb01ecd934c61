/*
 * Builds category partitions of a list's positions for each list and kind, in both source order
 * and a sorted order, keeps the latest six weakly, and serves category views and name filters from
 * them. The index is built by prepare or by the first groups or select call. Later calls with the
 * same list object, size and kind reuse it. For live lists, ChannelOrder supplies the sorted
 * order. For other kinds, CatalogueOrder supplies it and CatalogueLookup's id index is prepared
 * too. Views from select read through to the source, so a list changed without a change in size
 * would be read through stale positions.
 */
package tv.gartedex.ultra;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.gartedex.ultra.Model.Entry;

/** Cached category partitions and filtering of catalogue lists for the browse rails. */
final class BrowseCatalogue {
	private BrowseCatalogue() {}

	/** Category positions of one list in original and sorted order. */
	private static final class Index {
		/**
		 * Held weakly so the cache does not keep a catalogue alive; together with size and kind,
		 * list identity decides whether an index still matches.
		 */
		final WeakReference<List<Entry>> source;
		final int size;
		final String kind;
		/**
		 * Maps each category name, plus All, to source positions: original holds them in source
		 * order and ordered holds the same sets in sorted order.
		 */
		final Map<String, int[]> original;
		final Map<String, int[]> ordered;
		final List<String> groups;
		Index(List<Entry> source, String kind, Map<String, int[]> original, Map<String, int[]> ordered, List<String> groups) {
			this.source = new WeakReference<>(source); this.size = source.size(); this.kind = kind;
			this.original = original; this.ordered = ordered; this.groups = groups;
		}
	}
	/** Recently built indexes, at most six. */
	private static final ArrayDeque<Index> CACHE = new ArrayDeque<>();

	/** Returns the index built for this exact list, size and kind, dropping indexes whose list was collected. */
	private static Index cached(List<Entry> source, String kind) {
		synchronized (CACHE) {
			for (Iterator<Index> iterator = CACHE.iterator(); iterator.hasNext();) {
				Index item = iterator.next();
				List<Entry> old = item.source.get();
				// Collected entries are removed as the scan passes them, but a match returns
				// early, so dead entries after it stay until a later scan.
				if (old == null) iterator.remove();
				else if (old == source && item.size == source.size() && item.kind.equals(kind)) return item;
			}
		}
		return null;
	}

	static void prepare(List<Entry> source, String kind) {
		index(source, kind);
		if (!"live".equals(kind)) CatalogueLookup.prepare(source);
	}

	private static Index index(List<Entry> source, String kind) {
		Index cached = cached(source, kind);
		if (cached != null) return cached;
		Map<String, int[]> original, ordered;
		if ("live".equals(kind)) {
			// Live channels come back from ChannelOrder as entries, so an identity map turns them
			// back into source positions.
			IdentityHashMap<Entry, Integer> positions = new IdentityHashMap<>();
			for (int i = 0; i < source.size(); ++i) positions.put(source.get(i), i);
			List<Entry> channels = ChannelOrder.ordered(source);
			original = partition(source, source, positions);
			ordered = partition(source, channels, positions);
		} else {
			// Movies and series partition by integer positions, the sorted view by newest first.
			original = partitionPositions(source, null);
			ordered = partitionPositions(source, CatalogueOrder.newestPositions(source));
		}
		// Group names start with All and then list each category in first-seen order before
		// CategoryOrder arranges them for the kind.
		LinkedHashSet<String> discovered = new LinkedHashSet<>();
		discovered.add("All");
		for (Entry item : source) discovered.add(category(item));
		Index fresh = new Index(source, kind, original, ordered, Collections.unmodifiableList(new ArrayList<>(CategoryOrder.ordered(discovered, kind))));
		synchronized (CACHE) {
			// Another thread may have built the same index meanwhile.
			cached = cached(source, kind);
			if (cached != null) return cached;
			// When six indexes are held, the oldest is evicted first.
			if (CACHE.size() >= 6) CACHE.removeFirst();
			CACHE.addLast(fresh);
			return fresh;
		}
	}

	private static final class Positions {
		/**
		 * A growable int array that starts at 16 and doubles when full; finish trims it to the
		 * filled size.
		 */
		int size; int[] values = new int[16];
		void add(int value) { if (size == values.length) values = Arrays.copyOf(values, size * 2); values[size++] = value; }
		int[] finish() { return Arrays.copyOf(values, size); }
	}
	private static void addMembership(Map<String, Positions> groups, String category, int sourcePosition) {
		if (category == null || category.isEmpty() || "All".equals(category)) return;
		Positions positions = groups.computeIfAbsent(category, ignored -> new Positions());
		// A position equal to the last one added to the category is not added again.
		if (positions.size == 0 || positions.values[positions.size - 1] != sourcePosition) positions.add(sourcePosition);
	}
	// Groups source positions by category, visiting them in the given order or in source order.
	private static Map<String, int[]> partitionPositions(List<Entry> source, int[] sortedSourcePositions) {
		LinkedHashMap<String, Positions> groups = new LinkedHashMap<>();
		Positions all = new Positions();
		groups.put("All", all);
		for (int i = 0; i < source.size(); ++i) {
			// With a null ordering the pass follows source order; otherwise the array is indexed
			// up to the source size and must hold source positions.
			int sourcePosition = sortedSourcePositions == null ? i : sortedSourcePositions[i];
			Entry item = source.get(sourcePosition);
			all.add(sourcePosition);
			addMembership(groups, category(item), sourcePosition);
		}
		Map<String, int[]> indexed = new HashMap<>();
		for (Map.Entry<String, Positions> group : groups.entrySet()) indexed.put(group.getKey(), group.getValue().finish());
		return indexed;
	}

	private static Map<String, int[]> partition(List<Entry> source, List<Entry> ordered, IdentityHashMap<Entry, Integer> positions) {
		LinkedHashMap<String, Positions> groups = new LinkedHashMap<>();
		Positions all = new Positions();
		groups.put("All", all);
		for (Entry item : ordered) {
			// Unboxing a missing position throws, so every entry in ordered must also be in source
			// by identity.
			int position = positions.get(item);
			all.add(position);
			String category = category(item);
			// Each distinct label of an entry is counted once.
			LinkedHashSet<String> labels = new LinkedHashSet<>();
			labels.add(category);
			for (String label : labels) if (!"All".equals(label)) groups.computeIfAbsent(label, ignored -> new Positions()).add(position);
		}
		Map<String, int[]> indexed = new HashMap<>();
		for (Map.Entry<String, Positions> group : groups.entrySet()) indexed.put(group.getKey(), group.getValue().finish());
		return indexed;
	}

	static String category(Entry item) {
		// Null or blank categories are grouped as Other, so every entry sits in one named group as
		// well as All.
		return item.category == null || item.category.trim().isEmpty() ? "Other" : item.category;
	}

	/** Category names of the list, read from its cached index when present. */
	static List<String> groups(List<Entry> source, String kind) { return index(source, kind).groups; }

	static List<Entry> select(final List<Entry> source, String kind, String category, String query, final boolean newest) {
		Index index = index(source, kind);
		// The category must match a key exactly, All included; an unknown name yields an empty
		// list.
		final int[] positions = (newest ? index.ordered : index.original).get(category);
		if (positions == null) return Collections.emptyList();
		// A lazy view over the positions; AbstractList's defaults reject changes.
		List<Entry> visible = new AbstractList<Entry>() {
			@Override public int size() { return positions.length; }
			@Override public Entry get(int index) { return source.get(positions[index]); }
		};
		String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		if (needle.isEmpty()) return visible;
		ArrayList<Entry> filtered = new ArrayList<>();
		// Matching is a case-insensitive substring test on the name using the trimmed query;
		// entries without a name never match, and the result is a new list.
		for (Entry item : visible) if (item.name != null && item.name.toLowerCase(Locale.ROOT).contains(needle)) filtered.add(item);
		return filtered;
	}
}
