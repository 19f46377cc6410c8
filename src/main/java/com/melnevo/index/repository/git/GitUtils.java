package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitWriteLockManager;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Static util methods useful for all kinds of Git repositories.
 */
public class GitUtils {

	/**
	 * A timeout in seconds after which Git operations such as pull and push
	 * will be aborted by JGit. The default value is 300 seconds (5 minutes).
	 */
	private static final int GIT_OPERATIONS_TIMEOUT_SECONDS = Integer
			.getInteger("com.melnevo.git-timeout-secs", 5 * 60);

	/** System property to configure the stream file threshold in JGit. */
	public static final String LARGEFILE_THRESHOLD_FLAG = "com.melnevo.git-largefile-threshold-mb";

	/**
	 * The threshold for when to stream file reads instead of reading them into
	 * a byte array at once. A negative value (the default) keeps JGit's own
	 * setting.
	 */
	private static final int LARGEFILE_THRESHOLD = Integer.getInteger(
			LARGEFILE_THRESHOLD_FLAG, -1) * 1024 * 1024;

	/** Error message when repository could not be opened. */
	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned git repository along the path: ";

	/** Separator used by Git for paths. */
	public static final String SEPARATOR = "/";

	/** Prefix of the names given to commits that belong to no named branch. */
	private static final String ANONYMOUS_BRANCH_NAME_PREFIX = "_anonymous_";

	static {
		// The negative default multiplies to a negative value, so only an explicitly set property
		// replaces JGit's global window cache settings; install() affects every repository opened
		// afterwards in this JVM.
		if (LARGEFILE_THRESHOLD >= 0) {
			WindowCacheConfig windowCacheConfig = new WindowCacheConfig();
			windowCacheConfig.setStreamFileThreshold(LARGEFILE_THRESHOLD);
			windowCacheConfig.install();
		}
	}

	/**
	 * Extracts the Jgit {@link Repository} instance from the obtained URI of
	 * the local directory
	 */
	public static Repository getExistingRepository(URI localGitRepoURI)
			throws RepositoryException {
		// Throws IllegalArgumentException if the URI is not an absolute file URI.
		File localGitRepo = new File(localGitRepoURI);
		try {
			return Git.open(localGitRepo).getRepository();
		} catch (IOException e) {
			// Opening the directory itself failed, so every ancestor is tried as well, which can
			// return a repository above the given directory.
			Optional<Repository> bareRepo = searchForBareRepositoryAlongPath(
					localGitRepo);
			if (bareRepo.isPresent()) {
				return bareRepo.get();
			} else {
				throw new RepositoryException(
						REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE
								+ localGitRepo.getPath());
			}
		}
	}

	/**
	 * Searches upwards in the filesystem path looking for an existing bare
	 * JGit repository
	 */
	private static Optional<Repository> searchForBareRepositoryAlongPath(
			File repoPath) {
		// Repositories might be stored in git_repo/.git directories
		// and are therefore not always directly found at the local Directory
		while (repoPath != null) {
			// The nearest existing ancestor that opens as a repository wins; the search ends once
			// getParentFile() returns null at the filesystem root.
			Repository repo = openBareRepository(repoPath);
			if (repo != null) {
				return Optional.of(repo);
			}
			repoPath = repoPath.getParentFile();
		}
		return Optional.empty();
	}

	/**
	 * Returns null rather than throwing, so the upward search can continue past directories that
	 * are not repositories.
	 */
	private static Repository openBareRepository(File repoPath) {
		if (!repoPath.exists()) {
			return null;
		}
		try {
			return Git.open(repoPath).getRepository();
		} catch (IOException e) {
			return null;
		}
	}

	public static Repository cloneAndSetUpRepository(File localDirectory,
			URI location,
			MelnevoGitCredentialsProvider credentials) throws RepositoryException {

		// The lock is taken before the existence check so that two callers cannot both see no
		// clone and start cloning into the same directory.
		Lock lock = GitWriteLockManager
				.lockGitDirectoryForWriting(localDirectory);
		try {
			// An existing clone is reused without fetching, so the result may be behind the
			// remote.
			if (localGitCloneExists(localDirectory)) {
				return getExistingRepository(localDirectory.toURI());
			}

			CloneCommand cloneCommand = Git.cloneRepository();
			configureCommand(location, credentials, cloneCommand);
			return cloneCommand.setBare(true).setCredentialsProvider(credentials)
					.setURI(location.toString())
					.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS)
					.setDirectory(localDirectory).call().getRepository();
		} catch (GitAPIException e) {
			// A failed clone can leave a partial directory that would later pass
			// localGitCloneExists, so it is removed while the lock is still held.
			if (localDirectory.exists()) {
				FileSystemUtils.deleteRecursively(localDirectory);
			}
			throw new RepositoryException(e);
		} finally {
			// Released in finally so that failures in opening or cloning never leave the directory
			// locked.
			lock.unlock();
		}
	}

	/**
	 * Installs a callback that JGit runs for each transport it opens, so the timeout and
	 * credentials also apply to transports created during the command.
	 */
	public static void configureCommand(URI location,
			MelnevoGitCredentialsProvider credentialsProvider,
			TransportCommand<?, ?> command) {
		command.setTransportConfigCallback(transport -> {
			// By setting the Timeout here, it will be set for each transport
			transport.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS);

			// The custom session factory is used only when a private key is present; otherwise
			// JGit's default SSH handling stays in place.
			if (transport instanceof SshTransport
					&& hasSshPrivateKeyConfigured(credentialsProvider)) {
				SshTransport sshTransport = ((SshTransport) transport);
				SshSessionFactory sshSessionFactory = new ApacheMinaSshSessionFactory(
						toURIish(location), credentialsProvider);
				sshTransport.setSshSessionFactory(sshSessionFactory);
			}

			// With the toggle on, credentials are sent with the first HTTP request instead of
			// waiting for an authentication challenge.
			if (EFeatureToggle.ENABLE_PREEMPTIVE_GIT_BASIC_AUTH.isEnabled()) {
				// Preemptively enable basic auth for http transports
				if (transport instanceof TransportHttp) {
					TransportHttp transportHttp = (TransportHttp) transport;
					String password = credentialsProvider.getPassword(location);
					// Without a password no preemptive header is set, and authentication falls
					// back to the normal challenge flow.
					if (password != null) {
						transportHttp.setPreemptiveBasicAuthentication(
								credentialsProvider.getUsername(location),
								password);
					}
				}
			}
		});
	}

	/**
	 * A null provider or an empty or null key counts as having no SSH key.
	 */
	private static boolean hasSshPrivateKeyConfigured(
			MelnevoGitCredentialsProvider credentials) {
		// we consider a repository as having SSH authentication
		// configured if the priv. key is not empty
		return credentials != null
				&& !StringUtils.isEmpty(credentials.getSshPrivateKey());
	}

	private static URIish toURIish(URI uri) {
		try {
			return new URIish(uri.toString());
		} catch (URISyntaxException e) {
			// Unchecked, because every URI passed here has already been parsed as a java.net.URI.
			throw new IllegalArgumentException(
					"Every URI should be an URIish", e);
		}
	}

	/** Returns <code>true</code> if a valid local repository exists. */
	private static boolean localGitCloneExists(File localDir) {
		// The opened Git instance is discarded; only whether opening succeeds matters.
		try {
			Git.open(localDir);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static MelnevoGitCredentialsProvider createCredentialsProvider(String username, String password,
			String sshPrivateKey) {
		// Null user name and password become empty strings, but the SSH key stays as given and may
		// be null; hasSshPrivateKeyConfigured treats null and empty alike.
		return new MelnevoGitCredentialsProvider(StringUtils.emptyIfNull(username),
				StringUtils.emptyIfNull(password), sshPrivateKey);
	}

	public static MelnevoGitCredentialsProvider createEmptyCredentialsProvider() {
		return new MelnevoGitCredentialsProvider("", "", "");
	}

	/**
	 * Custom {@link UsernamePasswordCredentialsProvider} which also exposes the
	 * SSH private key and gives access to the values of the user name and
	 * password fields.
	 */
	public static final class MelnevoGitCredentialsProvider
			extends UsernamePasswordCredentialsProvider {

		private final String sshPrivateKey;

		private MelnevoGitCredentialsProvider(String username, String password, String sshPrivateKey) {
			super(username, password);
			this.sshPrivateKey = sshPrivateKey;
		}

		@Override
		public boolean supports(CredentialItem... items) {
			// Yes/no prompts are always supported, so a request mixing them with other items
			// depends only on the other items.
			for (CredentialItem item : items) {
				if (item instanceof CredentialItem.YesNoType) {
					continue;
				}
				if (!super.supports(item)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public boolean get(URIish uri, CredentialItem... items)
				throws UnsupportedCredentialItem {
			for (CredentialItem item : items) {
				// Every yes/no prompt is answered with yes; the other items are filled by the
				// superclass.
				if (item instanceof CredentialItem.YesNoType) {
					((CredentialItem.YesNoType) item).setValue(true);
				} else {
					super.get(uri, item);
				}
			}

			// Always returns true, even when the superclass returned false for an item.
			return true;
		}

		private String getUsername(URI location) {
			CredentialItem.Username userCredentials = new CredentialItem.Username();
			get(toURIish(location), userCredentials);
			// The credential value is a char array, so String.valueOf turns it into a string, and
			// a missing value becomes null.
			return Optional.ofNullable(userCredentials.getValue()).map(String::valueOf).orElse(null);
		}

		private String getPassword(URI location) {
			CredentialItem.Password passwordCredentials = new CredentialItem.Password();
			get(toURIish(location), passwordCredentials);
			return Optional.ofNullable(passwordCredentials.getValue()).map(String::valueOf).orElse(null);
		}

		public String getSshPrivateKey() {
			return sshPrivateKey;
		}
	}

	/**
	 * Takes the raw configuration URL of a Git repository as string and replaces
	 * "git@" prefix and ":" infix
	 */
	public static String rewriteGitAtUrl(String url) {
		if (url.startsWith("git@")) {
			return "ssh://" + url.replaceFirst(":", "/");
		}
		return url;
	}

	/**
	 * Returns the commit for the given ref name (branch or tag) or, if no such
	 * ref exists, for the given commit hash.
	 */
	public static RevCommit getCommit(Repository repository,
			String revisionBranchOrTag) throws RepositoryException {
		try {
			try (RevWalk revWalk = new RevWalk(repository)) {
				// Ref names take precedence, so a branch or tag whose name looks like a hash hides
				// the commit with that hash.
				Ref head = repository.findRef(revisionBranchOrTag);
				if (head != null) {
					// getLeaf() follows symbolic refs such as HEAD to the ref that actually holds
					// the object id.
					return revWalk.parseCommit(head.getLeaf().getObjectId());
				}
				// Throws an unchecked exception if the string is neither a ref name nor a
				// 40-character hex id.
				return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the object id of the given path in the given commit, or an empty
	 * optional if the path does not exist there.
	 */
	public static Optional<ObjectId> getId(Repository repository,
			RevCommit commit, String path) throws RepositoryException {
		try {
			try (TreeWalk walk = TreeWalk.forPath(repository, path, commit.getTree())) {
				// forPath returns null when the path does not exist in the tree.
				if (walk == null) {
					return Optional.empty();
				}
				return Optional.of(walk.getObjectId(0));
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a diff formatter that is directly hooked up with the repository.
	 */
	public static DiffFormatter createDiffFormatter(Repository repository) {
		// Output goes to a stream that discards everything, so the formatter only computes diff
		// entries and never renders patch text.
		DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/**
	 * Creates a {@link TreeWalk} that picks up all file changes and that
	 * traverses the whole tree recursively.
	 */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		// ANY_DIFF keeps only entries that differ between the walked trees, so a single tree walks
		// nothing useful.
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	public static EGitProtocol getProtocolFromUrl(String url) {
		return EGitProtocol.fromUrl(url).orElse(null);
	}

	/** Returns the timestamp of the given revision. */
	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision) {
		try {
			try (RevWalk revWalk = new RevWalk(repository)) {
				// resolve accepts any revision expression and returns null for unknown ones;
				// parsing failures are reported as empty instead of thrown.
				ObjectId commitId = repository.resolve(revision);
				if (commitId != null) {
					RevCommit commit = revWalk.parseCommit(commitId);
					return Optional.of(getCommitTimestamp(commit));
				}
			}
		} catch (IOException e) {
			// ignore
		}
		return Optional.empty();
	}

	/** Returns the timestamp of the given commit in ms since 1970. */
	public static long getCommitTimestamp(RevCommit commit) {
		// Uses the committer time, not the author time, so rebased or cherry-picked commits report
		// when they were re-committed.
		return commit.getCommitterIdent().getWhen().getTime();
	}

	/** Returns the branch name if the name points to a branch in refs/heads. */
	public static Optional<String> getBranchNameFromRef(Ref ref) {
		if (!isBranchHeadRef(ref)) {
			return Optional.empty();
		}
		return Optional.of(StringUtils.stripPrefix(ref.getName(), "refs/heads/"));
	}

	public static boolean isHeadRef(Ref ref) {
		return "HEAD".equals(ref.getName());
	}

	public static boolean isBranchHeadRef(Ref ref) {
		return ref.getName().startsWith("refs/heads/");
	}

	/** Opens the Git repository in the local directory (or in one of its parents, for bare repositories). */
	public static Repository getExistingLocalRepository(File localDirectory) throws RepositoryException {
		return getExistingRepository(localDirectory.toURI());
	}

	/** Returns whether the branch name is one given to commits that belong to no named branch. */
	public static boolean isAnonymousBranchName(String branchName) {
		return branchName.startsWith(ANONYMOUS_BRANCH_NAME_PREFIX);
	}

	/** Returns whether the revision is a commit hash (4 to 40 hex digits), HEAD or a branch head ref. */
	public static boolean isCommitHashOrHeadRef(String revision) {
		return revision.matches("[0-9a-fA-F]{4,40}") || "HEAD".equals(revision) || revision.startsWith("refs/heads/");
	}

	/** Determines the type of change of the given diff operation. */
	public static Optional<DiffEntry.ChangeType> determineChangeType(DiffEntry diff) {
		boolean wasActualFile = isActualFile(diff.getOldMode());
		boolean isActualFile = isActualFile(diff.getNewMode());

		// Only regular and executable files count; symlinks, gitlinks and trees do not.
		if (wasActualFile && isActualFile) {
			return Optional.of(diff.getChangeType());
		} else if (!wasActualFile && isActualFile) {
			// The entry only became an actual file, so it counts as added
			return Optional.of(DiffEntry.ChangeType.ADD);
		} else if (wasActualFile) {
			return Optional.of(DiffEntry.ChangeType.DELETE);
		} else {
			// neither side is an actual file
			return Optional.empty();
		}
	}

	private static boolean isActualFile(FileMode mode) {
		return isActualFile(mode.getBits());
	}

	/** Returns whether the mode bits describe an actual file. */
	public static boolean isActualFile(int modeBits) {
		return FileMode.REGULAR_FILE.equals(modeBits)
				|| FileMode.EXECUTABLE_FILE.equals(modeBits);
	}

	public static FetchCommand createFetchCommand(Git git, URI location,
			MelnevoGitCredentialsProvider credentialsProvider) {
		FetchCommand fetchCommand = git.fetch()
				.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS)
				.setCredentialsProvider(credentialsProvider);
		configureCommand(location, credentialsProvider, fetchCommand);
		return fetchCommand;
	}

}
