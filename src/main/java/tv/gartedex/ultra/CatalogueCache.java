/*
 * Stores a movie or series catalogue as one binary file per type, stamped with a hash of the
 * account. It reads the file back only when it is recent, within the size limit, written for the
 * same account and consistent to its last byte. write fills a .part file and renames it over the
 * previous file. read rejects any mismatch by returning an empty list instead of partial data.
 * fresh is a separate six-hour test, shorter than the 24-hour cutoff read applies, and the
 * instance methods synchronize so reads and writes do not interleave.
 */
package tv.gartedex.ultra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tv.gartedex.ultra.Model.Entry;

/** Account-scoped flash cache of the fully decoded VOD network catalogue. */
final class CatalogueCache {
	/**
	 * Written first and checked first on read; a file that starts with anything else reads as
	 * empty.
	 */
	private static final int MAGIC = 0x52544331;
	/**
	 * Limits enforced on read: file size, the age past which a file is ignored, and the row count,
	 * which write also respects.
	 */
	private static final long MAX_BYTES = 48L * 1024 * 1024;
	private static final long MAX_AGE = 24L * 60 * 60 * 1000;
	private static final int MAX_ROWS = 100000;
	private final File directory;
	private final String account;

	/** Identifies the account by a SHA-256 hash so the credentials themselves are never written to the cache. */
	CatalogueCache(File directory, String server, String username, String password) {
		this.directory = directory;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			// writeUTF length-prefixes each part, so different splits of the same characters hash
			// differently. A null argument or an over-long part fails here and is rethrown as
			// IllegalArgumentException.
			stream.writeUTF(server); stream.writeUTF(username); stream.writeUTF(password); stream.close();
			StringBuilder hex = new StringBuilder();
			for (byte item : digest.digest(bytes.toByteArray())) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
			account = hex.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid cache identity", e);
		}
	}

	private File file(String type) {
		// Only movie and series have files; any other type throws from fresh, read and write
		// alike.
		if (!"movie".equals(type) && !"series".equals(type)) throw new IllegalArgumentException("VOD cache only");
		return new File(directory, "catalogue-" + type + ".bin");
	}

	synchronized boolean fresh(String type) {
		// A missing file reports lastModified 0, so its age is huge and it is not fresh; a
		// negative age from a clock set back also counts as stale.
		long age = System.currentTimeMillis() - file(type).lastModified();
		return age >= 0 && age < 6 * 60 * 60 * 1000;
	}

	synchronized List<Entry> read(String type) { return read(type, false); }

	/** Loads cards only, skipping the large off-screen text fields. */
	synchronized List<Entry> readListing(String type) { return read(type, true); }

	private List<Entry> read(String type, boolean listingOnly) {
		File file = file(type); long age = System.currentTimeMillis() - file.lastModified();
		if (!file.isFile() || file.length() > MAX_BYTES || age < 0 || age > MAX_AGE) return Collections.emptyList();
		// Any exception while reading, such as EOF from a truncated file, is caught at the end and
		// yields an empty list.
		try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// The account hash must match, so a file written under another login reads as empty.
			if (stream.readInt() != MAGIC || !account.equals(stream.readUTF())) return Collections.emptyList();
			int count = stream.readInt();
			if (count < 0 || count > MAX_ROWS) return Collections.emptyList();
			// Capacity is capped at 4096, so a large declared count does not allocate before its
			// rows are actually read.
			ArrayList<Entry> entries = new ArrayList<>(Math.min(count, 4096));
			for (int i = 0; i < count; ++i) {
				// Field order must mirror write exactly: six constructor strings, eleven optional
				// strings, added, channelNumber, then the backup count and backups.
				Entry entry = new Entry(readString(stream), readString(stream), readString(stream),
					readString(stream), readString(stream), readString(stream));
				// Every row must carry the requested type.
				if (!type.equals(entry.type)) return Collections.emptyList();
				entry.seriesId = readString(stream);
				entry.extension = readString(stream);
				// Listing rows show cards only; skipping the large text fields avoids decoding them.
				entry.description = listingOnly ? skipString(stream) : readString(stream);
				entry.backdrop = readString(stream);
				entry.year = readString(stream);
				entry.rating = readString(stream);
				entry.previewUrl = readString(stream);
				// Skipped fields come back as empty strings, not as their stored value or null.
				entry.cast = listingOnly ? skipString(stream) : readString(stream);
				entry.director = listingOnly ? skipString(stream) : readString(stream);
				entry.genre = readString(stream);
				entry.duration = readString(stream);
				entry.added = stream.readLong();
				entry.channelNumber = stream.readInt();
				int backups = stream.readInt();
				// An implausible backup count means the file is corrupt.
				if (backups < 0 || backups > 100) return Collections.emptyList();
				for (int backup = 0; backup < backups; ++backup) entry.backups.add(readString(stream));
				entries.add(entry);
			}
			// A trailing byte indicates a truncated or corrupted cache, not a valid catalogue image.
			return stream.read() == -1 ? entries : Collections.emptyList();
		} catch (Exception ignored) { return Collections.emptyList(); }
	}

	/**
	 * Consumes one writeString value without decoding it: the presence flag, the unsigned-short
	 * byte length that writeUTF puts first, then that many bytes. If skipBytes makes no progress,
	 * one readByte forces progress or raises EOF.
	 */
	private static String skipString(DataInputStream stream) throws java.io.IOException {
		if (stream.readBoolean())
			for (int length = stream.readUnsignedShort(); length > 0;) {
				int skipped = stream.skipBytes(length); if (skipped == 0) { stream.readByte(); skipped = 1; }
				length -= skipped;
			}
		return "";
	}
	/**
	 * A false flag stands for null.
	 */
	private static String readString(DataInputStream stream) throws java.io.IOException { return stream.readBoolean() ? stream.readUTF() : null; }

	private static void writeString(DataOutputStream stream, String value) throws java.io.IOException {
		stream.writeBoolean(value != null); if (value != null) stream.writeUTF(value);
	}

	synchronized void write(String type, List<Entry> entries) {
		// Lists over the row limit are not written, so any earlier file stays.
		if (entries.size() > MAX_ROWS) return;
		File file = file(type); File part = new File(directory, file.getName() + ".part");
		try {
			if (!directory.isDirectory() && !directory.mkdirs()) return;
			try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
				stream.writeInt(MAGIC); stream.writeUTF(account); stream.writeInt(entries.size());
				for (Entry entry : entries) {
					// A row the reader would reject aborts the whole write.
					if (!type.equals(entry.type) || entry.backups.size() > 100) throw new IOException("Invalid cache entry");
					for (String value : new String[]{ entry.id, entry.name, entry.category, entry.logo,
						entry.url, entry.type }) writeString(stream, value);
					for (String value : new String[]{ entry.seriesId, entry.extension, entry.description,
						entry.backdrop, entry.year, entry.rating, entry.previewUrl, entry.cast,
						entry.director, entry.genre, entry.duration }) writeString(stream, value);
					stream.writeLong(entry.added); stream.writeInt(entry.channelNumber);
					stream.writeInt(entry.backups.size());
					for (String backup : entry.backups) writeString(stream, backup);
				}
			}
			// The file is replaced only when the finished part is within the read size limit; the
			// finally block then deletes whatever .part remains.
			if (part.length() <= MAX_BYTES) part.renameTo(file);
		} catch (Exception ignored) {
			// Provide all-or-nothing snapshots; an interrupted write must not destroy a prior good one.
		} finally { part.delete(); }
	}
}
