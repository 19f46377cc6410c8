/*
 * Reads a TFVC project through a single version control client. It builds the commit tree from the
 * changeset history of each branch, and it answers change sets, file lists, file contents and
 * author data for a changeset on a branch. Branch names map to analyzed server folders through
 * determineBranchPaths. That method merges the folders stored in the info index with those found
 * on the server, and it writes each found folder back to the index. Every path handed out is
 * relative to the branch's analyzed folder.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.tfs.TfsConnection;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connection to a TFS (TFVC) repository: changesets are the revisions; each branch is a server folder whose analyzed
 * part is the folder below it named by the branch path suffix. The commit tree gets the changesets of each branch in
 * order, each with the branch's previous changeset as parent.
 */
public class TfsRepositoryConnection extends RepositoryConnectionBase {

	/** How many changesets of a branch are added to the commit tree in one expansion. */
	private static final int HISTORY_BATCH_SIZE = 100;

	/** The URI of the project collection. */
	private final String collectionUri;

	/** The connection to the project collection. */
	private final TfsConnection connection;

	/** The client of the version control. */
	private final VersionControlClient client;

	/** The project path ({@code $/<project>/...}), ending with "/". */
	private final String projectPath;

	/** The folder below each branch folder that is analyzed. */
	private final String branchPathSuffix;

	/** The folders (relative to the project path) in which branch folders are looked up. */
	private final List<String> branchLookupPaths;

	/** The information kept about the repository. */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	/** Constructor. */
	public TfsRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, String collectionUri, TfsConnection connection,
			String projectPath, String branchPathSuffix, List<String> branchLookupPaths,
			TfsRepositoryInfoIndex repositoryInfoIndex) {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.collectionUri = collectionUri;
		this.connection = connection;
		this.client = connection.getVersionControlClient();
		// The trailing "/" lets the folder concatenations and the server item prefix checks below
		// work without adding separators, e.g. "$/P" becomes "$/P/".
		this.projectPath = StringUtils.ensureEndsWith(projectPath, TfsRepositoryUtils.SEPARATOR);
		this.branchPathSuffix = branchPathSuffix;
		this.branchLookupPaths = branchLookupPaths;
		this.repositoryInfoIndex = repositoryInfoIndex;
	}

	@Override
	public String getLocationDescription() {
		return collectionUri + " " + projectPath;
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		long startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);
		long endTimestamp = getTimestampForEndDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
		boolean fullyExpanded = true;
		boolean performedWork = false;
		// Branches are expanded in name order, because determineBranchPaths returns a TreeMap.
		for (Map.Entry<String, String> branch : determineBranchPaths().entrySet()) {
			String branchName = branch.getKey();
			Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(branchName);
			// Each branch resumes one past its latest changeset in the tree, or at 1 for a branch
			// the tree does not hold yet; e.g. latest "41" gives 42.
			int firstChangeset = latestRevision.map(revision -> Integer.parseInt(revision) + 1).orElse(1);
			boolean olderOnly;
			// The loop repeats only while every changeset in a full batch lay before the start
			// bound, so old history is skipped batch by batch within one call; a batch that added
			// nodes ends the loop and leaves the rest for a later call.
			do {
				Changeset[] changesets = client.queryHistory(branch.getValue(), LatestVersionSpec.INSTANCE, 0,
						RecursionType.FULL, null, new ChangesetVersionSpec(firstChangeset), LatestVersionSpec.INSTANCE,
						HISTORY_BATCH_SIZE, false, false, false, true);
				// A batch shorter than HISTORY_BATCH_SIZE means the history up to the latest
				// changeset has been read; a full batch may have more changesets behind it.
				boolean branchFullyExpanded = changesets.length < HISTORY_BATCH_SIZE;
				olderOnly = !branchFullyExpanded;
				// Parents restart from the tree's latest revision of the branch on each pass. A
				// repeated pass only follows a pass that added no node, so the chain of parents is
				// not cut.
				List<CommitTreeRevision> parents = latestRevision
						.map(revision -> List.of(new CommitTreeRevision(revision, branchName)))
						.orElse(Collections.emptyList());
				// The changesets are treated as oldest first: firstChangeset moves past each one
				// read, and each added node becomes the single parent of the next one.
				for (Changeset changeset : changesets) {
					long timestamp = changeset.getDate().getTimeInMillis();
					firstChangeset = changeset.getChangesetID() + 1;
					// The first changeset after the end bound ends this branch for this call, even
					// when the batch was full.
					if (timestamp > endTimestamp) {
						branchFullyExpanded = true;
						olderOnly = false;
						break;
					}
					// Changesets before the start bound are skipped without becoming parents, so
					// the first included changeset links to the tree's latest revision.
					if (timestamp < startTimestamp) {
						continue;
					}
					CommitTreeRevision revision = new CommitTreeRevision(String.valueOf(changeset.getChangesetID()),
							branchName);
					commitTree.addNode(revision, timestamp, parents);
					parents = List.of(revision);
					performedWork = true;
					olderOnly = false;
				}
				// A full batch that added nodes leaves the branch partly expanded. The result then
				// reports not fully expanded, and a later call continues from the new latest
				// revision; e.g. 100 changesets of which 30 were added give fullyExpanded false.
				if (!branchFullyExpanded && !olderOnly) {
					fullyExpanded = false;
				}
			} while (olderOnly);
		}
		return CommitTreeExpansionResult.builder().withFullyExpanded(fullyExpanded)
				.withPerformedActualWork(performedWork).build();
	}

	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// Live branches include those stored in the info index, so a branch whose folder was
		// deleted stays live.
		commitTree.setLiveBranchNames(determineBranchPaths().keySet());
	}

	/**
	 * Returns the analyzed folder of each branch by name: the default branch only, or (with branching) the included
	 * branch folders found now or earlier.
	 */
	private Map<String, String> determineBranchPaths() throws RepositoryException {
		Map<String, String> branchPaths = new TreeMap<>();
		// Without branching, the default branch maps to the project folder itself, and there is no
		// server query and no index write.
		if (!branchingEnabled) {
			branchPaths.put(defaultBranchName, projectPath);
			return branchPaths;
		}
		try {
			// The stored paths go in first, so a folder found now replaces the stored path of the
			// same branch name.
			branchPaths.putAll(repositoryInfoIndex.getBranchPaths());
			// With no lookup paths, the single entry "" makes the project folder itself the lookup
			// folder.
			List<String> lookupPaths = branchLookupPaths.isEmpty() ? List.of("") : branchLookupPaths;
			for (String lookupPath : lookupPaths) {
				// Example: projectPath "$/P/" and lookup path "/branches" give "$/P/branches/".
				String folder = StringUtils.ensureEndsWith(projectPath + StringUtils.stripPrefix(lookupPath,
						TfsRepositoryUtils.SEPARATOR), TfsRepositoryUtils.SEPARATOR);
				for (Item item : client.getItems(StringUtils.stripSuffix(folder, TfsRepositoryUtils.SEPARATOR),
						LatestVersionSpec.INSTANCE, RecursionType.ONE_LEVEL).getItems()) {
					// Math.min keeps substring from failing for a server item shorter than the
					// folder, such as the folder's own path without its trailing "/". That item's
					// name is empty and is skipped below. Example: "$/P/branches/dev" under
					// "$/P/branches/" gives "dev".
					String branchName = item.getServerItem().substring(Math.min(item.getServerItem().length(),
							folder.length()));
					if (item.getItemType() == ItemType.FOLDER && !branchName.isEmpty()
							&& isBranchNameIncludedOrDefaultBranch(branchName)) {
						// With branch path suffix "src", branch "dev" maps to
						// "$/P/branches/dev/src/".
						String branchPath = TfsRepositoryUtils.getBranchBasePath(item.getServerItem(),
								branchPathSuffix);
						branchPaths.put(branchName, branchPath);
						// Every found branch is written on every call, so the stored map keeps
						// each folder that was ever seen.
						repositoryInfoIndex.setBranchPath(branchName, branchPath);
					}
				}
			}
		} catch (StorageException | RuntimeException e) {
			throw new RepositoryException("Could not determine the branches of " + getLocationDescription(), e);
		}
		return branchPaths;
	}

	/** Returns the analyzed folder of the branch. */
	private String getBranchPath(String branchName) throws RepositoryException {
		// Each call runs determineBranchPaths, so getChangeSet, crawl and getContent all query the
		// lookup folders and write the index again.
		String branchPath = determineBranchPaths().get(branchName);
		if (branchPath == null) {
			throw new RepositoryException("Unknown branch " + branchName + " in " + getLocationDescription());
		}
		return branchPath;
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		Changeset changeset = getChangeset(revision);
		String branchPath = getBranchPath(revision.getBranchName());
		// The commit time is the changeset's date in milliseconds; the start bound is passed along
		// with the code patterns.
		RepositoryChangeSet changeSet = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), changeset.getDate().getTimeInMillis()),
				changeset.getOwner(), changeset.getComment(), codePatternSupport,
				getTimestampForDateOrRevision(startDateOrRevision, 0));
		for (Change change : changeset.getChanges()) {
			Item item = change.getItem();
			// Only files under the branch's analyzed folder count; folders and changes elsewhere
			// in the changeset are dropped.
			if (item.getItemType() != ItemType.FILE || !item.getServerItem().startsWith(branchPath)) {
				continue;
			}
			// Paths become relative to the analyzed folder, e.g. "$/P/branches/dev/src/a/B.java"
			// under "$/P/branches/dev/src/" gives "a/B.java".
			changeSet.addChange(item.getServerItem().substring(branchPath.length()), toRepositoryChangeType(change));
		}
		return changeSet;
	}

	/** Returns the kind of change of a TFVC change: deletions, additions (also branches, undeletions) and edits. */
	private static ERepositoryChangeType toRepositoryChangeType(Change change) {
		ChangeType changeType = change.getChangeType();
		// Deletion is checked first, so a change that also carries an add, rename or other flag
		// counts as a deletion.
		if (changeType.contains(ChangeType.DELETE)) {
			return ERepositoryChangeType.DELETE;
		}
		// A rename is reported as an addition at the item's server path; any other kind of change
		// falls through to EDIT.
		if (changeType.contains(ChangeType.ADD) || changeType.contains(ChangeType.BRANCH)
				|| changeType.contains(ChangeType.UNDELETE) || changeType.contains(ChangeType.RENAME)) {
			return ERepositoryChangeType.ADD;
		}
		return ERepositoryChangeType.EDIT;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		Set<String> files = new HashSet<>();
		// Files are listed at the revision's changeset, relative to the branch's analyzed folder,
		// and kept only if isIncluded accepts them.
		for (String file : TfsRepositoryUtils.listFiles(getBranchPath(revision.getBranchName()), client,
				new ChangesetVersionSpec(parseChangeset(revision)))) {
			if (isIncluded(file)) {
				files.add(file);
			}
		}
		return files;
	}

	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		String branchPath = getBranchPath(revision.getBranchName());
		ChangesetVersionSpec version = new ChangesetVersionSpec(parseChangeset(revision));
		// The contents keep the order of the paths; a failure on any single path throws, and no
		// contents are returned at all.
		List<byte[]> contents = new ArrayList<>(paths.size());
		for (String path : paths) {
			File file = null;
			try {
				Item item = client.getItem(branchPath + path, version);
				// The temporary file is named after the last path segment and is removed in the
				// finally block, whether reading succeeded or not.
				file = client.downloadFileToTempLocation(item, new File(path).getName());
				contents.add(Files.readAllBytes(file.toPath()));
			} catch (IOException | RuntimeException e) {
				throw new RepositoryException("Could not read " + branchPath + path + " in changeset "
						+ revision.getRevision(), e);
			} finally {
				if (file != null) {
					file.delete();
				}
			}
		}
		return contents;
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		Changeset changeset = getChangeset(revision);
		return Pair.createPair(changeset.getOwner(), changeset.getComment());
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// Only digit strings are tried; dates or other text give an empty result.
		if (!revision.matches("\\d+")) {
			return Optional.empty();
		}
		try {
			// A digit string too large for an int makes parseInt throw NumberFormatException,
			// which is a RuntimeException. It therefore also gives an empty result, as does any
			// failure of the client to return the changeset.
			return Optional.of(client.getChangeset(Integer.parseInt(revision)).getDate().getTimeInMillis());
		} catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	/** Returns the changeset of the revision. */
	private Changeset getChangeset(CommitTreeRevision revision) throws RepositoryException {
		try {
			return client.getChangeset(parseChangeset(revision));
		} catch (RuntimeException e) {
			throw new RepositoryException("Could not read changeset " + revision.getRevision(), e);
		}
	}

	/**
	 * Revisions in the commit tree are changeset numbers written as decimal strings; anything
	 * else, including values beyond the int range, throws RepositoryException.
	 */
	private static int parseChangeset(CommitTreeRevision revision) throws RepositoryException {
		try {
			return Integer.parseInt(revision.getRevision());
		} catch (NumberFormatException e) {
			throw new RepositoryException("Not a changeset number: " + revision.getRevision(), e);
		}
	}

	@Override
	public void close() {
		// The connection passed to the constructor is closed here, so its lifetime ends with this
		// object's.
		connection.close();
	}
}
