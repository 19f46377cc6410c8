package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Data container that can hold spec items from an external analysis report import.
 * This data is later used to create an {@link ExternalAnalysisResultSpecItems}.
 */
public class ExternalAnalysisImportInfoSpecItems extends ExternalAnalysisImportInfoIssuesBase<SpecItem> {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 1;

    /** See {@link #specItems}. */
    private static final String SPEC_ITEMS_PROPERTY = "spec-items";

    /**
     * The spec items from the import. The source locations of the spec items are only
     * relative to the file uniform path and need to be separately adjusted to the file
     * content of the file a new {@link ExternalAnalysisResultSpecItems} is created.
     */
    @JsonProperty(SPEC_ITEMS_PROPERTY)
    private final List<SpecItem> specItems;

    /**
     * Constructor.
     */
    @JsonCreator
    public ExternalAnalysisImportInfoSpecItems(@JsonProperty("uniformPath") String uniformPath,
                                               @JsonProperty(SPEC_ITEMS_PROPERTY) List<SpecItem> specItems,
                                               @JsonProperty(CONNECTOR_ID_PROPERTY) String connectorId) {
        // The connector ID is stored in the base class and handed on to the result.
        super(uniformPath, connectorId);
        // Stored without a copy; later changes to the caller's list show up here.
        this.specItems = specItems;
    }

    @Override
    public List<SpecItem> getData() {
        // Read-only view over the shared list.
        return CollectionUtils.asUnmodifiable(specItems);
    }

    @Override
    public ExternalAnalysisResultSpecItems createAnalysisResult() {
        // Spec items are passed unadjusted, keeping locations relative to the imported file.
        return new ExternalAnalysisResultSpecItems(specItems, connectorId);
    }

}
