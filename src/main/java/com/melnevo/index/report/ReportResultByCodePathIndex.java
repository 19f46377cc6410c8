/*
 * Declares a compressed, branched project index named "parsed-report-by-path" holding
 * ExternalAnalysisImportInfos per key; IssueReportPersister reads it by its code path key and
 * casts the value to ExternalAnalysisImportInfos.
 */
package com.melnevo.index.report;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

@Index(name = ReportResultByCodePathIndex.INDEX_NAME,
		options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ReportResultByCodePathIndex extends SerializationBasedValueIndex<ExternalAnalysisImportInfos>
		implements IProjectIndex {

	public static final String INDEX_NAME = "parsed-report-by-path";

	public ReportResultByCodePathIndex(IStore store) {
		super(store);
	}
}
