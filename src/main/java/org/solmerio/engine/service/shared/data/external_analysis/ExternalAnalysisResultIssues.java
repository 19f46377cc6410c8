package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link ExternalAnalysisResultIssues} from an external analysis report
 * import.
 */
public class ExternalAnalysisResultIssues extends ExternalAnalysisResultIssueLikeBase<MelnevoIssue> {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * The issues from the import. The source locations of the issues are only
	 * relative to the file uniform path and need to be separately adjusted to the file
	 * content.
	 */
	private final List<MelnevoIssue> issues;

	/**
	 * Constructor.
	 */
	public ExternalAnalysisResultIssues(List<MelnevoIssue> issues, String connectorId) {
		// The connector ID is kept in the base class.
		super(connectorId);
		// Stored without a copy, so the import info that created this result shares the same list.
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		// Read-only view; the caller's list stays writable.
		return CollectionUtils.asUnmodifiable(issues);
	}

}
