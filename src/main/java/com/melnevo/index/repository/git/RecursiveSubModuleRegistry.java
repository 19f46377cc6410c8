package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Implements all functionality that needs to be shared between
 * {@link GitRepository} and {@link GitSubModuleRepository}. This class looks
 * recursively into sub-modules of its corresponding repository or sub-module.
 */
public class RecursiveSubModuleRegistry implements ISubModuleRegistry {

	/**
	 * Shared by all registries; messages name the repository or path, not the registry.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the URL property in the submodule config. */
	private static final String CONFIG_URL_KEY = "url";

	/** The name of the path property in the submodule config. */
	private static final String CONFIG_PATH_KEY = "path";

	/** File name for Git sub-module config files. */
	private static final String GIT_MODULES_PATH = ".gitmodules";

	/** The repository this sub-module registry resides in. */
	private final GitRepositoryBase parentRepository;

	/**
	 * Maps URLs to the sub-modules of the corresponding repository. It serves
	 * as sub-module cache, i.e. any URL that has been requested is stored here.
	 * A <code>null</code> value marks a sub-module that could not be created.
	 */
	private final Map<String, GitSubModuleRepository> subModules = new HashMap();

	public RecursiveSubModuleRegistry(GitRepositoryBase parentRepository) {
		this.parentRepository = parentRepository;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Collects the paths from all sub-modules referenced in
	 * <code>commit</code> in the complete recursive sub-module subtree.
	 */
	@Override
	public Set<String> crawl(RevCommit commit, String basePath,
			int recursionDepth) throws RepositoryException {
		// The depth limit stops the recursion for cyclic or very deep sub-module graphs; at zero
		// nothing is crawled.
		if (recursionDepth <= 0) {
			return CollectionUtils.emptySet();
		}

		Set<String> paths = new HashSet<>();
		for (Map.Entry<String, GitSubModuleCommitReference> entry : listSubModules(
				commit).entrySet()) {
			GitSubModuleCommitReference subModuleCommit = entry.getValue();

			// Each sub-module crawls its own tree with its path prefixed to the base path, so the
			// returned paths are relative to the outermost repository.
			paths.addAll(subModuleCommit.getSubModule().crawl(
					subModuleCommit.getCommit(),
					getSubModulePath(basePath, entry.getKey()),
					recursionDepth - 1));
		}
		return paths;
	}

	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit,
			int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return Optional.empty();
		}

		for (Map.Entry<String, GitSubModuleCommitReference> entry : listSubModules(
				commit).entrySet()) {
			// The trailing separator keeps a sub-module "lib" from matching a path such as
			// "library/x".
			String subModulePath = entry.getKey() + GitUtils.SEPARATOR;
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			// Returns the first matching sub-module without trying later ones; map order is
			// unspecified, so nested sub-module paths are resolved by whichever prefix comes
			// first.
			if (path.startsWith(subModulePath)) {
				String pathInSubModule = StringUtils.stripPrefix(path, subModulePath);
				return subModuleCommit.getSubModule().getContent(
						pathInSubModule, subModuleCommit.getRevision(),
						recursionDepth - 1);
			}
		}
		return Optional.empty();
	}

	@Override
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit,
			RepositoryChangeSet changeSet, String branchName, String basePath,
			int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> subModuleCommits = listSubModuleCommits(
				commit, parentCommit);
		for (Map.Entry<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> entry : subModuleCommits
				.entrySet()) {
			computeChangeEntries(entry.getValue().getFirst(),
					entry.getValue().getSecond(), changeSet, branchName,
					getSubModulePath(basePath, entry.getKey()), recursionDepth);
		}
	}

	/**
	 * Records the changes of a single sub-module between the commit it is
	 * referenced at and the parent commit. A missing parent commit means the
	 * sub-module was added, a missing commit means it was deleted.
	 */
	private static void computeChangeEntries(GitSubModuleCommitReference commit,
			GitSubModuleCommitReference parentCommit,
			RepositoryChangeSet changeSet, String branchName, String basePath,
			int recursionDepth) throws RepositoryException {
		if (parentCommit == null) {
			// module was added
			computeSubModuleAddOrDeleteChanges(commit, changeSet, basePath,
					recursionDepth, ERepositoryChangeType.ADD);
		} else if (commit == null) {
			// module was deleted
			computeSubModuleAddOrDeleteChanges(parentCommit, changeSet,
					basePath, recursionDepth, ERepositoryChangeType.DELETE);
		} else {
			// The depth is decreased here and not in createChangeEntries, because the added and
			// deleted branches decrease it themselves.
			commit.getSubModule().createChangeEntries(commit.getCommit(),
					parentCommit.getCommit(), changeSet, branchName, basePath,
					recursionDepth - 1);
		}
	}

	/**
	 * Computes all added or deleted files in the recursive sub-module tree of
	 * <code>subModuleCommit</code>.
	 */
	private static void computeSubModuleAddOrDeleteChanges(
			GitSubModuleCommitReference subModuleCommit,
			RepositoryChangeSet changeSet, String basePath, int recursionDepth,
			ERepositoryChangeType changeType) throws RepositoryException {
		GitSubModuleRepository subModule = subModuleCommit.getSubModule();
		for (String path : subModule.crawl(subModuleCommit.getCommit(),
				basePath, recursionDepth - 1)) {
			// Every file in the sub-module tree is reported individually because the parent tree
			// only holds the gitlink.
			changeSet.addChange(path, changeType);
		}
	}

	/**
	 * Returns pairs of sub-module commits for <code>commit</code> and
	 * <code>parentCommit</code>, indexed by their path. One side of a pair is
	 * <code>null</code> if the sub-module only exists in the other commit. If
	 * two different sub-modules are configured at one path, a warning is
	 * logged and the path is skipped.
	 */
	public Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> listSubModuleCommits(
			RevCommit commit, RevCommit parentCommit)
			throws RepositoryException {
		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> commits = new HashMap<>();

		Map<String, GitSubModuleCommitReference> subModules = listSubModules(
				commit);
		Map<String, GitSubModuleCommitReference> parentSubModules = listSubModules(
				parentCommit);

		for (Map.Entry<String, GitSubModuleCommitReference> entry : subModules
				.entrySet()) {
			String path = entry.getKey();
			GitSubModuleCommitReference subModuleCommit = entry.getValue();

			GitSubModuleCommitReference parentSubModuleCommit = parentSubModules
					.get(path);
			// Paths whose sub-module repository differs between the two commits are left out
			// completely, so no change is recorded for them.
			if (parentSubModuleCommit != null
					&& !subModuleCommit.getSubModule().equals(
							parentSubModuleCommit.getSubModule())) {
				LOGGER.warn(
						"Computing a diff between two different sub-modules at the same path is not supported. "
								+ "The corresponding commits are " + subModuleCommit.getRevision()
								+ " and " + parentSubModuleCommit.getRevision() + " at path '" + path
								+ "'.");
			} else {
				commits.put(path,
						new Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>(
								subModuleCommit, parentSubModuleCommit));
			}
		}

		// list all sub-modules that were deleted
		for (Map.Entry<String, GitSubModuleCommitReference> entry : parentSubModules
				.entrySet()) {
			String path = entry.getKey();
			// Paths already handled, including skipped ones, are in subModules, so only
			// sub-modules removed in commit get a null first side.
			if (!subModules.containsKey(path)) {
				commits.put(path,
						new Pair<>(null, entry.getValue()));
			}
		}

		return commits;
	}

	@Override
	public void initAndSynchronizeSubModules(Collection<String> revisions,
			int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		// Groups revisions by sub-module so that each sub-module is synchronized once, with every
		// revision it needs.
		ListMap<GitSubModuleRepository, String> subModulesWithCommit = new ListMap<>();
		for (String revision : revisions) {
			Optional<RevCommit> commit = parentRepository
					.getOptionalCommit(revision);
			if (commit.isPresent()) {
				// Collect all referenced sub-module commits for the current commit
				Collection<GitSubModuleCommitReference> subModuleCommits = listSubModules(
						commit.get()).values();
				for (GitSubModuleCommitReference subModuleCommit : subModuleCommits) {
					subModulesWithCommit.add(subModuleCommit.getSubModule(),
							subModuleCommit.getRevision());
				}
			} else {
				logNonExistentCommitWarning(revision, parentRepository);
			}
		}

		// Initialize and synchronize all sub-modules that have at least one
		// commit referenced
		for (GitSubModuleRepository subModule : subModulesWithCommit.getKeys()) {
			// A sub-module that fails to synchronize throws and stops the remaining ones.
			subModule.initAndSynchronizeSubModules(
					subModulesWithCommit.getCollection(subModule),
					recursionDepth - 1);
		}
	}

	private static void logNonExistentCommitWarning(String revision,
			GitRepositoryBase repository) {
		LOGGER.warn("Referenced commit " + revision
				+ " does not exist in submodule " + repository.getLocation()
				+ ".");
	}

	/**
	 * Returns a mapping of paths to
	 * {@link GitSubModuleCommitReference}s, based on the sub-module
	 * configuration at <code>commit</code>.
	 */
	private Map<String, GitSubModuleCommitReference> listSubModules(
			RevCommit commit) throws RepositoryException {
		Optional<Config> config = readSubModuleConfig(commit);
		if (!config.isPresent()) {
			return CollectionUtils.emptyMap();
		}

		return listSubModulesFromConfig(commit, config.get());
	}

	/**
	 * Returns the sub-module config for <code>commit</code>.
	 */
	private Optional<Config> readSubModuleConfig(RevCommit commit)
			throws RepositoryException {
		// The .gitmodules file is read from the commit's tree, not the working directory, so the
		// config matches each historical commit.
		Optional<String> gitModuleContent = parentRepository
				.getTextContent(commit, GIT_MODULES_PATH);
		if (!gitModuleContent.isPresent()) {
			return Optional.empty();
		}

		Config config = new Config();
		try {
			config.fromText(gitModuleContent.get());
		} catch (ConfigInvalidException e) {
			// If the sub-module config is invalid, we just ignore it
			LOGGER.warn("Submodule configuration could not be read.");
			return Optional.empty();
		}
		return Optional.of(config);
	}

	/**
	 * Returns a mapping of paths to
	 * {@link GitSubModuleCommitReference}s, based on <code>config</code>.
	 * The first parameter is necessary to correctly initialize the
	 * sub-module revisions.
	 */
	private Map<String, GitSubModuleCommitReference> listSubModulesFromConfig(
			RevCommit commit, Config config) throws RepositoryException {
		Map<String, GitSubModuleCommitReference> subModulesForRevision = new HashMap<>();
		for (String section : config.getSections()) {
			for (String subSection : config.getSubsections(section)) {
				// Either value may be null if a subsection lacks the key; subsections without a
				// url are skipped.
				String path = config.getString(section, subSection,
						CONFIG_PATH_KEY);
				String url = config.getString(section, subSection,
						CONFIG_URL_KEY);
				if (url == null) {
					continue;
				}
				url = GitUtils.rewriteGitAtUrl(url);
				// The gitlink's object id in the parent tree is the sub-module commit; configured
				// paths without a gitlink in this commit are skipped.
				Optional<ObjectId> id = parentRepository.getId(commit, path);
				if (id.isPresent()) {
					createSubModuleCommitForRevision(subModulesForRevision,
							path, url, id.get().getName());
				}
			}
		}

		return subModulesForRevision;
	}

	/**
	 *         Creates a sub-module commit based on the given information and adds
	 *         it to <code>subModulesForRevision</code> if the commit exists.
	 */
	public void createSubModuleCommitForRevision(
			Map<String, GitSubModuleCommitReference> subModulesForRevision,
			String path, String url, String revision) {
		Optional<GitSubModuleRepository> subModule = getCachedSubModule(
			url, () ->
				"Path: " + path + ", Revision: " + revision);

		if (subModule.isPresent()) {
			GitSubModuleCommitReference commitReference = new GitSubModuleCommitReference(
			subModule.get(), revision);
			// A referenced commit that does not exist in the sub-module is only logged, so the
			// path is left out instead of breaking the run.
			if (commitReference.commitExists()) {
				subModulesForRevision.put(path, commitReference);
			} else {
				logNonExistentCommitWarning(revision,
					commitReference.getSubModule());
			}
		}
	}

	/**
	 * Returns the sub-module at <code>url</code>, obtained from the cache if
	 * available, or created and added to the cache otherwise. If the
	 * sub-module cannot be created or initialized,
	 * <code>Optional.empty()</code> is returned. The
	 * <code>messageContextSupplier</code> contains additional information about
	 * the usage of the sub-module, e.g. the revision and path. They are used
	 * in the log messages.
	 */
	private Optional<GitSubModuleRepository> getCachedSubModule(String url,
			Supplier<String> messageContextSupplier) {
		// containsKey is checked instead of get so that cached failures, stored as null, are not
		// retried on every commit.
		if (subModules.containsKey(url)) {
			return Optional.ofNullable(subModules.get(url));
		}

		// Cache isn't hit; create new sub-module
		Optional<GitSubModuleRepository> newSubModule = parentRepository
				.createSubModule(url, messageContextSupplier);
		// Failures are cached too, so a sub-module that cannot be created is attempted at most
		// once per registry.
		subModules.put(url, newSubModule.orElse(null));
		return newSubModule;
	}

	public String getSubModulePath(String basePath, String subModulePath) {
		// Always ends in a separator, so the base path for ("", "lib") is "lib/" and nesting it
		// gives "lib/inner/".
		return basePath + subModulePath + GitUtils.SEPARATOR;
	}

}
