package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * Base class for analysis results that use {@link MelnevoIssue}, such as
 * {@link ExternalAnalysisResultIssues} or specification-items.
 */
public abstract class ExternalAnalysisResultIssueLikeBase<T extends MelnevoIssue>
        extends ExternalAnalysisResult<List<T>> {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 1;

    /**
     * The ID of the connector that is responsible for the stored issues.
     */
    private final String connectorId;

    /**
     * Shared by issue and spec item results so each keeps the connector ID of its import.
     */
    protected ExternalAnalysisResultIssueLikeBase(String connectorId) {
        this.connectorId = connectorId;
    }

    /**
     * Identifies which connector the stored items belong to.
     */
    public String getConnectorId() {
        return connectorId;
    }
}
