package com.melnevo.index.external;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for commit associated data that is stored per-project as part of an external upload.
 */
public abstract class ExternalUploadIndexBase<COMMIT extends Serializable> extends IndexBase
		implements IProjectIndex {

	/** Key to identify the upload's commit info. */
	public static final String COMMIT_KEY = "#-#commit#-#";

	/** Constructor. */
	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/** Returns the commit info. */
	@SuppressWarnings("unchecked")
	public COMMIT getCommitInfo() throws StorageException {
		// The commit info sits under one fixed key next to the upload data; the key's "#-#"
		// markers set it apart from data keys.
		return (COMMIT) StorageUtils.deserialize(store.getWithString(COMMIT_KEY));
	}

	/** Sets the commit info. */
	public void setCommitInfo(COMMIT commitInfo) throws StorageException {
		store.putWithString(COMMIT_KEY, StorageUtils.serialize(commitInfo));
	}

	/** Utility method for loading the commit infos for all branches. */
	public static <COMMIT> List<COMMIT> loadCommitInfos(CommitLayeringBranchingLayer branchingLayer)
			throws StorageException {
		// Each commit key is reduced to its commit name so the commit info can be read in one
		// batch for all commits.
		List<byte[]> commitNames = CollectionUtils
				.map(branchingLayer.getCommitKeys(),
						BranchCommitInfoBasedBranchingLayerBase::extractCommitNameFromCommitKey);
		List<byte[]> values = branchingLayer.getValues(commitNames,
				StringUtils.stringToBytes(COMMIT_KEY));
		// Commits without stored commit info deserialize to null and are left out, so the list may
		// be shorter than the commit count.
		return CollectionUtils.mapWithException(values, commitBytes -> (COMMIT) StorageUtils.deserialize(commitBytes))
				.stream().filter(Objects::nonNull).map(value -> (COMMIT) value).collect(Collectors.toList());
	}

	/**
	 * Returns the commit info for the given commit. Requires the branching layer to be based on
	 * {@link BranchCommitInfoBasedBranchingLayerBase}.
	 */
	public static <COMMIT> COMMIT loadCommitInfo(CommitLayeringBranchingLayer branchingLayer,
			CommitDescriptor commit) throws StorageException {
		// The commit name is built from branch and timestamp the same way the branching layer
		// names commits; any other layer would not find it.
		byte[] commitName = BranchCommitInfoBasedBranchingLayerBase.createCommitName(commit.getBranchName(),
				commit.getTimestamp());
		List<byte[]> values = branchingLayer.getValues(Arrays.asList(commitName),
				StringUtils.stringToBytes(COMMIT_KEY));
		// Only one name is requested, so the single value at index 0 is the result.
		return (COMMIT) StorageUtils.deserialize(values.get(0));
	}
}
