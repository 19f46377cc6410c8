/*
 * Copies the stored data of a single commit for an external upload index from an input store to an
 * output store. copyCommit picks a path by index name: the analysis-results index is handed to
 * ExternalAnalysisResultIndexUtils, three named indexes use the generic copy, and any other name
 * fails. The generic copy opens the index class reflectively on two history-aware stores for the
 * commit's branch and timestamp, then writes the input's commit info into the output.
 */
package com.melnevo.index.external;

import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public class ExternalUploadIndexUtils {

	/**
	 * Copies all data that is associated with the specified commit in the specified
	 * index from the given input branch storage to the corresponding output branch
	 * storage.
	 */
	public static <COMMIT extends Serializable> void copyCommit(String indexName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, ParentedCommitDescriptor commit,
			IStore inputStore, IStore outputStore)
			throws StorageException {
		// Unknown index names throw AssertionError instead of being skipped, so each newly
		// supported index must be listed here.
		switch (indexName) {
		case "external-analysis-results":
			ExternalAnalysisResultIndexUtils.copyCommit(commit, inputStore, outputStore);
			break;
		case "external-architecture-uploads":
		case "finding-blacklist-staging":
		case "element-review-uploads":
			// For these indexes only the commit info object is copied; no other keys are carried
			// over.
			copyGenericCommit(indexClass, commit, inputStore, outputStore);
			break;
		default:
			throw new AssertionError("No commit copy support available for index " + indexName);
		}
	}

	/**
	 * Copies the commit info of the given index class to
	 * the output store
	 */
	private static <COMMIT extends Serializable> void copyGenericCommit(
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, ParentedCommitDescriptor commit,
			IStore inputStore, IStore outputStore) throws StorageException {
		// The input store reads at the commit's branch and timestamp, so getCommitInfo returns the
		// info as stored for that commit.
		IStore historizedInputStore = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(inputStore, new SchemaEntry(indexClass));
		ExternalUploadIndexBase<COMMIT> inputIndex = createIndex(indexClass, historizedInputStore);

		IStore historizedOutputStore = HistoryAccessOption
				.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(outputStore, new SchemaEntry(indexClass));

		ExternalUploadIndexBase<COMMIT> outputIndex = createIndex(indexClass, historizedOutputStore);
		outputIndex.setCommitInfo(inputIndex.getCommitInfo());
	}

	private static <COMMIT extends Serializable> ExternalUploadIndexBase<COMMIT> createIndex(
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, IStore store) throws StorageException {
		try {
			// The index class needs a public constructor taking a single IStore; any reflection
			// failure is wrapped in a StorageException below.
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new StorageException("Failed to open index: " + e.getMessage(), e);
		}
	}
}
