package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.ClassNameMigrator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Migration-local copy of the external analysis results of an element in the layout written since version 48: the
 * results grouped by the (stored) class name of their type.
 */
public class MigratedV48ExternalAnalysisResults implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The results by stored class name of their type. */
	public final Map<String, List<MigratedV48ExternalAnalysisResult<?>>> results = new HashMap<>();

	/** Adds the result under the name its class is stored with. */
	public void addResult(MigratedV48ExternalAnalysisResult<?> result, ClassNameMigrator classNameMigrator) {
		// Results are grouped under the name getStoredClassName gives for their runtime class.
		// Results of one class share a list in the order added, and the HashMap keeps no order
		// between groups.
		results.computeIfAbsent(classNameMigrator.getStoredClassName(result.getClass()), name -> new ArrayList<>())
				.add(result);
	}
}
