// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.SVNUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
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
