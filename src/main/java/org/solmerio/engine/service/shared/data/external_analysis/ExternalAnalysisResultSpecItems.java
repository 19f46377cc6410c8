package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link ExternalAnalysisResultSpecItems} from an external analysis report import.
 */
public class ExternalAnalysisResultSpecItems extends ExternalAnalysisResultIssueLikeBase<SpecItem> {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 1;

    /**
     * The spec items from the import.
     */
    private final List<SpecItem> specItems;

    /**
     * @see ExternalAnalysisResultIssues#ExternalAnalysisResultIssues(List, String)
     */
    public ExternalAnalysisResultSpecItems(List<SpecItem> specItems, String connectorId) {
        // The connector ID is stored in the shared base class.
        super(connectorId);
        // Stored without a copy and shared with the import info that created it.
        this.specItems = specItems;
    }

    @Override
    public List<SpecItem> getData() {
        // Read-only view over the shared list.
        return CollectionUtils.asUnmodifiable(specItems);
    }

}
