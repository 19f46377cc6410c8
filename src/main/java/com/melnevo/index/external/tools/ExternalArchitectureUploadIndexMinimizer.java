package com.melnevo.index.external.tools;

import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.options.Option;

/**
 * Utility class for minimizing the architecture index. It removes all parts of
 * commits that do not contain relevant architecture changes.
 */
public class ExternalArchitectureUploadIndexMinimizer extends StoreModifierBase {

	public static final SchemaEntry EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA = new SchemaEntry(
			ExternalArchitectureUploadIndex.class);

	/** The interesting architectures. */
	private final Set<String> includedArchitectures = new HashSet<>();

	/**
	 * If set, this value will be used as 'finding-creation' for all kept architectures.
	 */
	private String findingCreation = null;

	/** {@inheritDoc} */
	@Override
	protected String getChangedStoreName() {
		return "external-architecture-uploads";
	}

	/** {@inheritDoc} */
	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Holds the last kept architecture per branch and path across all commits processed so
		// far. Parent lookups only find entries for parent commits handled earlier, so the result
		// depends on commits arriving parent-first.
		TwoDimHashMap<String, String, String> architectureByBranchAndPath = new TwoDimHashMap<>();
		for (List<ParentedCommitDescriptor> commits : commitsByBranch.values()) {
			int i = 0;
			for (ParentedCommitDescriptor commit : commits) {
				System.out.println("  Commit " + ++i + " of " + commits.size());

				ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
								.createStore(inputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
				ArchitectureUploadInfo inputCommit = index.getCommitInfo();
				printlnCommit("in:  ", inputCommit);
				printlnCommit("out: ", rewriteCommit(inputCommit, commit, outputStore,
						architectureByBranchAndPath));
			}
		}
	}

	/** Main method. */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(ExternalArchitectureUploadIndexMinimizer::new, args);
	}

	/** Commit rewriting. */
	private ArchitectureUploadInfo rewriteCommit(ArchitectureUploadInfo uploadInfo, ParentedCommitDescriptor commit,
			CompressingStore outputStore,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath) throws StorageException {
		String branchName = commit.getBranchName();
		String parentBranchName = getParentBranchName(commit);
		List<String> deletedArchitectures = calculateDeletedArchitectures(uploadInfo, architectureByBranchAndPath,
				branchName, parentBranchName);
		ArchitectureUploadInfo newCommit = createMinimizedArchitectureUploadCommit(uploadInfo,
				architectureByBranchAndPath, branchName, parentBranchName, deletedArchitectures);
		// The output store reads head and writes at the commit timestamp, under the commit's own
		// parent, so a branch's first commit keeps its parent on the branch it came from.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		if (commit.getFirstParentCommit() != null) {
			historyAccess.setExplicitParentCommit(commit.getFirstParentCommit().getBranchName(),
					commit.getFirstParentCommit().getTimestamp());
		}
		ExternalArchitectureUploadIndex outputIndex = new ExternalArchitectureUploadIndex(
				historyAccess.createStore(outputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
		outputIndex.setCommitInfo(newCommit);
		return newCommit;
	}

	/** Returns the relevant parent branch name. */
	private static String getParentBranchName(ParentedCommitDescriptor commit) {
		CommitDescriptor firstParentCommit = commit.getFirstParentCommit();
		if (firstParentCommit != null) {
			return firstParentCommit.getBranchName();
		}
		return null;
	}

	/** Creates a minimized upload commit based on the relevant diff. */
	private ArchitectureUploadInfo createMinimizedArchitectureUploadCommit(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName,
			String parentBranchName, List<String> deletedArchitectures) {
		List<String> architectures = new ArrayList<>();
		List<String> uniformPaths = new ArrayList<>();

		List<String> uniformPathsInCommit = commit.getUniformPaths();
		for (int i = 0; i < uniformPathsInCommit.size(); i++) {
			String path = uniformPathsInCommit.get(i);
			// Architectures and uniform paths are parallel lists of the same length, matched by
			// index.
			String architecture = commit.getArchitectures().get(i);
			// Commits without a parent keep every included architecture. Otherwise an architecture
			// is kept only if it differs from the one last recorded on the parent branch,
			// including when the parent has none recorded.
			if (isArchitectureIncluded(path)
					&& (parentBranchName == null || architectureHasChanged(architecture, path, parentBranchName,
							architectureByBranchAndPath))) {
				uniformPaths.add(path);
				// The map keeps the unmodified content that the comparison above reads; only the
				// written architecture gets the finding-creation value.
				architectures.add(changeFindingCreation(architecture));
				architectureByBranchAndPath.putValue(branchName, path, architecture);
			}
		}
		return new ArchitectureUploadInfo(commit.getUsername(), commit.getMessage(), uniformPaths, architectures,
				deletedArchitectures);
	}

	/**
	 * Checks if the architecture differs from the one last recorded for the
	 * path on the given parent branch.
	 */
	private static boolean architectureHasChanged(String architecture, String path, String parentBranchName,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath) {
		return !architecture.equals(architectureByBranchAndPath.getValue(parentBranchName, path));
	}

	/** Creates a list of relevant deleted architectures. */
	private List<String> calculateDeletedArchitectures(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName,
			String parentBranchName) {
		List<String> deletedArchitectures = new ArrayList<>();
		for (String deletedArchitecturePath : commit.getDeletedArchitectures()) {
			// A deletion is kept only if the parent branch has a recorded architecture for the
			// path. Root commits therefore never keep deletions.
			if (isArchitectureIncluded(deletedArchitecturePath) && (parentBranchName != null
					&& architectureByBranchAndPath.getValue(parentBranchName, deletedArchitecturePath) != null)) {
				// The entry is removed under the commit's own branch, while the check above reads
				// the parent branch. When the two differ, the parent's entry stays.
				architectureByBranchAndPath.remove(branchName, deletedArchitecturePath);
				deletedArchitectures.add(deletedArchitecturePath);
			}
		}
		return deletedArchitectures;
	}

	/** Changes the 'finding-creation' attribute to the set value. */
	private String changeFindingCreation(String architecture) {
		if (findingCreation == null) {
			return architecture;
		}
		// Replaces every occurrence of finding-creation="..." in the text. An architecture without
		// the attribute is left unchanged.
		return architecture.replaceAll("finding-creation=\"[^\"]*\"",
				"finding-creation=\"" + findingCreation + "\"");
	}

	/** Is the architecture located at architecturePath included */
	private boolean isArchitectureIncluded(String architecturePath) {
		// An empty inclusion set keeps every architecture path.
		return includedArchitectures.isEmpty() || includedArchitectures.contains(architecturePath);
	}

	/** Adds an architecture path that should be included in the minimization. */
	@Option(shortName = 'a', longName = "architecture", description = "Adds an architecture uniform path that should be kept.")
	public void addIncludedArchitecture(String architecturePath) {
		this.includedArchitectures.add(architecturePath);
	}

	/** Set the 'finding-creation' attribute for all architectures */
	@Option(shortName = 'c', longName = "finding-creation", description = "Sets the finding-creation attribute of all included architectures to this value.")
	public void setFindingCreation(String findingCreation) {
		this.findingCreation = findingCreation;
	}

	/** Prints a one-line description of an {@link ArchitectureUploadInfo}. */
	private static void printlnCommit(String prefix, ArchitectureUploadInfo inputCommit) {
		System.out.println("    " + prefix + inputCommit.getUniformPaths() + " - "
				+ inputCommit.getDeletedArchitectures());
	}
}
