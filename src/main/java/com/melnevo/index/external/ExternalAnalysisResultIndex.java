package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the external analysis results of an upload commit: per partition and element (key "partition##path") the
 * LZ4-compressed, serialized {@link ExternalAnalysisResults}, and the commit info of the upload.
 */
@Index(name = ExternalAnalysisResultIndex.NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED })
public class ExternalAnalysisResultIndex extends CommitAssociatedExternalUploadIndexBase<ExternalAnalysisCommitInfo> {

	/** The name of the index. */
	public static final String NAME = "external-analysis-results";

	/** Separates partition and path in the keys. */
	private static final String PARTITION_SEPARATOR = "##";

	/** {@inheritDoc} */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the element in the partition. */
	public static String makePathKey(String partition, String uniformPath) {
		// Example: partition "p" and path "a/B.java" give the key "p##a/B.java".
		return partition + PARTITION_SEPARATOR + uniformPath;
	}

	/** Returns the paths of all elements with results in the partition. */
	public List<String> getAllElementPaths(String partition) throws StorageException {
		// The trailing separator in the prefix keeps partition "a" from matching keys of partition
		// "ab".
		String prefix = makePathKey(partition, "");
		List<String> paths = new ArrayList<>();
		// Only keys are needed; stripping the prefix turns "p##a/B.java" back into "a/B.java".
		store.scanKeys(prefix, (key, value) -> paths.add(StringUtils.bytesToString(key).substring(prefix.length())));
		return paths;
	}

	/** Returns the results of the elements in the partition, in the order of the paths ({@code null} if none). */
	public List<ExternalAnalysisResults> getAnalysisResults(String partition, List<String> uniformPaths)
			throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String path : uniformPaths) {
			keys.add(makePathKey(partition, path));
		}
		List<ExternalAnalysisResults> results = new ArrayList<>(keys.size());
		for (byte[] value : store.getWithStrings(keys)) {
			// Undoes the writing order, decompress then deserialize. A missing entry stays null,
			// so each result keeps the position of its path.
			results.add(value == null ? null : StorageUtils.deserialize(LZ4Utils.decompress(value)));
		}
		return results;
	}

	/** Stores the results of the elements in the partition. */
	public void setAnalysisResults(String partition, PairList<String, ExternalAnalysisResults> pathsAndResults)
			throws StorageException {
		PairList<String, byte[]> entries = new PairList<>(pathsAndResults.size());
		for (int i = 0; i < pathsAndResults.size(); i++) {
			// Serializes then compresses; reads must undo these steps in reverse order.
			entries.add(makePathKey(partition, pathsAndResults.getFirst(i)),
					LZ4Utils.compress(StorageUtils.serialize(pathsAndResults.getSecond(i))));
		}
		// All entries are written in one batched call.
		store.putWithStrings(entries);
	}

	/** Removes the results of the elements in the partition. */
	public void removeElementResults(String partition, List<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String path : uniformPaths) {
			keys.add(makePathKey(partition, path));
		}
		store.removeWithStrings(keys);
	}

	/** Removes the results of all elements in the partition. */
	public void removePartition(String partition) throws StorageException {
		// Removes only keys starting with "partition##"; the commit info key does not start that
		// way and stays.
		store.removeByPrefix(makePathKey(partition, ""));
	}
}
