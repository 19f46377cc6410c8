package com.melnevo.index.migration.v86_external_report_import;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;

/** Holds findings imported during external analysis import */
public class V86ExternalAnalysisImportInfoFindings extends V86ExternalAnalysisImportInfo<List<DetachedFinding>> {

	private static final long serialVersionUID = 1L;

	private final List<DetachedFinding> findings;

	/** File content */
	@Nullable
	private final String content;

	/** Any deleted findings */
	@Nullable
	private final List<DetachedFinding> deletedFindings;

	/**
	 * Constructor. Initialises the deleted findings to empty and file content to
	 * null
	 */
	public V86ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		// A null content and empty deleted findings are the defaults when only findings are given.
		this(uniformPath, findings, Collections.emptyList());
	}

	/** Constructor. Initialises the file content to null */
	public V86ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
			List<DetachedFinding> deletedFindings) {
		this(uniformPath, findings, deletedFindings, null);
	}

	/** Constructor. Initialises the deleted findings to empty */
	public V86ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
			String content) {
		// A null content is allowed here and also comes through the two-list constructor.
		this(uniformPath, findings, Collections.emptyList(), content);
	}

	/** Constructor. */
	private V86ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
			List<DetachedFinding> deletedFindings, String content) {
		super(uniformPath);
		// Both lists are copied so later changes by the caller do not reach the stored info. A
		// null findings or deletedFindings list throws here.
		this.findings = new ArrayList<>(findings);
		this.content = content;
		this.deletedFindings = new ArrayList<>(deletedFindings);
	}
}
