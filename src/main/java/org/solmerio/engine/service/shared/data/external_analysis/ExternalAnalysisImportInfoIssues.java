package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Data container that can hold issues from an external analysis report import.
 * This data is later used to create an {@link ExternalAnalysisResultIssues}.
 */
public class ExternalAnalysisImportInfoIssues extends ExternalAnalysisImportInfoIssuesBase<MelnevoIssue> {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/** See {@link #issues}. */
	private static final String ISSUES_PROPERTY = "issues";

	/**
	 * The issues from the import. The source locations of the issues are only
	 * relative to the file uniform path and need to be separately adjusted to the file
	 * content of the file a new {@link ExternalAnalysisResultIssues} is created.
	 */
	@JsonProperty(ISSUES_PROPERTY)
	private final List<MelnevoIssue> issues;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoIssues(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(ISSUES_PROPERTY) List<MelnevoIssue> issues,
			@JsonProperty(CONNECTOR_ID_PROPERTY) String connectorId) {
		// The connector ID goes to the base class and is passed on to the result.
		super(uniformPath, connectorId);
		// Stored without a copy, so the list the caller keeps still shares state with this object.
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		// Read-only view; a null issues list is passed straight to the utility.
		return CollectionUtils.asUnmodifiable(issues);
	}

	@Override
	public ExternalAnalysisResultIssues createAnalysisResult() {
		// Issues are passed unadjusted and uncopied, with locations still relative to the imported
		// file.
		return new ExternalAnalysisResultIssues(issues, connectorId);
	}

}
