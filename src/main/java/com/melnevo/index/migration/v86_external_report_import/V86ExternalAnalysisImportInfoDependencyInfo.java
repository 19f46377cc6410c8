/*
 * Import info holding external dependency info for a uniform path. The path is null-checked and
 * passed through StringPool.intern by the base constructor, and the dependency info is kept as
 * passed.
 */
package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;

public class V86ExternalAnalysisImportInfoDependencyInfo extends V86ExternalAnalysisImportInfo<ExternalDependencyInfo> {

	private static final long serialVersionUID = 1L;

	/** Dependency info. */
	private final ExternalDependencyInfo dependencyInfo;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoDependencyInfo(String uniformPath,
			ExternalDependencyInfo dependencyInfo) {
		super(uniformPath);
		this.dependencyInfo = dependencyInfo;
	}
}
