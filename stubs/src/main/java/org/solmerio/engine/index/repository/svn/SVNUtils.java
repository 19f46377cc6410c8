// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.SVNUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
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
