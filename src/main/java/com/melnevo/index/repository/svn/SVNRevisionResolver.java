package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.IRevisionResolver;

import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Resolves SVN revision numbers to commit descriptors: the timestamp is the commit time of the revision; with branch
 * analysis the branch is "trunk" or the branch below the branches directory that the revision changed (like the SVN
 * connection names them), otherwise the SVN connectors' default branch.
 */
public class SVNRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The credentials of the account (repository URI, user and password). */
	private final ExternalCredentials credentials;

	/** Whether trunk and the branches are analyzed separately. */
	private final boolean branchingEnabled;

	/** The directory (relative to the path suffix) that holds the branches, e.g. "branches". */
	private final String branchesDirectory;

	/** The path below the account's repository URI that the connector analyzes. */
	private final String pathSuffix;

	/** Constructor. */
	public SVNRevisionResolver(ExternalCredentials credentials, boolean branchingEnabled, String branchesDirectory,
			String pathSuffix) {
		this.credentials = credentials;
		this.branchingEnabled = branchingEnabled;
		// Leading and trailing "/" are stripped, so "/branches/" and "branches" give the same
		// directory; null becomes empty.
		this.branchesDirectory = StringUtils.stripSuffix(
				StringUtils.stripPrefix(StringUtils.emptyIfNull(branchesDirectory), "/"), "/");
		this.pathSuffix = StringUtils.emptyIfNull(pathSuffix);
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) {
		// Without credentials or a revision nothing can be looked up, so the result is empty
		// rather than an exception.
		if (credentials == null || revision == null) {
			return Optional.empty();
		}
		String url = UniformPathUtils.concatenate(credentials.uri, pathSuffix);
		SVNRepository repository = null;
		try {
			repository = SVNUtils.createRepository(url, credentials.username, credentials.password);
			// An unknown revision ends here with an empty result, before any branch lookup.
			Optional<Long> timestamp = SVNUtils.convertRevisionToTimestamp(revision, repository);
			if (timestamp.isEmpty()) {
				return Optional.empty();
			}
			if (!branchingEnabled) {
				return Optional.of(new CommitDescriptor(SVNRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME,
						timestamp.get()));
			}
			// Surrounding whitespace is dropped before the revision is parsed as a number. If no
			// changed path lies in trunk or a branch, the result is empty even though a timestamp
			// was found.
			return findBranchName(repository, Long.parseLong(revision.trim()))
					.map(branchName -> new CommitDescriptor(branchName, timestamp.get()));
		} catch (SVNException | RepositoryException e) {
			LOGGER.warn("Could not resolve revision " + revision + " in SVN repository at " + url + ": "
					+ e.getMessage(), e);
			return Optional.empty();
		} finally {
			// The session is closed on every path, including the early returns and failures;
			// repository stays null if creating it failed.
			if (repository != null) {
				repository.closeSession();
			}
		}
	}

	/**
	 * Returns the branch (trunk or a branch below the branches directory) of the first path below the connector's
	 * location that the revision changed.
	 */
	private Optional<String> findBranchName(SVNRepository repository, long revision) throws SVNException {
		// changed paths are absolute in the repository; the connector's location is the session's location
		String locationPath = StringUtils.ensureEndsWith(repository.getRepositoryPath(""), "/");
		// Start and end are both the revision, so only its own log entry is read, with its changed
		// paths; the path "" is the session's location.
		Collection<?> logEntries = repository.log(new String[] { "" }, null, revision, revision, true, true);
		for (Object entry : logEntries) {
			for (String changedPath : ((SVNLogEntry) entry).getChangedPaths().keySet()) {
				// Paths outside the connector's location are not considered.
				if (!changedPath.startsWith(locationPath)) {
					continue;
				}
				String relativePath = changedPath.substring(locationPath.length());
				try {
					Pair<String, String> branchAndPath = SVNRepositoryConnection.splitToBranchNameAndPath(
							relativePath, true, SVNRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME,
							branchesDirectory);
					// The first changed path that splits into a branch decides; later paths are
					// not examined.
					return Optional.of(branchAndPath.getFirst());
				} catch (RepositoryException e) {
					// neither in trunk nor in a branch: look at the next path
				}
			}
		}
		return Optional.empty();
	}
}
