// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.SvnLogCacheIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches the log entries (revision data and changed paths) read from an SVN repository, so that they are read from
 * the server only once. The entries are the repository's facts, independent of the connector's filters.
 */
@Index(name = SvnLogCacheIndex.INDEX_NAME)
public class SvnLogCacheIndex extends IndexBase implements IProjectIndex {

	/** The name of the index (renamed per connector). */
	public static final String INDEX_NAME = "svn-log-cache";

	/** The prefix of the keys of the entries; the revision follows, zero-padded so that keys sort by revision. */
	private static final String ENTRY_KEY_PREFIX = "r";

	/** Creates the index on the given store. */
	public SvnLogCacheIndex(IStore store) {
		super(store);
	}

	/** Returns the cached entry of the revision, or {@code null}. */
	public CachedLogEntry getLogEntry(long revision) throws StorageException {
		byte[] bytes = store.getWithString(createKey(revision));
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (CachedLogEntry) input.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not read the cached log entry of revision " + revision, e);
		}
	}

	/** Caches the entry. */
	public void putLogEntry(CachedLogEntry entry) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
			output.writeObject(entry);
		} catch (IOException e) {
			throw new StorageException("Could not store the log entry of revision " + entry.revision, e);
		}
		store.putWithString(createKey(entry.revision), bytes.toByteArray());
	}

	private static String createKey(long revision) {
		return ENTRY_KEY_PREFIX + String.format("%019d", revision);
	}

	/** A revision of the repository: its data and all its changed paths (absolute in the repository). */
	public static class CachedLogEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The revision number. */
		public final long revision;

		/** The commit time (milliseconds), or -1 if the revision has none. */
		public final long timestamp;

		/** The committer, or {@code null}. */
		public final String author;

		/** The commit message, or {@code null}. */
		public final String message;

		/** The changed paths. */
		public final List<CachedChangedPath> changedPaths;

		/** Constructor. */
		public CachedLogEntry(long revision, long timestamp, String author, String message,
				List<CachedChangedPath> changedPaths) {
			this.revision = revision;
			this.timestamp = timestamp;
			this.author = author;
			this.message = message;
			this.changedPaths = Collections.unmodifiableList(new ArrayList<>(changedPaths));
		}
	}

	/** A path changed in a revision. */
	public static class CachedChangedPath implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The path, absolute in the repository (e.g. "/project/trunk/A.java"). */
		public final String path;

		/** The SVN change type: 'A'dded, 'M'odified, 'D'eleted or 'R'eplaced. */
		public final char type;

		/** Whether the path is a directory ({@code null} if the server did not say). */
		public final Boolean directory;

		/** The path it was copied from (absolute), or {@code null}. */
		public final String copyPath;

		/** The revision it was copied from, or -1. */
		public final long copyRevision;

		/** Constructor. */
		public CachedChangedPath(String path, char type, Boolean directory, String copyPath, long copyRevision) {
			this.path = path;
			this.type = type;
			this.directory = directory;
			this.copyPath = copyPath;
			this.copyRevision = copyRevision;
		}
	}
}
