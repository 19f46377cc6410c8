/*
 * Declares a compressed, branched project index named "parsed-report-content" that keeps
 * ExternalAnalysisImportInfos values and persists them in the given store through its
 * serialization-based base class.
 */
package com.melnevo.index.report;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

@Index(name = ParsedReportIndex.INDEX_NAME,
		options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ParsedReportIndex extends SerializationBasedValueIndex<ExternalAnalysisImportInfos>
		implements IProjectIndex {

	// The annotation above reads this constant, so the two names always agree.
	public static final String INDEX_NAME = "parsed-report-content";

	public ParsedReportIndex(IStore store) {
		super(store);
	}
}
