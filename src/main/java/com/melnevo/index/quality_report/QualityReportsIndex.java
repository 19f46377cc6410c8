package com.melnevo.index.quality_report;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
 * Expects report ids as keys and the result as serialized {@link QualityReport} object.
 * */
@Index(name = QualityReportsIndex.INDEX_NAME, options = {EStorageOption.BACKUP, EStorageOption.ENCRYPTED})
public class QualityReportsIndex extends SerializationBasedValueIndex<QualityReport> implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();
	protected static final String INDEX_NAME = "quality-reports-index";

	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/** Get a list of all stored Quality Reports */
	public PairList<String, QualityReport> getQualityReports() throws StorageException {
		PairList<String, QualityReport> result = new PairList<>();
		// Every report read here is passed through the duplicate-id repair, so callers always see
		// unique slide ids.
		for (Pair<String, byte[]> reportIdAndRawValue : StorageUtils.listStringKeysAndValues(store)) {
			result.add(reportIdAndRawValue.getFirst(),
					ensureUniqueSlideIdsInReport(
							(StorageUtils.deserialize(reportIdAndRawValue.getSecond()))));
		}
		return result;
	}

	/** Get a {@link QualityReport} with the given id from {@link QualityReportsIndex} */
	public QualityReport getQualityReport(String reportId) throws StorageException {
		QualityReport report = StorageUtils.deserialize(store.getWithString(reportId));
		return ensureUniqueSlideIdsInReport(report);
	}

	/** In case of non-unique {@link ReportSlideBase#getId()} in a {@link QualityReport} replace the duplicate Ids */
	private static QualityReport ensureUniqueSlideIdsInReport(QualityReport report) throws StorageException {
		Set<String> ids = new HashSet<>();
		int idCounter = 1;
		for (ReportSlideBase<?, ?> slide : report.getSlides()) {
			if (ids.contains(slide.getId())) {
				String newId;
				do {
					newId = "id-" + idCounter++;
				} while (ids.contains(newId));
				LOGGER.warn(
						"Found duplicate slide ids in report '" + report.getMetaInfo().getName() + "'. Duplicate slide id"
								+ " '" + slide.getId() + "' will be replaced with '" + newId + "'.");
				slide.setId(newId);
			}
			ids.add(slide.getId());
		}
		return report;
	}

	/** Store the given report in the {@link QualityReportsIndex} */
	public void storeReport(QualityReport report) throws StorageException {
		// The key is the meta info id, so storing a report with an existing id overwrites it.
		store.putWithString(report.getMetaInfo().getId(), StorageUtils.serialize(report));
	}

	/** Remove the given report from the {@link QualityReportsIndex} */
	public void removeReport(QualityReport report) throws StorageException {
		store.removeWithString(report.getMetaInfo().getId());
	}

	/** Generate an id for a new QualityReport via a counter and return it as a String.
	 *  Skips already taken ids.
	 * @return a new id for a new report
	 */
	public String generateIdForNewReport() throws StorageException {
		// Tries key count plus one first; with keys "1", "2" and "5" this is 4, which is free. If
		// keys "1" to "3" hold "1", "2" and "4", then 4 is taken and the loop goes on to 5.
		int newKey = 1 + StorageUtils.keyCount(store);
		// this id hasn't been used yet
		if (store.getWithString(String.valueOf(newKey)) == null) {
			return String.valueOf(newKey);
		}
		// Only reached on a clash. It then steps upward from that value and never tries lower free
		// numbers.
		Set<String> existingKeys = new HashSet<>(StorageUtils.listStringKeys(store));
		while (existingKeys.contains(String.valueOf(newKey))) {
			newKey++;
		}
		return String.valueOf(newKey);
	}

}
