package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * Base data container that can hold issue-like items from an external analysis
 * report import together with the ID of their connector.
 */
public abstract class ExternalAnalysisImportInfoIssuesBase<ImportType extends MelnevoIssue> extends ExternalAnalysisImportInfo<List<ImportType>> {

    /** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/**
     * See {@link #connectorId}.
     */
    public static final String CONNECTOR_ID_PROPERTY = "connectorId";

    /**
     * The ID of the connector that is responsible for the stored issues.
     */
    @JsonProperty(CONNECTOR_ID_PROPERTY)
    protected final String connectorId;


    /**
     * Constructor.
     */
    protected ExternalAnalysisImportInfoIssuesBase(String uniformPath, String connectorId) {
        // The uniform path is set in the generic base class, and only the connector ID is kept
        // here.
        super(uniformPath);
        // The field is protected so subclasses can pass it straight to their result objects; a
        // null value is not checked.
        this.connectorId = connectorId;
    }

    /**
     * Exposes the ID under which the stored issue-like items are grouped in this import.
     */
    public String getConnectorId() {
        return connectorId;
    }
}
