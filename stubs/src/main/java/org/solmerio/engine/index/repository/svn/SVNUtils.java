// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.SVNUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/** Helpers for Subversion repositories (SVNKit). */
public final class SVNUtils {

	static {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	private SVNUtils() {
		// static helpers only
	}

	/** Opens a session to the repository at the URL, authenticating with user name and password. */
	public static SVNRepository createRepository(String url, String username, String password) throws SVNException {
		return createRepository(SVNURL.parseURIEncoded(url), username, password);
	}

	/** Opens a session to the repository at the URL, authenticating with user name and password. */
	public static SVNRepository createRepository(SVNURL url, String username, String password) throws SVNException {
		SVNRepository repository = SVNRepositoryFactory.create(url);
		repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager(username,
				password == null ? new char[0] : password.toCharArray()));
		return repository;
	}

	/** Returns the commit time (milliseconds) of the revision, or empty if it is no revision of the repository. */
	public static Optional<Long> convertRevisionToTimestamp(String revision, SVNRepository repository)
			throws RepositoryException {
		long revisionNumber;
		try {
			revisionNumber = Long.parseLong(revision.trim());
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
		try {
			if (revisionNumber < 0 || revisionNumber > repository.getLatestRevision()) {
				return Optional.empty();
			}
			String date = repository.getRevisionPropertyValue(revisionNumber, SVNRevisionProperty.DATE).getString();
			if (date == null) {
				return Optional.empty();
			}
			return Optional.of(SVNDate.parseDate(date).getTime());
		} catch (SVNException e) {
			throw new RepositoryException("Could not read revision " + revision + " of " + repository.getLocation(), e);
		}
	}

	/** How often {@link #runWithRetry} tries an action. */
	private static final int RETRY_ATTEMPTS = 3;

	/** How long {@link #runWithRetry} waits before trying again (milliseconds). */
	private static final long RETRY_DELAY_MILLIS = 1000;

	/** Handles the final failure of an action run with {@link #runWithRetry}. */
	@FunctionalInterface
	public interface IFailureHandler<E extends Exception> {

		/** Handles the exception of the last attempt (usually by throwing). */
		void handle(Exception exception) throws E;
	}

	/** Returns the names of the entries (files and directories) directly in the directory at the URL (head revision). */
	public static Set<String> listFilesInDirectory(String username, String password, SVNURL url) throws SVNException {
		SVNRepository repository = createRepository(url, username, password);
		try {
			Set<String> names = new HashSet<>();
			List<SVNDirEntry> entries = new ArrayList<>();
			repository.getDir("", -1, null, SVNDirEntry.DIRENT_KIND, entries);
			for (SVNDirEntry entry : entries) {
				names.add(entry.getName());
			}
			return names;
		} finally {
			repository.closeSession();
		}
	}

	/**
	 * Returns the log entry of the first revision of the repository location committed at or after the timestamp, or
	 * empty if there is none.
	 */
	public static Optional<SVNLogEntry> getFirstLogEntry(SVNRepository repository, long timestamp)
			throws RepositoryException {
		try {
			long latestRevision = repository.getLatestRevision();
			long startRevision = 0;
			if (timestamp > 0) {
				startRevision = repository.getDatedRevision(new Date(timestamp - 1)) + 1;
			}
			if (startRevision > latestRevision) {
				return Optional.empty();
			}
			List<SVNLogEntry> entries = new ArrayList<>();
			repository.log(new String[] { "" }, startRevision, latestRevision, false, false, 1, entries::add);
			return entries.stream().findFirst();
		} catch (SVNException e) {
			throw new RepositoryException("Could not read the log of " + repository.getLocation() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Returns the URL of the repository root, or (if the user may not read the root) of the topmost directory above
	 * the repository location that the user may read.
	 */
	public static SVNURL determineRepositoryRoot(SVNRepository repository, boolean forceConnection)
			throws SVNException {
		SVNURL root = repository.getRepositoryRoot(forceConnection);
		SVNURL accessible = repository.getLocation();
		SVNURL candidate = accessible;
		while (!candidate.equals(root) && candidate.getPath().length() > root.getPath().length()) {
			candidate = candidate.removePathTail();
			if (!isReadable(repository, candidate)) {
				return accessible;
			}
			accessible = candidate;
		}
		return accessible;
	}

	/** Returns whether the URL can be read with the repository's authentication. */
	private static boolean isReadable(SVNRepository repository, SVNURL url) {
		SVNRepository candidate = null;
		try {
			candidate = SVNRepositoryFactory.create(url);
			candidate.setAuthenticationManager(repository.getAuthenticationManager());
			return candidate.checkPath("", -1) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			return false;
		} finally {
			if (candidate != null) {
				candidate.closeSession();
			}
		}
	}

	/**
	 * Returns the start timestamp, or (if the repository location has no revision at or after it, i.e. the start is
	 * too late) the commit time of the location's latest revision, so that at least that revision is analyzed.
	 */
	public static long updateStartRevisionIfTooLate(SVNRepository repository, long startTimestamp)
			throws SVNException {
		long latestRevision = repository.getLatestRevision();
		List<SVNLogEntry> entries = new ArrayList<>();
		repository.log(new String[] { "" }, latestRevision, 0, false, false, 1, entries::add);
		if (entries.isEmpty() || entries.get(0).getDate() == null) {
			return startTimestamp;
		}
		long latestTimestamp = entries.get(0).getDate().getTime();
		return Math.min(startTimestamp, latestTimestamp);
	}

	/** Returns whether the path (relative to the repository location) is a directory in the revision. */
	public static boolean directoryExists(String path, long revision, SVNRepository repository)
			throws RepositoryException {
		if (revision < 0) {
			return false;
		}
		try {
			return repository.checkPath(path, revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			throw new RepositoryException("Could not check " + path + " in revision " + revision + ": "
					+ e.getMessage(), e);
		}
	}

	/** Returns the youngest revision committed at or before the end timestamp ({@link Long#MAX_VALUE}: the latest). */
	public static long getEndRevision(SVNRepository repository, long endTimestamp) throws SVNException {
		long latestRevision = repository.getLatestRevision();
		if (endTimestamp == Long.MAX_VALUE) {
			return latestRevision;
		}
		return Math.min(latestRevision, repository.getDatedRevision(new Date(endTimestamp)));
	}

	/**
	 * Runs the action; if it fails, reports the exception to the retry handler and tries again (up to
	 * {@value #RETRY_ATTEMPTS} attempts), then passes the last exception to the failure handler.
	 */
	public static <E extends Exception> void runWithRetry(RunnableWithException<Exception> action,
			Consumer<Exception> retryHandler, IFailureHandler<E> failureHandler) throws E {
		for (int attempt = 1;; attempt++) {
			try {
				action.run();
				return;
			} catch (Exception e) {
				if (attempt >= RETRY_ATTEMPTS) {
					failureHandler.handle(e);
					return;
				}
				retryHandler.accept(e);
				try {
					Thread.sleep(RETRY_DELAY_MILLIS * attempt);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					failureHandler.handle(e);
					return;
				}
			}
		}
	}

	/**
	 * Throws a repository exception saying that the repository location does not exist in the revision, if it does
	 * not (with the cause); returns if it exists.
	 */
	public static void verifyRepositoryUrlExistsAtRevision(SVNRepository repository, long revision,
			SVNException cause) throws RepositoryException {
		SVNNodeKind kind;
		try {
			kind = repository.checkPath("", revision);
		} catch (SVNException e) {
			throw new RepositoryException("Could not access " + repository.getLocation() + " in revision "
					+ revision + ": " + e.getMessage(), cause);
		}
		if (kind == SVNNodeKind.NONE) {
			throw new RepositoryException("The repository location " + repository.getLocation()
					+ " does not exist in revision " + revision, cause);
		}
	}

	/** Returns the URL of the repository location as text. */
	public static String getSVNRepositoryLocation(SVNRepository repository) {
		return repository.getLocation().toDecodedString();
	}

	/** Returns the paths (relative to the URL) of all files below the URL at the head revision. */
	public static Collection<String> listFilesInDirectoryRecursively(String username, String password, SVNURL url)
			throws SVNException {
		SVNRepository repository = SVNRepositoryFactory.create(url);
		try {
			repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager(username,
					password == null ? new char[0] : password.toCharArray()));
			List<String> files = new ArrayList<>();
			collectFiles(repository, "", files);
			return files;
		} finally {
			repository.closeSession();
		}
	}

	private static void collectFiles(SVNRepository repository, String path, List<String> files) throws SVNException {
		Collection<SVNDirEntry> entries = repository.getDir(path, -1, null, (Collection<?>) null);
		for (SVNDirEntry entry : entries) {
			String entryPath = path.isEmpty() ? entry.getName() : path + "/" + entry.getName();
			if (entry.getKind() == SVNNodeKind.DIR) {
				collectFiles(repository, entryPath, files);
			} else if (entry.getKind() == SVNNodeKind.FILE) {
				files.add(entryPath);
			}
		}
	}
}
