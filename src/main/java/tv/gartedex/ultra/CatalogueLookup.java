/*
 * Finds catalogue entries by id, using cached list positions sorted by id for a binary search, and
 * falls back to a linear scan when a list has no index. prepare builds an index for a list object.
 * Up to four are kept, held weakly, and one whose length no longer matches its list is dropped on
 * lookup. stableId is a separate 64-bit hash of type and id.
 */
package tv.gartedex.ultra;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import tv.gartedex.ultra.Model.Entry;

/** Deterministic lazy lookup by id for a retained, immutable VOD list. */
final class CatalogueLookup {
	/** Source positions sorted by entry id. */
	private static final class Index {
		final WeakReference<List<Entry>> source;
		final int[] positions;
		Index(List<Entry> source, int[] positions) {
			this.source = new WeakReference<>(source); this.positions = positions;
		}
	}
	private static final ArrayDeque<Index> CACHE = new ArrayDeque<>();

	/** FNV-1a hash of type and id; never returns Long.MIN_VALUE. */
	static long stableId(Entry item) {
		// A null type or id joins the string as the text null.
		String value = item.type + ":" + item.id;
		long hash = 0xcbf29ce484222325L;
		for (int i = 0; i < value.length(); ++i) hash = (hash ^ value.charAt(i)) * 0x100000001b3L;
		// Long.MIN_VALUE is mapped to MIN_VALUE + 1, so the result never equals it.
		return hash == Long.MIN_VALUE ? Long.MIN_VALUE + 1 : hash;
	}

	private static Index cached(List<Entry> source) {
		synchronized (CACHE) {
			for (Iterator<Index> iterator = CACHE.iterator(); iterator.hasNext();) {
				Index item = iterator.next(); List<Entry> old = item.source.get();
				if (old == null || old == source && item.positions.length != source.size()) { iterator.remove(); continue; }
				if (old == source) return item;
			}
			return null;
		}
	}

	/**
	 * Null ids sort as empty strings, ahead of every other id.
	 */
	private static String id(Entry item) { return item.id == null ? "" : item.id; }

	/** Builds the id-sorted index for a list unless one is already cached. */
	static void prepare(List<Entry> source) {
		if (cached(source) != null) return;
		final int size = source.size();
		Integer[] order = new Integer[size];
		for (int i = 0; i < size; ++i) order[i] = i;
		// Boxed indexes let Arrays.sort take a comparator; that sort is stable, so equal ids keep
		// source order.
		Arrays.sort(order, (left, right) -> id(source.get(left)).compareTo(id(source.get(right))));
		int[] positions = new int[size];
		for (int i = 0; i < size; ++i) positions[i] = order[i];
		synchronized (CACHE) {
			if (cached(source) != null) return;
			// Keep only the last four indexes resident.
			while (CACHE.size() >= 4) CACHE.removeFirst();
			CACHE.addLast(new Index(source, positions));
		}
	}

	/** Finds an entry by id, by binary search when an index is cached, else by a linear scan. */
	static Entry find(List<Entry> source, String entryId) {
		// Empty ids are rejected, so entries whose id is null are never found.
		if (entryId == null || entryId.isEmpty()) return null;
		Index index = cached(source);
		if (index == null) {
			for (Entry item : source) if (entryId.equals(item.id)) return item;
			return null;
		}
		int low = 0, high = index.positions.length - 1;
		while (low <= high) {
			// With duplicate ids, the search returns whichever match it reaches first, which may
			// differ from the first match in source order that the linear scan returns.
			int mid = (low + high) >>> 1;
			Entry item = source.get(index.positions[mid]);
			int comparison = id(item).compareTo(entryId);
			if (comparison == 0) return item;
			if (comparison < 0) low = mid + 1; else high = mid - 1;
		}
		return null;
	}
}
