/*
 * Import info holding named metric values for one uniform path, as pairs of a metric name and a
 * serializable value.
 */
package com.melnevo.index.migration.v86_external_report_import;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;

/** Holds metrics imported during external analysis import */
public class V86ExternalAnalysisImportInfoMetrics
		extends V86ExternalAnalysisImportInfo<PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	private final PairList<String, Serializable> metrics;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoMetrics(String uniformPath, PairList<String, Serializable> metrics) {
		super(uniformPath);
		// A new PairList is built from the given pairs instead of storing the caller's PairList
		// object itself.
		this.metrics = new PairList<>(metrics);
	}
}
