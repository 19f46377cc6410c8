// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.PlainSvnRepositoryView (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.engine.index.repository.svn.SvnLogCacheIndex.CachedChangedPath;
import org.solmerio.engine.index.repository.svn.SvnLogCacheIndex.CachedLogEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * The view on an SVN repository without externals: the revisions that changed the repository location, with their
 * changed files. Copied directories (e.g. a new branch) are expanded into their files (each with its origin), deleted
 * directories into the files they held. Log entries are cached in the {@link SvnLogCacheIndex} (if given).
 */
public class PlainSvnRepositoryView implements ISvnRepositoryView {

	/** Separator of SVN paths. */
	protected static final String SEPARATOR = "/";

	/** The session to the repository location. */
	protected final SVNRepository repository;

	/** Decides whether a file (relative path) is analyzed. */
	protected final IPathPredicate isPathIncluded;

	/** Decides whether files below a directory (relative path) may be analyzed. */
	protected final Predicate<String> canSubPathsBeIncluded;

	/** Returns the branch of a relative path, if it lies in one. */
	protected final Function<String, Optional<String>> branchNameExtractor;

	/** The cache of log entries, or {@code null}. */
	private final SvnLogCacheIndex logCacheIndex;

	/** The entries read during this view's lifetime, by revision. */
	private final Map<Long, CachedLogEntry> readEntries = new HashMap<>();

	/** The commit times of revisions, by revision. */
	private final Map<Long, Long> revisionTimestamps = new HashMap<>();

	/** The path of the location in the repository (e.g. "/project"), without trailing slash ("" for the root). */
	private String locationPath;

	/** The client manager, created on demand. */
	private SVNClientManager clientManager;

	/** Constructor. */
	public PlainSvnRepositoryView(SVNRepository repository, IPathPredicate isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnLogCacheIndex logCacheIndex) {
		this.repository = repository;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.branchNameExtractor = branchNameExtractor;
		this.logCacheIndex = logCacheIndex;
	}

	@Override
	public List<String> listDirectories(String path) throws RepositoryException {
		String directory = SvnExternalTarget.trimSlashes(path);
		try {
			if (repository.checkPath(directory, -1) != SVNNodeKind.DIR) {
				return Collections.emptyList();
			}
			List<String> names = new ArrayList<>();
			for (SVNDirEntry entry : getDirectoryEntries(directory, -1)) {
				if (entry.getKind() == SVNNodeKind.DIR) {
					names.add(entry.getName());
				}
			}
			return names;
		} catch (SVNException e) {
			throw new RepositoryException("Could not list the directory " + directory + ": " + e.getMessage(), e);
		}
	}

	@Override
	public long getFirstCommitTimestamp(String path) {
		List<Long> timestamps = new ArrayList<>();
		try {
			repository.log(new String[] { SvnExternalTarget.trimSlashes(path) }, 0, -1, false, true, 1,
					entry -> timestamps.add(entry.getDate() == null ? -1 : entry.getDate().getTime()));
		} catch (SVNException e) {
			return -1;
		}
		if (timestamps.isEmpty()) {
			return -1;
		}
		return timestamps.get(0);
	}

	@Override
	public SvnChangeEntry getLogEntry(String revision) throws RepositoryException {
		long revisionNumber;
		try {
			revisionNumber = Long.parseLong(revision.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		CachedLogEntry entry = readEntry(revisionNumber);
		if (entry == null) {
			return null;
		}
		return toChangeEntry(entry);
	}

	@Override
	public List<SvnChangeEntry> getNextLogEntries(long timestamp, long startTimestamp, int maxCount)
			throws RepositoryException {
		long fromTimestamp = Math.max(timestamp, startTimestamp);
		try {
			long latestRevision = repository.getLatestRevision();
			long startRevision = getFirstRevisionAtOrAfter(fromTimestamp);
			if (startRevision > latestRevision) {
				return Collections.emptyList();
			}
			List<CachedLogEntry> entries = new ArrayList<>();
			repository.log(new String[] { "" }, startRevision, latestRevision, true, false, maxCount,
					logEntry -> entries.add(cache(logEntry)));
			List<SvnChangeEntry> result = new ArrayList<>();
			for (CachedLogEntry entry : entries) {
				if (entry.timestamp >= fromTimestamp) {
					result.add(toChangeEntry(entry));
				}
			}
			return result;
		} catch (SVNException e) {
			throw new RepositoryException("Could not read the log of " + repository.getLocation() + ": "
					+ e.getMessage(), e);
		}
	}

	@Override
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {
		Map<String, Long> result = new LinkedHashMap<>();
		for (String path : paths) {
			try {
				SVNDirEntry info = repository.info(SvnExternalTarget.trimSlashes(path), -1);
				result.put(path, info == null || info.getDate() == null ? -1L : info.getDate().getTime());
			} catch (SVNException e) {
				result.put(path, -1L);
			}
		}
		return result;
	}

	@Override
	public synchronized SVNClientManager getClientManager() {
		if (clientManager == null) {
			clientManager = SVNClientManager.newInstance(null, repository.getAuthenticationManager());
		}
		return clientManager;
	}

	@Override
	public String resolveMainRepositoryRevision(long revision) {
		return String.valueOf(revision);
	}

	@Override
	public Set<String> crawl(String path, String revision) throws RepositoryException {
		long revisionNumber = parseRevision(revision);
		Set<String> files = new TreeSet<>();
		try {
			collectFiles(SvnExternalTarget.trimSlashes(path), revisionNumber, files);
		} catch (SVNException e) {
			throw new RepositoryException("Could not list the files of " + path + " in revision " + revision + ": "
					+ e.getMessage(), e);
		}
		return files;
	}

	@Override
	public List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException {
		long revisionNumber = parseRevision(revision);
		List<byte[]> contents = new ArrayList<>(paths.size());
		for (String path : paths) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			try {
				repository.getFile(path, revisionNumber, null, content);
			} catch (SVNException e) {
				throw new RepositoryException("Could not read " + path + " in revision " + revision + ": "
						+ e.getMessage(), e);
			}
			contents.add(content.toByteArray());
		}
		return contents;
	}

	@Override
	public void close() {
		if (clientManager != null) {
			clientManager.dispose();
			clientManager = null;
		}
	}

	/** Returns the number of the revision (as the commit tree names it). */
	protected long parseRevision(String revision) throws RepositoryException {
		try {
			return Long.parseLong(revision.trim());
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid SVN revision: " + revision, e);
		}
	}

	/** Adds the analyzed files below the directory (relative path) in the revision. */
	protected void collectFiles(String directory, long revision, Set<String> files)
			throws SVNException, RepositoryException {
		for (SVNDirEntry entry : getDirectoryEntries(directory, revision)) {
			String path = directory.isEmpty() ? entry.getName() : directory + SEPARATOR + entry.getName();
			if (entry.getKind() == SVNNodeKind.DIR) {
				if (canSubPathsBeIncluded.test(path)) {
					collectFiles(path, revision, files);
				}
			} else if (entry.getKind() == SVNNodeKind.FILE && isPathIncluded.test(path)) {
				files.add(path);
			}
		}
	}

	private Collection<SVNDirEntry> getDirectoryEntries(String directory, long revision) throws SVNException {
		List<SVNDirEntry> entries = new ArrayList<>();
		repository.getDir(directory, revision, null, SVNDirEntry.DIRENT_KIND, entries);
		return entries;
	}

	/** Returns the first revision committed at or after the timestamp (may be after the latest revision). */
	private long getFirstRevisionAtOrAfter(long timestamp) throws SVNException {
		if (timestamp <= 0) {
			return 0;
		}
		// the youngest revision committed before the timestamp; the next one is the first at or after it
		return repository.getDatedRevision(new Date(timestamp - 1)) + 1;
	}

	/** Returns the entry of the revision from the caches or the repository, or {@code null} if there is none. */
	private CachedLogEntry readEntry(long revision) throws RepositoryException {
		CachedLogEntry entry = readEntries.get(revision);
		if (entry != null) {
			return entry;
		}
		try {
			if (logCacheIndex != null) {
				entry = logCacheIndex.getLogEntry(revision);
				if (entry != null) {
					readEntries.put(revision, entry);
					return entry;
				}
			}
			if (revision < 0 || revision > repository.getLatestRevision()) {
				return null;
			}
			List<CachedLogEntry> entries = new ArrayList<>();
			// the revision's entry if it changed the location (the log reports all its changed paths)
			repository.log(new String[] { "" }, revision, revision, true, false, 1,
					logEntry -> entries.add(cache(logEntry)));
			if (entries.isEmpty()) {
				return null;
			}
			return entries.get(0);
		} catch (SVNException | StorageException e) {
			throw new RepositoryException("Could not read revision " + revision + " of " + repository.getLocation()
					+ ": " + e.getMessage(), e);
		}
	}

	/** Turns the log entry into a cached entry and caches it. */
	private CachedLogEntry cache(SVNLogEntry logEntry) throws SVNException {
		List<CachedChangedPath> changedPaths = new ArrayList<>();
		for (SVNLogEntryPath entryPath : logEntry.getChangedPaths().values()) {
			Boolean directory = null;
			if (entryPath.getKind() == SVNNodeKind.DIR) {
				directory = Boolean.TRUE;
			} else if (entryPath.getKind() == SVNNodeKind.FILE) {
				directory = Boolean.FALSE;
			}
			changedPaths.add(new CachedChangedPath(entryPath.getPath(), entryPath.getType(), directory,
					entryPath.getCopyPath(), entryPath.getCopyRevision()));
		}
		long timestamp = logEntry.getDate() == null ? -1 : logEntry.getDate().getTime();
		CachedLogEntry entry = new CachedLogEntry(logEntry.getRevision(), timestamp, logEntry.getAuthor(),
				logEntry.getMessage(), changedPaths);
		readEntries.put(entry.revision, entry);
		revisionTimestamps.put(entry.revision, timestamp);
		if (logCacheIndex != null) {
			try {
				logCacheIndex.putLogEntry(entry);
			} catch (StorageException e) {
				throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN,
						"Could not cache the log entry of revision " + entry.revision + ": " + e.getMessage()), e);
			}
		}
		return entry;
	}

	/** Creates the change entry (relative, included files) of the cached entry. */
	protected SvnChangeEntry toChangeEntry(CachedLogEntry entry) throws RepositoryException {
		PairList<String, RepositoryChangeInfo> affectedPaths = new PairList<>();
		Set<String> branchNames = new HashSet<>();
		Set<String> modifiedDirectories = new HashSet<>();
		try {
			for (CachedChangedPath changedPath : entry.changedPaths) {
				Optional<String> relativePath = toRelativePath(changedPath.path);
				if (relativePath.isEmpty()) {
					continue;
				}
				String path = relativePath.get();
				boolean isDirectory = isDirectory(changedPath, entry.revision);
				// (the branches directory itself yields an empty name: it is no branch)
				branchNameExtractor.apply(isDirectory ? path + SEPARATOR : path).filter(name -> !name.isEmpty())
						.ifPresent(branchNames::add);
				if (isDirectory) {
					if (changedPath.type == 'M') {
						modifiedDirectories.add(SvnExternalTarget.trimSlashes(path));
					}
					addDirectoryChanges(path, changedPath, entry.revision, affectedPaths);
				} else if (isPathIncluded.test(path)) {
					affectedPaths.add(path, createChangeInfo(changedPath, changedPath.copyPath));
				}
			}
		} catch (SVNException e) {
			throw new RepositoryException("Could not read the changes of revision " + entry.revision + ": "
					+ e.getMessage(), e);
		}
		return new SvnChangeEntry(entry.revision, resolveMainRepositoryRevision(entry.revision), entry.timestamp,
				entry.author, entry.message, affectedPaths, branchNames, modifiedDirectories);
	}

	/** Adds the file changes implied by a changed directory: its files if it was copied or deleted. */
	private void addDirectoryChanges(String path, CachedChangedPath changedPath, long revision,
			PairList<String, RepositoryChangeInfo> affectedPaths) throws SVNException, RepositoryException {
		if (!canSubPathsBeIncluded.test(path)) {
			return;
		}
		if (changedPath.type == 'D') {
			Set<String> files = new TreeSet<>();
			collectFiles(path, revision - 1, files);
			for (String file : files) {
				affectedPaths.add(file, new RepositoryChangeInfo(ERepositoryChangeType.DELETE));
			}
			return;
		}
		if ((changedPath.type == 'A' || changedPath.type == 'R') && changedPath.copyPath != null) {
			Set<String> files = new TreeSet<>();
			collectFiles(path, revision, files);
			for (String file : files) {
				String originPath = changedPath.copyPath + file.substring(path.length());
				affectedPaths.add(file, createChangeInfo(changedPath, originPath));
			}
		}
	}

	/** Creates the change info of a changed path; origin path is absolute in the repository (or {@code null}). */
	private RepositoryChangeInfo createChangeInfo(CachedChangedPath changedPath, String originPath)
			throws SVNException {
		ERepositoryChangeType changeType;
		switch (changedPath.type) {
		case 'A':
			changeType = ERepositoryChangeType.ADD;
			break;
		case 'D':
			changeType = ERepositoryChangeType.DELETE;
			break;
		default:
			changeType = ERepositoryChangeType.EDIT;
		}
		if (originPath == null || changeType == ERepositoryChangeType.DELETE) {
			return new RepositoryChangeInfo(changeType);
		}
		Optional<String> relativeOrigin = toRelativePath(originPath);
		if (relativeOrigin.isEmpty()) {
			// copied from outside the location: a plain addition here
			return new RepositoryChangeInfo(changeType);
		}
		String branchName = branchNameExtractor.apply(relativeOrigin.get()).orElse("");
		CommitDescriptor originCommit = new CommitDescriptor(branchName,
				getRevisionTimestamp(changedPath.copyRevision));
		return new RepositoryChangeInfo(changeType, relativeOrigin.get(), originCommit);
	}

	/** Returns whether the changed path is a directory (asking the repository if the log did not say). */
	private boolean isDirectory(CachedChangedPath changedPath, long revision) throws SVNException {
		if (changedPath.directory != null) {
			return changedPath.directory;
		}
		long revisionOfNode = changedPath.type == 'D' ? revision - 1 : revision;
		return repository.checkPath(toSessionPath(changedPath.path), revisionOfNode) == SVNNodeKind.DIR;
	}

	/** Returns the commit time of the revision. */
	private long getRevisionTimestamp(long revision) throws SVNException {
		Long timestamp = revisionTimestamps.get(revision);
		if (timestamp == null) {
			SVNPropertyValue date = repository.getRevisionPropertyValue(revision, SVNRevisionProperty.DATE);
			timestamp = date == null || date.getString() == null ? -1 : SVNDate.parseDate(date.getString()).getTime();
			revisionTimestamps.put(revision, timestamp);
		}
		return timestamp;
	}

	/** Returns the path relative to the location of a path absolute in the repository, if it lies below it. */
	protected Optional<String> toRelativePath(String absolutePath) throws SVNException {
		String location = getLocationPath();
		if (location.isEmpty()) {
			return Optional.of(SvnExternalTarget.trimSlashes(absolutePath));
		}
		if (!absolutePath.startsWith(location + SEPARATOR)) {
			return Optional.empty();
		}
		return Optional.of(absolutePath.substring(location.length() + 1));
	}

	/** Returns the path (absolute in the repository) as a path relative to the session's location. */
	private String toSessionPath(String absolutePath) throws SVNException {
		return toRelativePath(absolutePath).orElse(absolutePath);
	}

	/** Returns the path of the location in the repository, without trailing slash ("" for the root). */
	private String getLocationPath() throws SVNException {
		if (locationPath == null) {
			String path = repository.getRepositoryPath("");
			String trimmedPath = SvnExternalTarget.trimSlashes(path);
			locationPath = trimmedPath.isEmpty() ? "" : SEPARATOR + trimmedPath;
		}
		return locationPath;
	}
}
