package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Migration-local copy of the external analysis results of an element in the layout written before version 48: the
 * results in one list.
 */
public class V48ExternalAnalysisResults implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The results. */
	public final List<MigratedV48ExternalAnalysisResult<?>> results = new ArrayList<>();
}
