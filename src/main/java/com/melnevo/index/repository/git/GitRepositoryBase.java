package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.GitWriteLockManager;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Base class providing common logic for local and sub-module Git repositories.
 */
public abstract class GitRepositoryBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Configuration parameter for the remote URL. */
	private static final String GIT_CONFIGURATION_PARAMETER_URL = "url";

	/**
	 * Subsection in the Git configuration referring to the origin, i.e. the
	 * remote repository location.
	 */
	private static final String GIT_CONFIGURATION_SUBSECTION_ORIGIN = "origin";

	/**
	 * Section in the Git configuration referring to remote repository
	 * locations.
	 */
	private static final String GIT_CONFIGURATION_SECTION_REMOTE = "remote";

	/**
	 * We run the Git garbage collector once per day as a compromise between
	 * immediately reclaiming deleted objects (which is expensive for long
	 * histories, since it requires a re-pack) and slowly filling up disk
	 * (because we don't reclaim deleted objects at all).
	 */
	private static final Duration GARBAGE_COLLECTION_QUIET_PERIOD = Duration.ofDays(1);

	/**
	 * Deleted files are not immediately removed, but only when they are older
	 * than this. This ensures that records that may be transiently used by
	 * other processes are not deleted.
	 */
	private static final Duration GARBAGE_COLLECTION_FILE_EXPIRATION = Duration.ofDays(1);

	/** The connection in which this repository is being handled. */
	protected final GitRepositoryConnection connection;

	/** The location of this repository. */
	protected final URI location;

	/** The protocol to be used for connecting to the Git repository. */
	protected final EGitProtocol protocol;

	/**
	 * The {@link Repository} object for the repository at the given location.
	 */
	protected final Repository repository;

	/** The registry of sub modules. */
	private final ISubModuleRegistry subModuleRegistry;

	/** Creates the repository with the given credentials and location. */
	protected GitRepositoryBase(GitRepositoryConnection connection, URI location) throws RepositoryException {
		this.connection = connection;
		this.location = location;
		// Built before setUp so the registry exists even though the repository field is still
		// unset at this point; the registry must not touch the repository while being created.
		this.subModuleRegistry = createSubModuleRegistry();

		// The scheme must name a known EGitProtocol, matched ignoring case; a location without a
		// scheme yields null here and is rejected before any clone or file access happens.
		this.protocol = EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme());
		if (this.protocol == null) {
			throw new RepositoryException("No/unsupported protocol in repository location: " + location);
		}

		// Runs last because setUp reads protocol and location and, through getLocalDirectory, may
		// depend on state set above; moving it earlier would switch on a null protocol.
		this.repository = setUp();
	}

	/** Creates the sub-module registry. */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/**
	 * Creates and synchronizes a submodule. Returns the created submodule or
	 * empty if it could not be opened.
	 */
	public Optional<GitSubModuleRepository> createSubModule(String url, Supplier<String> messageContextSupplier) {
		try {
			// A relative submodule URL is resolved against this repository's location, so nested
			// submodules resolve against their direct parent rather than the top-level repository.
			URI submoduleUrl = buildSubModuleUrl(url, location.toString());
			GitSubModuleRepository repository = new GitSubModuleRepository(connection, submoduleUrl);
			// The submodule is fetched right away; any failure here is logged and turned into
			// empty so one broken submodule does not abort the parent.
			repository.synchronize();
			return Optional.of(repository);
		} catch (RepositoryException | URISyntaxException e) {
			LOGGER.error("Could not open submodule for URL '" + url + "': " + e.getMessage() + "\nContext: "
					+ messageContextSupplier.get(), e);
			return Optional.empty();
		}
	}

	/**
	 * Builds an absolute URL based on the relative URL given from a Git
	 * submodule descriptor.
	 *
	 * If no protocol is provided in the submodule URL, we assume that we can
	 * append the URL to the current repository directly (note that it is
	 * slightly non-standard to do so). If protocols are provided, we enforce
	 * the same protocol in the submodule repository.
	 *
	 * @see GitSubModuleRegistry#initAndSynchronizeSubModules(Collection,
	 * int)
	 */
	static URI buildSubModuleUrl(String submoduleUrl, String parentLocation)
			throws URISyntaxException, RepositoryException {
		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(submoduleUrl);
		if (protocol.isEmpty()) {
			// look for declared parameters for hosts and users... Git allows
			// to overwrite those with environment variables or config
			// parameters, but we don't support that here which may work
			// or not work in certain scenarios.
			String baseLocation = StringUtils.ensureEndsWith(parentLocation, "/");

			return new URI(baseLocation + submoduleUrl).normalize();
		}

		// As we have a protocol defined in the submodule URL, we will use it
		// as long as it does not violate against any of our expectations.
		EGitProtocol parentProtocol = EGitProtocol.fromUrl(parentLocation).get();
		EGitProtocol submoduleProtocol = protocol.get();

		// Switching protocols is checked only when the parent is not a file repository; a file
		// parent may point its submodules anywhere.
		if (parentProtocol != submoduleProtocol && parentProtocol != EGitProtocol.FILE) {
			// allowing this would allow a pipeline to access ANY local file
			// path on the system. Even though this may be an option for a
			// sophisticated user, we will not allow it.
			if (submoduleProtocol == EGitProtocol.FILE) {
				throw new RepositoryException(
						"May not switch to file protocol in submodules of non file repositories!");
			}

			// also changing the server URL mandates the server protocol to be
			// changed as well. Note that we allow this without further check
			// (e.g. if switching this is allowed by this specific repository
			// etc.). This is so because we like to keep the number of
			// protocols low and restricting these connections does not impose
			// any security issues here (other than switching protocols
			// potentially to insecure one).

			if (submoduleUrl.toLowerCase().startsWith(submoduleProtocol.getUrlPrefix())) {
				// SSH urls might look like: ssh://git@testhost.localdomain...
				// scp style urls look like git@testhost.localdomain:...

				if (submoduleProtocol == EGitProtocol.SSH) {
					// SSH URLs are kept unchanged because the user and host part cannot be
					// rewritten by just swapping the prefix.
					return new URI(submoduleUrl);
				}

				return new URI(parentProtocol.getUrlPrefix() +
						submoduleUrl.substring(submoduleProtocol.getUrlPrefix().length()));
			}

			// Reached when the URL does not start with the protocol prefix, such as an scp-style
			// address; it is passed through as is.
			return new URI(submoduleUrl);
		} else {
			// both protocols agree, there is probably a host declared...
			return new URI(submoduleUrl);
		}
	}

	/**
	 * Returns the location to which this repository connects in order to read
	 * from it. This may be something like a clone URL.
	 */
	public URI getLocation() {
		return location;
	}

	/** Returns the Git protocol used for interacting with this repository. */
	public EGitProtocol getProtocol() {
		return protocol;
	}

	/** Returns the connection in which this repository is handled. */
	public GitRepositoryConnection getConnection() {
		return connection;
	}

	/** Sets up the repository and returns the underlying jgit object. */
	private Repository setUp() throws RepositoryException {
		Repository repository;
		switch (protocol) {
		case FILE:
			repository = setUpFileRepository();
			break;

		case HTTP:
		case HTTPS:
		case SSH:
			// everything has to be cloned
			repository = GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location, connection.getCredentials());
			break;
		default:
			// Unreachable for the protocols handled above; it guards against enum constants added
			// later.
			throw new RepositoryException("Unknown/unsupported protocol: " + protocol);

		}
		return repository;
	}

	/**
	 * For a repository with protocol {@link EGitProtocol#FILE} creates the
	 * Repository object for it to be used.
	 */
	protected abstract Repository setUpFileRepository() throws RepositoryException;

	/**
	 * Returns the local clone location for the Git repository with the given
	 * location oin the given clone directory. If the minimum creation timestamp
	 * for gerrit reviews is provided, a timestamp will be appended to the name.
	 * The latest clone for a repository will store reviews only created after
	 * the time stamp and older clones must be deleted.
	 *
	 * @param gerritMinimumCreationTimestamp The minimum creation timestamp of
	 *                                       reviews that will be searched.
	 * @param isGerrit                       determines if the clone is done against a gerrit repository. This has
	 *                                       impact on the folder name.
	 */
	public static File getLocalCloneLocation(Path cloneDirectory, URI location, boolean isGerrit,
			Long gerritMinimumCreationTimestamp) {
		if (EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme()) == EGitProtocol.FILE) {
			// File repositories are used in place, so the clone location is the repository path
			// itself and no directory name is derived.
			return new File(location);
		}
		// Prefix directory with location for readability. Replace
		// special characters for Windows compatibility.
		String cleanPath = StringUtils.stripPrefix(location.getPath(), "/").replaceAll("[^-_a-zA-Z0-9.]", "-");
		// Append digest to improve uniqueness (e.g. in case two repositories
		// have the same path but different domains). Note that this is not really
		// cryptographically secure since MD5 hash collisions on paths may be
		// constructed with some effort. As we do not need cryptographic
		// security here, MD5 is sufficient.
		String encodedLocation = Digester.createMD5Digest(location.toString());
		String extension = ".git";
		if (isGerrit) {
			// differentiates between clone for review and clone for SCM
			extension = ".gerrit";
		}
		if (gerritMinimumCreationTimestamp != null) {
			// A timestamp without isGerrit is a programming error; the timestamp goes before the
			// extension, giving e.g. "name-digest.1700000000.gerrit".
			CCSMAssert.isTrue(isGerrit, "Minimum creation timestamp only supported for gerrit!");
			extension = "." + gerritMinimumCreationTimestamp + extension;
		}
		// Escaping reserved names keeps paths like "con" or "nul" usable as directories on
		// Windows.
		return FileSystemUtils.escapeReservedFileNames(cloneDirectory
				.resolve(cleanPath + "-" + encodedLocation + extension).toFile().getAbsoluteFile());
	}

	/** Returns the local clone directory for this repository. */
	public abstract File getLocalDirectory();

	/**
	 * Initializes and syncs Git submodules. Note that we handle submodules on
	 * our own, since Git cannot handle locked or disabled repositories within
	 * submodules (that is it always aborts the checkout of submodules if any of
	 * them fails, it cannot proceed with the remainder). However, as we don't
	 * want to fail the checkout completely when one of the submodules is
	 * temporary broken due to an auth error, merge issue etc, we handle those
	 * ourselves.
	 */
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		subModuleRegistry.initAndSynchronizeSubModules(revisions, recursionDepth);
	}

	/**
	 * Synchronizes the local repository against the remote repository,
	 * fetching/updating the default refspec (usually all branches and tags).
	 */
	public void synchronize() throws RepositoryException {
		synchronize(Collections.emptySet());
	}

	/**
	 * Synchronizes the local repository against the remote repository,
	 * fetching/updating the given refspecs.
	 */
	public void synchronize(Set<RefSpec> refSpecs) throws RepositoryException {
		// File repositories and clones without an origin URL have nothing to fetch, so they are
		// left untouched and never locked.
		if (!hasRemoteConfiguration()) {
			return;
		}

		// The directory write lock is held for all fetches so concurrent synchronizations or
		// garbage collection on the same directory cannot interleave.
		Lock lock = GitWriteLockManager.lockGitDirectoryForWriting(repository.getDirectory());
		try {
			long start = System.currentTimeMillis();

			boolean hadUpdates = false;
			if (!refSpecs.isEmpty()) {
				LOGGER.debug(() -> "Fetching " + refSpecs.size() + " ref specs: " + refSpecs);
				// One command is reused for all batches; each batch replaces the refspecs set by
				// the previous one.
				FetchCommand fetchCommand = createFetchCommand();
				List<RefSpec> specList = new ArrayList<>(refSpecs);
				// Refspecs are fetched in batches of at most 100, so 250 refspecs take three
				// fetches of 100, 100 and 50.
				for (int i = 0; i < specList.size(); i += 100) {
					List<RefSpec> subList = specList.subList(i, Math.min(i + 100, specList.size()));
					hadUpdates |= !fetchCommand.setRefSpecs(subList).call().getTrackingRefUpdates().isEmpty();
				}
			}

			// The default refspec is always fetched after any explicit ones, and its advertised
			// refs drive the default branch check below.
			FetchResult fetchResult = createFetchCommand().call();
			hadUpdates |= !fetchResult.getTrackingRefUpdates().isEmpty();
			LOGGER.info("Fetching all additional refSpecs took:" + (System.currentTimeMillis() - start) + "ms");

			if (hadUpdates) {
				// Only runs when some tracking ref actually moved, so an unchanged remote never
				// triggers commit tree expansion or garbage collection.
				handleUpdate();
			}

			// Checked after the update handling, so a missing default branch still leaves fetched
			// data and tree expansion flags in place.
			validateDefaultBranchName(fetchResult);
		} catch (GitAPIException | StorageException | IOException | ParseException e) {
			throw new RepositoryException("Could not synchronize repository: " + e.getMessage(), e);
		} finally {
			// Released in finally so a failed fetch never leaves the directory locked.
			lock.unlock();
		}
	}

	private void handleUpdate() throws StorageException, IOException, ParseException {
		// Marks the connection so the commit tree is rebuilt after new refs arrived.
		connection.setCommitTreeExpansionNeeded(true);
		runGarbageCollectionIfNecessary();
	}

	/**
	 * Checks that the configured default branch name actually exists in this repository.
	 * In case it does not (and branching is disabled) it throws a {@link RepositoryException} because in that case
	 * it seems more likely that this is accidentally a wrong configuration rather than a legitimate use case.
	 * In case branching is enabled, we want to allow default branch names that do not exist, e.g. temporarily.
	 */
	private void validateDefaultBranchName(FetchResult fetchResult) throws RepositoryException {
		String defaultBranchName = connection.getDefaultBranchName();
		// True when no advertised ref maps to a branch named exactly like the configured default
		// branch; refs without a branch name never match.
		boolean branchMissing = fetchResult.getAdvertisedRefs()
				.stream()
				.noneMatch(ref -> GitUtils.getBranchNameFromRef(ref)
						.map(branchName -> branchName.equals(defaultBranchName))
						.orElse(false));
		if (branchMissing) {
			String errorMessage = "Default branch " + defaultBranchName + " does not exist in this repository.";
			if (connection.isBranchingEnabled()) {
				LOGGER.warn(errorMessage);
			} else {
				throw new RepositoryException("Aborting analysis. " + errorMessage);
			}
		}
	}

	/**
	 * Runs the Git garbage collector ({@code gc} command) on the repository (if
	 * and only if {@link EFeatureToggle#ENABLE_GIT_AUTO_GC} is enabled).
	 * <p>
	 * Some project with many commits may get quite big over time. As we do not
	 * run Git interactively, there is nothing that forces Git to run incremental
	 * GC if the user does not care. So we need to do it ourselves here.
	 * <p>
	 * Note that this is somewhat similar to what Git uses in
	 * {@link FileRepository#autoGC(org.eclipse.jgit.lib.ProgressMonitor)}.
	 * We cannot hook into these commands any more directly, since they are
	 * hidden behind the fetch function of JGit while updating the repository.
	 */
	private void runGarbageCollectionIfNecessary() throws StorageException, IOException, ParseException {
		if (!EFeatureToggle.ENABLE_GIT_AUTO_GC.isEnabled()) {
			return;
		}
		// Skips collection unless the last recorded run is more than one day old.
		if (!connection.lastGarbageCollectionWasBefore(Instant.now().minus(GARBAGE_COLLECTION_QUIET_PERIOD))) {
			return;
		}

		// This lock is taken while synchronize already holds the same directory lock, so the lock
		// must allow re-entry by the same thread or this call would block.
		Lock lock = GitWriteLockManager.lockGitDirectoryForWriting(repository.getDirectory());
		try {
			LOGGER.info("Running Git garbage collector on " + repository);
			// Garbage collection needs a file-based repository; the checked cast fails for any
			// other Repository type.
			GC gc = new GC(CCSMAssert.checkedCast(repository, FileRepository.class));
			Date expirationDate = Date.from(Instant.now().minus(GARBAGE_COLLECTION_FILE_EXPIRATION));
			gc.setPackExpire(expirationDate);
			gc.setExpire(expirationDate);
			try {
				gc.gc();
			} catch (GitAPIException e) {
				// JGit 7 reports failures of the collection (e.g. of its pack refs step) this way
				throw new IOException("Git garbage collection failed on " + repository + ": " + e.getMessage(), e);
			}
		} finally {
			lock.unlock();
		}

		// Recorded only after gc succeeds; an exception skips this so the next update tries again.
		connection.storeGarbageCollectionNow();
	}

	/**
	 * Creates {@link FetchCommand} with appropriate settings such as pruning
	 * and remotes
	 */
	private FetchCommand createFetchCommand() {
		return GitUtils.createFetchCommand(createGit(), getLocation(),
				connection.getCredentials());

	}

	/** Returns true if the repository is a cloned one and not a file repository. */
	public boolean hasRemoteConfiguration() {
		if (protocol == EGitProtocol.FILE) {
			return false;
		}

		String remoteUrl = repository.getConfig().getString(GIT_CONFIGURATION_SECTION_REMOTE,
				GIT_CONFIGURATION_SUBSECTION_ORIGIN, GIT_CONFIGURATION_PARAMETER_URL);
		// A clone missing the remote "origin" url entry is treated as having no remote, and
		// synchronize does nothing for it.
		return remoteUrl != null;
	}

	/** Returns the {@link Repository} for this Git repository. */
	public Repository getRepository() {
		return repository;
	}

	/** Creates a Git object for this repository. */
	private Git createGit() {
		return new Git(repository);
	}

	/**
	 * Returns all branch heads for this repository. This includes remotes
	 * branches and only returns those branches that have not been re-merged into
	 * the default branch.
	 */
	public List<Ref> getAllBranches() throws RepositoryException {
		try {
			List<Ref> branches = createGit().branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			List<Ref> filteredBranches = new ArrayList<>(branches.size());
			for (Ref branchRef : branches) {
				// The default branch is kept regardless of its age, so it survives the start
				// timestamp filter below.
				if (isDefaultBranchName(branchRef, getConnection())) {
					// we always take the default branch
					filteredBranches.add(branchRef);
					continue;
				}

				if (!branchReferencesCommitAfterStartTimestamp(branchRef)) {
					// we don't add this branch, since its newest commit
					// is older than the configured start timestamp.
					// 1) We'd filter that commit anyway on all operations
					// 2) This way we can omit branches that are already
					// merged back to the default branch. Note that Git
					// does not list those as "merged" as we squash commit
					// content on merge (or the branch was rebased and retains
					// its content, but moves the HEAD pointer to a new state).
					continue;
				}

				filteredBranches.add(branchRef);
			}
			return filteredBranches;
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	private static boolean isDefaultBranchName(Ref branch, GitRepositoryConnection connection) {
		// A ref without a branch name maps to the empty string and so only matches an empty
		// default branch name.
		return connection.getDefaultBranchName().equals(
				GitUtils.getBranchNameFromRef(branch).orElse(""));
	}

	/**
	 * Returns true if the given branch references a commit after the configured
	 * start timestamp. See {@link #getAllBranches()} for more details.
	 */
	private boolean branchReferencesCommitAfterStartTimestamp(Ref branchRef) throws RepositoryException {
		long newestCommitOnBranchTimestamp = GitUtils
				.getTimestampFromRevision(repository, branchRef.getObjectId().getName())
				.orElseThrow(() -> new RepositoryException("Could not find a revision " + branchRef.getObjectId().getName()
						+ " that clearly should exist for branch " + branchRef.getName()));
		// Only the branch head's time is compared; a branch whose head equals the start timestamp
		// is kept.
		return newestCommitOnBranchTimestamp >= connection.startTimestamp;
	}

	public Collection<Ref> getChangeRefs() throws RepositoryException {
		try {
			// Lists review change refs under "refs/changes/"; the result is empty when none were
			// fetched.
			return getRepository().getRefDatabase().getRefsByPrefix("refs/changes/");
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns all commits in the repository. */
	public Iterable<RevCommit> getAllCommits() throws RepositoryException {
		try {
			return createGit().log().all().call();
		} catch (NoHeadException e) {
			// A missing HEAD usually means an incomplete clone, so the message points at the local
			// directory to clean.
			throw new RepositoryException(
					"A previous clone may have failed. Please clean the working directory: " + getLocalDirectory(),
					e);
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the {@link RevCommit} for the given revision. Fails with
	 * {@link RepositoryException} if the commit cannot be found.
	 */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(repository, revision);
	}

	/**
	 * Same as {@link #getCommit(String)} except that this method returns empty
	 * if the commit cannot be found.
	 */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			return Optional.of(getCommit(revision));
		} catch (RepositoryException e) {
			return Optional.empty();
		}
	}

	/**
	 * Resolves the given repository path at the given commit and converts its
	 * content to String.
	 */
	public Optional<String> getTextContent(RevCommit commit, String path) throws RepositoryException {
		Optional<byte[]> raw = getBinaryContent(commit, path);
		if (!raw.isPresent()) {
			return Optional.empty();
		}
		String textContent = new String(raw.get(), StandardCharsets.UTF_8);
		return Optional.of(textContent);
	}

	/**
	 * Resolves the given repository path at the given commit and returns its
	 * content as byte array.
	 */
	private Optional<byte[]> getBinaryContent(RevCommit commit, String path) throws RepositoryException {
		RevTree tree = commit.getTree();
		try (TreeWalk treewalk = TreeWalk.forPath(repository, path, tree)) {
			// TreeWalk.forPath returns null when the path does not exist in this tree, which is
			// reported as empty.
			if (treewalk == null) {
				return Optional.empty();
			}
			ObjectId objectId = treewalk.getObjectId(0);
			ObjectLoader objectLoader = repository.open(objectId);
			// largest size a Java array can reliably have
			if (objectLoader.getSize() > 2147483639L) {
				LOGGER.error(
						"Encountered large object that exceeds the size of a Java array (2 GB), returning dummy content. "
								+ "Exclude this file: " + path);
				// we return a dummy content - this file does not make any sense to analyze anyway
				// and most of our analyses will ignore the content in some way anyway.
				return Optional.of(StringUtils.stringToBytes("This file is too big to retrieve from Git, "
						+ "it should probably be excluded."));
			}
			return Optional.of(objectLoader.getBytes());
		} catch (MissingObjectException e) {
			// if the object is missing that usually means the path itself is missing
			return Optional.empty();
		} catch (LargeObjectException e) {
			// if users actually want to process larger files, they can increase com.melnevo.git-largefile-threshold-mb
			LOGGER.error("Encountered large object, returning dummy content."
					+ " Either adjust the JVM flag 'com.melnevo.git-largefile-threshold-mb'"
					+ " or ignore this file: " + path, e);
			// we return a dummy content - this file does not make any sense to analyze anyway
			// and most of our analyses will ignore the content in some way anyway.
			return Optional.of(StringUtils.stringToBytes("This file is too big to retrieve from Git, "
					+ "it should probably be excluded."));
		} catch (IOException e) {
			throw new RepositoryException(
					"Could not load content for path '" + path + "' in commit '" + commit + "'", e);
		}
	}

	/**
	 * Resolves the given repository path at the given commit and returns its ID
	 * (if it points to a file) and empty otherwise (e.g. a path pointing to a
	 * directory).
	 */
	public Optional<ObjectId> getId(RevCommit commit, String path) throws RepositoryException {
		return GitUtils.getId(repository, commit, path);
	}

	/**
	 * Returns those paths of the given revision that should be included into
	 * analysis. This includes files in sub modules.
	 *
	 * @param basePath       the repository's prefix, e.g. the one configured to search only
	 *                       in sub dirs
	 */
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth)
			throws RepositoryException {
		try (TreeWalk treeWalk = GitUtils.createTreeWalk(repository)) {
			Set<String> paths = new HashSet<>();
			treeWalk.addTree(commit.getTree());

			while (treeWalk.next()) {
				// Paths are returned with basePath prepended, and the include filter sees that
				// full path.
				String newPath = basePath + treeWalk.getPathString();
				// Only actual files count; directories and submodule entries are handled by the
				// submodule registry below.
				if (GitUtils.isActualFile(treeWalk.getRawMode(0)) && connection.isIncluded(newPath)) {
					paths.add(newPath);
				}
			}

			paths.addAll(subModuleRegistry.crawl(commit, basePath, recursionDepth));

			return paths;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the repository file at the given path in the given commit as byte
	 * array.
	 */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth)
			throws RepositoryException {
		RevCommit commit = getCommit(revision);
		Optional<byte[]> fileContent = getBinaryContent(commit, path);
		// A path found in this repository wins; only otherwise are submodules searched at the same
		// commit.
		if (fileContent.isPresent()) {
			return fileContent;
		}
		return subModuleRegistry.getContent(path, commit, recursionDepth);
	}

	/**
	 * Adds entries to the given object representing the change to the given
	 * project. If the default branch is given, the previous commit is taken
	 * into account to compute the diff.
	 *
	 * @param basePath       the repository's base path
	 */
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit,
			RepositoryChangeSet changeSet, String branchName, String basePath, int recursionDepth)
			throws RepositoryException {
		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository);
		try {
			// The diff runs from parent to commit, so the parent must be given; a null
			// parentCommit fails here.
			List<DiffEntry> diffs = diffFormatter.scan(parentCommit.getTree(), commit.getTree());
			for (DiffEntry diff : diffs) {
				createChangeFromDiffEntry(diff, parentCommit, changeSet, branchName, basePath);
			}

			subModuleRegistry.createChangeEntries(commit, parentCommit, changeSet, branchName, basePath,
					recursionDepth);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Replaces every '°' in the given path with '/', since paths within
	 * submodules may contain '°' where a separator is meant.
	 */
	private static String sanitizeGitPath(String path) {
		// For example "sub°dir°File.java" becomes "sub/dir/File.java".
		return path.replace('°', '/');
	}

	/**
	 * Fills the given {@link RepositoryChangeSet} with the change represented
	 * by the given {@link DiffEntry}.
	 */
	private void createChangeFromDiffEntry(DiffEntry diff, RevCommit parentCommit,
			RepositoryChangeSet changeSet, String branchName, String basePath) throws RepositoryException {
		Optional<DiffEntry.ChangeType> changeType = GitUtils.determineChangeType(diff);
		// Diff entries without a supported change type are skipped silently.
		if (changeType.isEmpty()) {
			return;
		}

		Optional<String> originPath = prependBasePath(sanitizeGitPath(diff.getOldPath()), basePath);
		Optional<String> newPath = prependBasePath(sanitizeGitPath(diff.getNewPath()), basePath);

		// Deletions report only the old path; a delete with no old path adds nothing.
		if (changeType.get() == DiffEntry.ChangeType.DELETE) {
			originPath.ifPresent(s -> changeSet.addChange(s, ERepositoryChangeType.DELETE));
			return;
		}
		if (newPath.isEmpty()) {
			return;
		}

		Optional<CommitDescriptor> originCommit = Optional.empty();
		switch (changeType.get()) {
			case ADD:
				// a plain add has no origin path
				originPath = Optional.empty();
				break;
			case MODIFY:
				changeSet.addChange(newPath.get(), ERepositoryChangeType.EDIT);
				return;
			case RENAME:
				// A rename is recorded as a delete of the old path followed by an add that keeps
				// the old path as origin.
				changeSet.addChange(originPath.orElse(null), ERepositoryChangeType.DELETE);
				// $FALL-THROUGH$
			case COPY:
				originCommit = getOriginCommit(parentCommit, branchName);
				break;
			default:
				throw new RepositoryException("Unexpected change type: " + changeType.get());
		}
		// Copies and renames carry their origin path and, when recent enough, the origin commit;
		// plain adds carry neither.
		changeSet.addChange(newPath.get(), ERepositoryChangeType.ADD, originPath.orElse(null),
				originCommit.orElse(null));
	}

	/**
	 * If a copy or rename takes place between a commit in the given branch
	 * between the commit's timestamp and the current time frame, we can link
	 * these commits. See {@link RepositoryChangeSet#addChange} for more details.
	 */
	private Optional<CommitDescriptor> getOriginCommit(RevCommit parentCommit, String branchName) {
		long originTimestamp = new GitCommitGraphNode(parentCommit).getCommitTimestamp();
		// The origin commit is linked only when the parent commit is not older than the configured
		// start timestamp, since older commits are filtered out anyway.
		if (originTimestamp >= connection.getStartTimestamp()) {
			return Optional.of(new CommitDescriptor(branchName, originTimestamp));
		}
		return Optional.empty();
	}

	/**
	 * Prepends the given base path to the given path, unless the path is
	 * <code>null</code> in which case empty is returned.
	 */
	private static Optional<String> prependBasePath(String path, String basePath) {
		if (path == null) {
			return Optional.empty();
		}
		return Optional.of(basePath + path);
	}

	@Override
	public int hashCode() {
		// Identity is the location only, consistent with equals; two instances on the same
		// location with different connections are equal.
		return location.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitRepositoryBase) {
			GitRepositoryBase other = (GitRepositoryBase) obj;
			return this.location.equals(other.location);
		}
		return false;
	}

	/**
	 * Closes this repository {@link #repository}.
	 */
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}
}
