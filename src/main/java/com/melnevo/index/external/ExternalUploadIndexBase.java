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
 * Base class for indices that relate to externally uploaded data. Stores a commit info object
 * and allows for commit-specific data to be stored.
 */
public abstract class ExternalUploadIndexBase<COMMIT extends Serializable> extends IndexBase implements IProjectIndex {

	/** Key to store information about the commit the assessment is associated with. */
	private static final String COMMIT_KEY = "#-#commit#-#";

	/** {@inheritDoc} */
	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/** Returns the {@link COMMIT} object associated with this index */
	public COMMIT getCommitInfo() throws StorageException {
		return StorageUtils.deserialize(store.getWithString(COMMIT_KEY));
	}

	/** Sets the upload info this index represents */
	public void setCommitInfo(COMMIT commitInfo) throws StorageException {
		store.putWithString(COMMIT_KEY, StorageUtils.serialize(commitInfo));
	}

	/**
	 * Loads all {@link COMMIT} objects of a given branching layer.
	 */
	public static <COMMIT> List<COMMIT> loadCommitInfos(CommitLayeringBranchingLayer branchingLayer)
			throws StorageException {
		List<byte[]> commitNames = CollectionUtils.map(branchingLayer.getCommitKeys(),
				BranchCommitInfoBasedBranchingLayerBase::extractCommitNameFromCommitKey);

		// Reads the reserved commit key from every commit of the layer in one call, giving one
		// value per commit name.
		List<byte[]> values = branchingLayer.getValues(commitNames, StringUtils.stringToBytes(COMMIT_KEY));
		// Intermediate list to break Collection<? extends Object> type resolution chain of CollectionUtils,
		// which results in a "Function can not be applied to (List<? extends Object)" error
		List<COMMIT> commitInfos = CollectionUtils.mapWithException(values,
				serializedCommitInfo -> (COMMIT) StorageUtils.deserialize(serializedCommitInfo));
		// Commits without a stored commit info deserialize to null and are dropped from the
		// result.
		return commitInfos.stream().filter(Objects::nonNull).collect(Collectors.toList());
	}

	/** Loads a single {@link COMMIT} object, unless no such commit exists. */
	public static <COMMIT> COMMIT loadCommitInfo(CommitLayeringBranchingLayer branchingLayer, CommitDescriptor commit)
			throws StorageException {
		byte[] commitName = BranchCommitInfoBasedBranchingLayerBase.createCommitName(commit.getBranchName(),
				commit.getTimestamp());
		List<byte[]> values = branchingLayer.getValues(Arrays.asList(commitName),
				StringUtils.stringToBytes(COMMIT_KEY));
		// Only one commit name is requested, so the first value is the only one.
		return StorageUtils.deserialize(values.get(0));
	}

}
