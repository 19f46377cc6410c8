package com.melnevo.index.quality_report;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Persistent storage of all generated reports.
 */
@Index(name = QualityReportsIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class QualityReportsIndex extends SerializationBasedValueIndex<QualityReport> implements
		IGlobalIndex {

	/** Name of this index. */
	protected static final String INDEX_NAME = "quality-reports-index";

	/**
	 * Constructor.
	 */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns all currently available quality reports together with their ids.
	 */
	public PairList<String, QualityReport> getQualityReports() throws StorageException {
		PairList<String, QualityReport> result = new PairList<>();
		// Each raw value is deserialized as it is read, so the result pairs every stored id with
		// its report.
		for (Pair<String, byte[]> reportIdAndRawValue : StorageUtils.listStringKeysAndValues(store)) {
			result.add(reportIdAndRawValue.getFirst(),
					StorageUtils.deserialize(reportIdAndRawValue.getSecond()));
		}
		return result;
	}

	/** Get quality report with given Id */
	public QualityReport getQualityReport(String reportId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(reportId));
	}

	/** Persist the report to the store. */
	public void storeReport(QualityReport report) throws StorageException {
		// The meta-info id is the store key, and getQualityReport and removeReport look the report
		// up by that same id.
		store.putWithString(report.getMetaInfo().getId(), StorageUtils.serialize(report));
	}

	/** Remove the report from the store. */
	public void removeReport(QualityReport report) throws StorageException {
		store.removeWithString(report.getMetaInfo().getId());
	}

	/**
	 * Generate a new quality report Id. It must be a string that is not used by any quality report.
	 */
	public String generateIdForNewReport() throws StorageException {
		// Start with the key count plus one. With keys "1", "2" and "3" the guess is "4", which a
		// single lookup confirms is free.
		int newKey = 1 + StorageUtils.keyCount(this.store);
		if (this.store.getWithString(String.valueOf(newKey)) == null) {
			return String.valueOf(newKey);
		} else {
			// The guess can be taken once reports have been removed. With keys "1" and "3" the
			// guess "3" exists, so the scan climbs to "4". Loading all keys into a set keeps each
			// probe cheap.
			Set<String> existingKeys = new HashSet<>(StorageUtils.listStringKeys(this.store));
			// Counting upward from the guess always ends at a string that no stored key had when
			// the keys were listed.
			while (existingKeys.contains(String.valueOf(newKey))) {
				++newKey;
			}
			return String.valueOf(newKey);
		}

	}
}
